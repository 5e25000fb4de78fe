/*
 * Starts or stops a service class only after checking the running-services list for it, and logs
 * when that check makes the call unnecessary.
 */
package com.velveria.tdlink.tesilife.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ServiceUtils {

    private static final String TAG = "ServiceUtils";
	
	public static void startService(Context context, Class<?> clss) {

		boolean isServiceFound = isServiceFound(context, clss);
		if (!isServiceFound) {
			Log.d(TAG, "Starting Service: " + clss.getSimpleName());
			Intent intent = new Intent(context, clss);
			context.startService(intent);
		} else {
			Log.i(TAG, "Service: " + clss.getSimpleName() + " already running !!!!!");
		}
	}
	
	public static void stopService(Context context, Class<?> clss) {
		
		boolean isServiceFound = isServiceFound(context, clss);
		if (isServiceFound) {
			Log.d(TAG, "Starting Service: " + clss.getSimpleName());
			Intent intent = new Intent(context, clss);
			context.stopService(intent);
		} else {
			Log.i(TAG, "Service: " + clss.getSimpleName() + " not running !!!!!");
		}
	}

	/**
	 * Integer.MAX_VALUE asks for every entry the system will return. A match needs both this app's
	 * package name and the class's fully qualified name, so a same-named service from another
	 * package does not count. The loop stops at the first match.
	 */
	private static boolean isServiceFound(Context context, Class<?> clss) {

		boolean isServiceFound = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
		String packageName = context.getPackageName();
		String serviceName = clss.getName();

		for (ActivityManager.RunningServiceInfo entry : list) {
			
			String rServicePackageName = entry.service.getPackageName();
			String rServiceClassName = entry.service.getClassName();
			if (packageName.equals(rServicePackageName) && serviceName.equals(rServiceClassName)) {
				isServiceFound = true;
				break;
			}
		}

		return isServiceFound;
	}

}
