// Stand-in for the Umeng analytics SDK (not served here): com.umeng.analytics.MobclickAgent.
// This is a stand-in written from its caller (XzyAdManager.initThirdPartySdk): it records the mode only.
package com.umeng.analytics;

/**
 * 页面统计（替身）。
 */
public class MobclickAgent {

    public enum PageMode { AUTO, MANUAL }

    private static PageMode pageMode = PageMode.AUTO;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }
}
