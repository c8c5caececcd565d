package com.lorreria.adsdk;

import android.app.Activity;
import android.content.Context;

import com.lorreria.adsdk.config.AdEventOptions;
import com.lorreria.adsdk.config.XzyAdConfig;

/**
 * SDK 对外入口，全部转交 {@link XzyAdManager#getInstance()}
 */
public final class XzyAd {

    private XzyAd() {
    }

    /**
     * 初始化Sdk
     *
     * @param context   上下文
     * @param channelId 渠道号
     * @param config    配置信息
     */
    public static void init(Context context, String channelId, XzyAdConfig config) {
        XzyAdManager.getInstance().init(context, channelId, config);
    }

    /**
     * 开始初始化（网络配置、场景、三方SDK），结果在主线程回调
     */
    public static void start(XzyAdManager.InitCallback callback) {
        XzyAdManager.getInstance().start(callback);
    }

    /**
     * 是否初始化完成
     */
    public static boolean isReady() {
        return XzyAdManager.getInstance().isReady();
    }

    /**
     * 触发广告场景
     *
     * @param slot    场景flag
     * @param tag     调用标记
     * @param options 回调选项，可为 null
     */
    public static void adEvent(Activity activity, String slot, String tag, AdEventOptions options) {
        XzyAdManager.getInstance().adEvent(activity, slot, tag, options);
    }
}
