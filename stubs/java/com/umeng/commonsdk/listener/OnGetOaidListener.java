// Stand-in for the Umeng common SDK (not served here): the OAID answer listener of UMConfigure.getOaid.
// This is a stand-in written from its caller (XzyAdManager.initNetworkConfig passes an OaidCallback).
package com.umeng.commonsdk.listener;

/**
 * OAID 回调（替身）。
 */
public interface OnGetOaidListener {
    /** The device's OAID, or "" when it has none. */
    void onGetOaid(String oaid);
}
