/*
 * Schedules and cancels an exact wake-up alarm whose intent carries a notification's id, title,
 * message and due time, and picks follow-up health tips after a new glucose reading. The alarm
 * methods share NOTIFY_ID and request code 0, so cancelNotifyUser finds the alarm that notifyUser
 * set for the same class. The tip path runs showLogicTips, which loads the newest reading and the
 * logic tips, applies the four match rules to the same unchanged list, then stamps and saves every
 * tip that matched. A separate check flags glucose values at or above a fixed limit.
 */
package com.velveria.tdlink.tesilife.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.tesilife.NotificationPublisher;
import com.velveria.tdlink.tesilife.model.HealthMessage;
import com.velveria.tdlink.tesilife.service.DataService;
import com.velveria.tdlink.tesilife.service.HealthMessageService;
import com.velveria.tdlink.tesilife.vo.BGRecordVO;
import com.velveria.tdlink.tesilife.vo.MedicalRecordVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class NotifyUtils {

	/**
	 * Boolean extra placed on the alarm intent so the receiving side can tell it was started from
	 * this notification.
	 */
	public static final String START_BY_MESSAGE_NOTIFY = "START_BY_MESSAGE_NOTIFY";
	/**
	 * Passed as the notification id extra and also used to remove a posted notification in
	 * cancelNotifyUser.
	 */
	public static final int NOTIFY_ID = 78312014;
	
	/**
	 * Inclusive limit for isGlucoseValueHighOverRange.
	 */
	public static final double STAND_GLU_VALUE = 240.0D;
	
	/**
	 * The time is passed straight through Calendar, so the alarm fires at scheduledMillis in
	 * wall-clock time. Request code 0 with FLAG_UPDATE_CURRENT means a second call for the same
	 * class reuses one PendingIntent and replaces its extras. Setting an alarm for an equal
	 * PendingIntent replaces the earlier alarm, so only one is pending per class. The API level
	 * picks the strictest call available: exact even in idle, then exact, then plain set.
	 */
	@SuppressLint("NewApi")
	public static void notifyUser(Context context, String header,String message, Class launchedAtivity, long scheduledMillis) {
		
		Intent resultIntent = new Intent(context, launchedAtivity);
		resultIntent.putExtra(START_BY_MESSAGE_NOTIFY, true);
		resultIntent.putExtra(NotificationPublisher.NOTIFICATION_ID,NOTIFY_ID);
		resultIntent.putExtra(NotificationPublisher.NOTIFICATION_SCHEDULED_MILLIS,scheduledMillis);
		resultIntent.putExtra(NotificationPublisher.NOTIFICATION_TITLE,header);
		resultIntent.putExtra(NotificationPublisher.NOTIFICATION_MESSAGE,message);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		
		PendingIntent pIntent = PendingIntent.getBroadcast(context,0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(scheduledMillis);
		
		int ALARM_TYPE = AlarmManager.RTC_WAKEUP;
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	alarmManager.setExactAndAllowWhileIdle(ALARM_TYPE, cal.getTimeInMillis(), pIntent);
	    }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	alarmManager.setExact(ALARM_TYPE, cal.getTimeInMillis(), pIntent);
	    }else {
	    	alarmManager.set(ALARM_TYPE, cal.getTimeInMillis(), pIntent);
	    }
	}
	
	/**
	 * Intent matching ignores extras, so this bare intent with request code 0 finds the
	 * PendingIntent built by notifyUser for the same class. A null class skips the alarm cancel,
	 * but any posted notification is still removed.
	 */
	public static void cancelNotifyUser(Context context, Class launchedAtivity) {
		if(launchedAtivity != null) {
			Intent resultIntent = new Intent(context, launchedAtivity);
			PendingIntent pIntent = PendingIntent.getBroadcast(context,0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pIntent);
		}
		
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(NOTIFY_ID);

	}
	
	/**
	 * Returns the first tip in list order whose logic number equals logic, or null for a null
	 * list, an empty list or no match.
	 */
	public static HealthMessage getLogicTip(List<HealthMessage> tips,int logic){
		if(tips == null || tips.size()==0){
			return null;
		}
		for (Iterator iterator = tips.iterator(); iterator.hasNext();) {
			HealthMessage tempTip = (HealthMessage)iterator.next();
			if(tempTip.getLogic() == logic){
				return tempTip;
			}
		}
		return null;

	}

	/**
	 * A dateTime of -1 marks a tip that has never been stamped. Tip 5 matches only while it is
	 * unread and unstamped and the reading is below the first entry of the range list for its type
	 * and slot. That entry must parse as an Integer or a NumberFormatException is thrown.
	 */
	public static HealthMessage matchLogic5(Context mContext,List<HealthMessage> tips,BGRecordVO vo){
		
		HealthMessage tip5 =getLogicTip(tips, 5);
		
		if(tip5 != null && tip5.getViewed() == 0 && tip5.getDateTime() == -1){
			List ranges= MedicalRecordUtils.getRange(mContext, vo.getMeasurementType(), vo.getSlot());
			if(vo.getGlucose()<Integer.valueOf(ranges.get(0).toString())){
				return tip5;
			}
		}
		return null;
		
	}
	
	/**
	 * Needs tip 5 already stamped, so in one pass it never matches together with logic 5. The
	 * window is under 20 minutes, the exact opposite of logic 7. For example, if the minute
	 * difference is 30, logic 6 fails while logic 7 and logic 8 both match.
	 */
	public static HealthMessage matchLogic6(Context mContext,List<HealthMessage> tips, BGRecordVO vo){
		
		HealthMessage tip6 =getLogicTip(tips, 6);
		
		if(tip6 != null && tip6.getViewed() == 0 && tip6.getDateTime() == -1){
			List ranges= MedicalRecordUtils.getRange(mContext, vo.getMeasurementType(), vo.getSlot());

			if(vo.getGlucose()<Integer.valueOf(ranges.get(0).toString())){
				HealthMessage tip5 =getLogicTip(tips, 5);
				if(tip5 != null && tip5.getDateTime() !=-1 ){
					long calTime=DateUtils.calculateDefferenceInMinutes(tip5.getDateTime(), System.currentTimeMillis());
					if (calTime < 20) {
						return tip6;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same tests as logic 6, but with a wider window of under 90 minutes since tip 5 was stamped.
	 * It can therefore match alongside either logic 6 or logic 7.
	 */
	public static HealthMessage matchLogic8(Context mContext,List<HealthMessage> tips,BGRecordVO vo){
		
		HealthMessage tip8 =getLogicTip(tips, 8);

		
		if(tip8 != null && tip8.getViewed() == 0 && tip8.getDateTime() == -1){
			List ranges= MedicalRecordUtils.getRange(mContext, vo.getMeasurementType(), vo.getSlot());

			if(vo.getGlucose()<Integer.valueOf(ranges.get(0).toString())){
				HealthMessage tip5 =getLogicTip(tips, 5);
				if(tip5 != null && tip5.getDateTime() !=-1){
					
					long calTime=DateUtils.calculateDefferenceInMinutes(tip5.getDateTime(), System.currentTimeMillis());
					if (calTime < 90) {
						return tip8;
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Matches from 20 minutes after tip 5 was stamped with no upper limit. It complements logic 6
	 * on the same minute difference.
	 */
	public static HealthMessage matchLogic7(Context mContext,List<HealthMessage> tips,BGRecordVO vo){
		
		HealthMessage tip7 =getLogicTip(tips, 7);
		
		if(tip7 != null && tip7.getViewed() == 0 && tip7.getDateTime() == -1){
			List ranges= MedicalRecordUtils.getRange(mContext, vo.getMeasurementType(), vo.getSlot());

			if(vo.getGlucose()<Integer.valueOf(ranges.get(0).toString())){
				HealthMessage tip5 =getLogicTip(tips, 5);
				if(tip5 != null && tip5.getDateTime() !=-1){
					
					long calTime=DateUtils.calculateDefferenceInMinutes(tip5.getDateTime(), System.currentTimeMillis());
					if (calTime >= 20) {
						return tip7;
					}
				}
			}
		}
		return null;
		
	}
	
	/**
	 * Runs the follow-up tip rules (logic 5 to 8) on the newest glucose reading, once it is saved.
	 * Every rule sees the tips as they were before this reading; each tip it picks is shown on the
	 * Partner tab from now on, unread, and its time starts the windows of the later rules.
	 */
	public static void showLogicTips(Context context) {
		// The preference value goes through toString and Boolean.valueOf, so a missing key falls
		// back to false.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "DEMO_MODE", false).toString());
		SQLiteDatabase db = DbHelper.getDbHelper(context).openDb();
		MedicalRecordVO record = new DataService(db, isDemo).findLastestMedicalRecordByMeasureType(PCLinkLibraryEnum.MeasurementType.BG, isDemo);
		// Also returns when no record is found, since instanceof is false for null.
		if (!(record instanceof BGRecordVO)) {
			return;
		}
		BGRecordVO vo = (BGRecordVO) record;
		HealthMessageService service = new HealthMessageService(db);
		List<HealthMessage> tips = service.findLogicRecords();
		// A match method returns null when its rule fails, so the list can hold nulls, which the
		// loop skips.
		List<HealthMessage> matched = new ArrayList<HealthMessage>();
		matched.add(matchLogic5(context, tips, vo));
		matched.add(matchLogic6(context, tips, vo));
		matched.add(matchLogic7(context, tips, vo));
		matched.add(matchLogic8(context, tips, vo));
		for (HealthMessage tip : matched) {
			if (tip != null) {
				// The stamp moves the tip off -1, so rules that require an unstamped tip no longer
				// match it on later readings.
				tip.setDateTime(System.currentTimeMillis());
				tip.setShown(1);
				service.updateRecordContent(tip);
			}
		}
	}

	/**
	 * Example: 240.0 returns true, 239.9 returns false.
	 */
	public static boolean isGlucoseValueHighOverRange(double gluValue){
		if(gluValue >= STAND_GLU_VALUE){
			return true;
		}
		return false;
	}	
}
