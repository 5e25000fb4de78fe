/*
 * Reports whether the device's active network is connected, by asking the system connectivity
 * service.
 */
package com.velveria.tdlink.tesilife.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils {

    /** True when the device has a connected network. */
    public static boolean isOnLine(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
