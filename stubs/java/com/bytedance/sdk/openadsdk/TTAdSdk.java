// Stand-in for the Pangle ad SDK (not served here): com.bytedance.sdk.openadsdk.TTAdSdk.
// This is a stand-in written from its callers (XzyAdManager.initThirdPartySdk, the ad SDK's tasks):
// the stand-in ad network starts at once and has no ads to serve.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * 广告网络（替身）：启动即成功，没有广告可投放。
 */
public class TTAdSdk {

    /** Error code of every ad request: the stand-in network has no ads. */
    public static final int NO_AD = 20001;

    /** Answer of {@link #start(Callback)}. */
    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    /** Answer of {@link #loadAd(String, AdListener)}. */
    public interface AdListener {
        void onError(int code, String message);

        void onAdShow();
    }

    private static TTAdConfig config;
    private static boolean initSuccess;

    public static synchronized void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    /** Calls back at once, on the caller's thread: success if init ran, else fail. */
    public static void start(Callback callback) {
        boolean ready;
        synchronized (TTAdSdk.class) {
            ready = config != null;
            initSuccess = ready;
        }
        if (callback == null) return;
        if (ready) {
            callback.success();
        } else {
            callback.fail(4000, "TTAdSdk.init was not called");
        }
    }

    /** True once start() succeeded after init(). */
    public static synchronized boolean isInitSuccess() {
        return initSuccess;
    }

    /** Always answers onError(20001, "no ad to serve") at once, on the caller's thread. */
    public static void loadAd(String codeId, AdListener listener) {
        if (listener != null) {
            listener.onError(NO_AD, "no ad to serve");
        }
    }
}
