package com.lorreria.adsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorreria.adsdk.utils.PreferenceHelper;

/**
 * SDK 本地存储
 */
public class LocalStore {

    private final SharedPreferences prefs;

    public LocalStore(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PreferenceHelper.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
