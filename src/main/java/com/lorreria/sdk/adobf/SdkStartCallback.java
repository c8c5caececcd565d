/*
 * Handles the ad SDK start result. Success calls manager.onInitComplete; failure passes the code
 * and message to initCallback when one is set. Both paths run on the main thread through onMain.
 */
package com.lorreria.sdk.adobf;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lorreria.adsdk.XzyAdManager;
import com.lorreria.adsdk.utils.LogUtils;

/**
 * 广告SDK启动回调：成功即初始化完成，失败转给 initCallback（都在主线程）
 */
public class SdkStartCallback implements TTAdSdk.Callback {

    private final XzyAdManager manager;

    public SdkStartCallback(XzyAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void success() {
        LogUtils.i(XzyAdManager.TAG, "穿山甲启动成功");
        onMain(manager::onInitComplete);
    }

    @Override
    public void fail(int code, String msg) {
        LogUtils.e(XzyAdManager.TAG, "穿山甲启动失败: " + code + " " + msg);
        onMain(() -> {
            if (manager.initCallback != null) {
                manager.initCallback.fail(code, msg);
            }
        });
    }

    /**
     * 已在主线程时直接执行，否则转到主线程
     */
    private static void onMain(Runnable r) {
        // When already on the main thread, the work runs inline and synchronously instead of
        // waiting for a later loop turn.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
