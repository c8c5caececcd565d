/*
 * Checks network reachability through ConnectivityManager's active network, with null guards so
 * that callers get false instead of an exception.
 */
package com.lorreria.adsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 设备工具
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * 是否有可用网络；context 为空或取不到服务时返回 false
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // When there is no active network, for example in airplane mode, the result is null and
        // reads as disconnected.
        return info != null && info.isConnected();
    }
}
