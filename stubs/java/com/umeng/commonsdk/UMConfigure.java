// Stand-in for the Umeng common SDK (not served here): com.umeng.commonsdk.UMConfigure.
// This is a stand-in written from its callers (XzyAdManager.initThirdPartySdk, initNetworkConfig):
// it records what it is told and sends nothing anywhere.
package com.umeng.commonsdk;

import android.content.Context;

import com.umeng.commonsdk.listener.OnGetOaidListener;

/**
 * 统计 SDK 配置（替身）：只记录，不上报。
 */
public class UMConfigure {

    /** Set by {@link #init}; the caller runs full init only while it is false. */
    public static boolean isInit = false;

    private static boolean policyGranted;
    private static boolean logEnabled;
    private static String appKey;
    private static String channel;
    private static int deviceType;

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        policyGranted = granted;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String appKey, String channel) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
        UMConfigure.deviceType = deviceType;
        isInit = true;
    }

    /**
     * Answers as a device without an OAID provider does: at once, on the caller's thread,
     * with an empty string.
     */
    public static void getOaid(Context context, OnGetOaidListener listener) {
        if (listener != null) {
            listener.onGetOaid("");
        }
    }
}
