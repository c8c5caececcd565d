/*
 * Stores the device identifier in the SDK's private SharedPreferences. initPrefs must run first:
 * until it does, getUUID returns "" and setUUID silently drops its value.
 */
package com.lorreria.adsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的 SharedPreferences
 */
public final class PreferenceHelper {

    /**
     * SDK 的偏好文件名
     */
    public static final String PREFS_NAME = "xzy_ad_sdk";
    private static final String KEY_UUID = "uuid";

    private static SharedPreferences prefs;

    private PreferenceHelper() {
    }

    public static void initPrefs(Context context) {
        // Because the application context is taken, any Context passed in, including an Activity,
        // opens the same app-wide file.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 设备标识（OAID 或随机 UUID），没有时返回 ""
     */
    public static String getUUID() {
        return prefs == null ? "" : prefs.getString(KEY_UUID, "");
    }

    public static void setUUID(String uuid) {
        if (prefs != null) {
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
    }
}
