/*
 * Logs a task result and delivers it to the event's adCallBack on the main thread.
 */
package com.lorreria.sdk.adobf;

import android.os.Handler;
import android.os.Looper;

import com.lorreria.adsdk.XzyAdManager;
import com.lorreria.adsdk.utils.LogUtils;

/**
 * 广告任务结果：在主线程回调 options.adCallBack.onComplete
 */
public class AdTaskListener {

    private final AdEvent event;

    public AdTaskListener(AdEvent event) {
        this.event = event;
    }

    public void onResult(boolean result) {
        LogUtils.i(XzyAdManager.TAG, "广告结果: " + event.flag + " = " + result);
        new Handler(Looper.getMainLooper()).post(() -> {
            // The check happens when the posted block runs, so null options or a null callback
            // just skip delivery.
            if (event.options != null && event.options.adCallBack != null) {
                event.options.adCallBack.onComplete(result);
            }
        });
    }
}
