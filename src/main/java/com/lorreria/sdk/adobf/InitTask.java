/*
 * Runnable that, on whatever thread it runs, posts initNetworkConfig to the main looper, so the
 * config load starts on the main thread.
 */
package com.lorreria.sdk.adobf;

import android.os.Handler;
import android.os.Looper;

import com.lorreria.adsdk.XzyAdManager;

/**
 * 初始化任务：由工作线程转到主线程加载网络配置，结果都在主线程回调
 */
public class InitTask implements Runnable {

    private final XzyAdManager manager;

    public InitTask(XzyAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(() -> XzyAdManager.initNetworkConfig(manager));
    }
}
