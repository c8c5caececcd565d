/*
 * Runs one ad request for an AdEvent. It checks the manager's ad switch, maps the event flag to an
 * ad unit id, loads that unit through TTAdSdk and reports a boolean to the listener.
 */
package com.lorreria.sdk.adobf;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.lorreria.adsdk.XzyAdManager;
import com.lorreria.adsdk.utils.LogUtils;

/**
 * 广告任务：按场景flag取广告位id向广告网络请求，结果交给 listener
 */
public class AdTask {

    private final AdEvent event;
    /**
     * 结果监听，start 前设置
     */
    public AdTaskListener listener;

    public AdTask(AdEvent event) {
        this.event = event;
    }

    public void start() {
        XzyAdManager manager = XzyAdManager.getInstance();
        if (!manager.isAdEnable()) {
            LogUtils.i(XzyAdManager.TAG, "广告未开启: " + event.flag);
            report(false);
            return;
        }
        String codeId;
        // clod_start and hot_start use the splash id, and banner and loop_banner use the banner
        // id. Every other flag, including unknown ones, uses the insert id. A null flag makes the
        // switch throw a NullPointerException.
        switch (event.flag) {
            case "clod_start":
            case "hot_start":
                codeId = manager.getSplashAdId();
                break;
            case "banner":
            case "loop_banner":
                codeId = manager.getBannerAdsId();
                break;
            default:
                codeId = manager.getInsertAdsId();
        }
        if (TextUtils.isEmpty(codeId)) {
            LogUtils.i(XzyAdManager.TAG, "无广告位id: " + event.flag);
            report(false);
            return;
        }
        TTAdSdk.loadAd(codeId, new TTAdSdk.AdListener() {
            @Override
            public void onError(int code, String msg) {
                LogUtils.e(XzyAdManager.TAG, "广告加载失败: " + event.flag + " " + code + " " + msg);
                report(false);
            }

            @Override
            public void onAdShow() {
                // Success is reported only when the ad is shown, not when it loads.
                report(true);
            }
        });
    }

    private void report(boolean result) {
        // Without a listener, the result is dropped.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
