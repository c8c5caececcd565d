/*
 * Local storage holder for the SDK, built from an Android Context.
 */
package com.lorreria.adsdk;

import android.content.Context;

/**
 * SDK 本地存储
 */
public class LocalStore {

    public LocalStore(Context context) {
    }
}
