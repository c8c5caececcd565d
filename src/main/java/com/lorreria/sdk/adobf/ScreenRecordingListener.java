/*
 * Logs each screen-recording check result and writes it into the manager's screenRecordingResult
 * field, replacing any earlier value.
 */
package com.lorreria.sdk.adobf;

import com.lorreria.adsdk.XzyAdManager;
import com.lorreria.adsdk.utils.LogUtils;
import com.lorreria.adsdk.utils.monitor.ScreenMonitorManager;

/**
 * 录屏检测结果写入 manager.screenRecordingResult
 */
public class ScreenRecordingListener implements ScreenMonitorManager.Callback {

    private final XzyAdManager manager;

    public ScreenRecordingListener(XzyAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(boolean isRecording) {
        LogUtils.i(XzyAdManager.TAG, "录屏检测结果: " + isRecording);
        // This write happens on whichever thread the monitor calls back on.
        manager.screenRecordingResult = isRecording;
    }
}
