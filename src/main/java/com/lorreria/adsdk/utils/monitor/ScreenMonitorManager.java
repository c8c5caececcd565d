/*
 * Runs a one-shot check for screen recording by starting three monitors together and reporting a
 * single result. startMonitoring starts them and posts a 2000 ms timeout. The first positive
 * signal, or the timeout, calls finishMonitoring, which stops every monitor, clears the run state,
 * removes the timeout and posts onResult on the main thread. The isMonitoring flag, checked under
 * the instance lock, lets each run deliver one result.
 */
package com.lorreria.adsdk.utils.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorreria.adsdk.utils.LogUtils;

/**
 * 录屏监听统一入口（一次性检测）
 * <p>
 * 启动后同时运行各子监听器，检测到录屏时回调 true；2s 内未检测到则回调 false。
 */
public final class ScreenMonitorManager {

    private static final String TAG = "ScreenMonitorManager";

    /** 监听超时时间（2秒） */
    private static final long MONITOR_TIMEOUT_MS = 2000L;

    public interface Callback {
        /**
         * 检测结果回调
         * @param isRecording true=正在录屏/投屏, false=未录屏
         */
        void onResult(boolean isRecording);
    }

    /**
     * Application context, passed to the DisplayMonitor created for each run and to the
     * ScreenRecordMonitor singleton.
     */
    private final Context appContext;

    // ===== 状态 =====
    private boolean isMonitoring;
    private Activity currentActivity;
    private Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ===== 子监听器 =====
    private AppRecordingMonitor appRecordingMonitor;
    private DisplayMonitor displayMonitor;
    private ScreenRecordMonitor screenRecordMonitor;

    // ===== 结果与超时 =====
    private boolean hasDetectedRecording;
    /**
     * Runs on the main thread and takes the same lock as the public methods, so it cannot
     * interleave with a detection.
     */
    private Runnable timeoutTask;

    public ScreenMonitorManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public synchronized boolean isMonitoring() {
        return isMonitoring;
    }

    /**
     * 开始监听（一次性检测，2秒超时）
     *
     * @param activity 当前容器 activity
     * @param cb       结果回调（true=正在录屏，false=未录屏）
     */
    public synchronized void startMonitoring(Activity activity, Callback cb) {
        // A second call during a run is ignored, and its callback is never invoked.
        if (isMonitoring) {
            LogUtils.i(TAG, "\u5df2\u5728\u76d1\u542c\u4e2d\uff0c\u8df3\u8fc7\u91cd\u590d\u542f\u52a8");
            return;
        }

        LogUtils.i(TAG, "\u5f00\u59cb\u76d1\u542c\uff0c\u8d85\u65f6\u65f6\u95f4: " + MONITOR_TIMEOUT_MS + "ms");
        this.currentActivity = activity;
        this.callback = cb;
        this.isMonitoring = true;
        this.hasDetectedRecording = false;

        // 初始化所有监听器
        initMonitors();

        // 启动所有监听器
        startAllMonitors(activity);

        // 设置超时
        timeoutTask = () -> {
            // Re-checks isMonitoring because a detection may have finished the run after this task
            // was posted.
            synchronized (this) {
                if (!isMonitoring) {
                    return;
                }
                LogUtils.i(TAG, "\u8d85\u65f6\uff0c\u672a\u68c0\u6d4b\u5230\u5f55\u5c4f");
                finishMonitoring(false);
            }
        };
        // ScreenRecordMonitor can report synchronously inside startAllMonitors and finish the run
        // before this is posted. No timeout is posted then, so none is left for a later run.
        if (isMonitoring) {
            mainHandler.postDelayed(timeoutTask, MONITOR_TIMEOUT_MS);
        }
    }

    /**
     * 停止监听
     * <p>
     * 用于提前结束监听并统一清理资源。
     * </p>
     */
    public synchronized void stopMonitoring() {
        if (!isMonitoring) {
            return;
        }
        LogUtils.i(TAG, "\u505c\u6b62\u76d1\u542c");
        // Because a detection always ends the run at once, a run still active here has not
        // detected anything, so this reports false.
        finishMonitoring(hasDetectedRecording);
    }

    /**
     * 检测到录屏时调用，一旦检测到就停止监听
     */
    private synchronized void onRecordingDetected(String source) {
        // Drops late signals from other monitors after the first detection or after the run ended.
        if (!isMonitoring || hasDetectedRecording) {
            return;
        }
        LogUtils.i(TAG, "\u68c0\u6d4b\u5230\u5f55\u5c4f\uff0c\u6765\u6e90: " + source);
        hasDetectedRecording = true;

        // 取消超时任务
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }

        // 录屏检测到后，停止所有监听并通知回调
        finishMonitoring(true);
    }

    /**
     * 初始化各项监听器
     */
    private void initMonitors() {
        // Android 14+ 的 App 级监听
        appRecordingMonitor = AppRecordingMonitor.getInstance();
        // 虚拟显示器检测
        displayMonitor = new DisplayMonitor(appContext);
        // Android 10+ 的 MediaProjection 检测
        screenRecordMonitor = ScreenRecordMonitor.getInstance(appContext);
    }

    /**
     * 启动所有监听器
     */
    private void startAllMonitors(Activity activity) {
        // 1. App 维度监听器（Android 14+）
        if (activity != null) {
            // Only true is acted on; a report that recording stopped is ignored because this is a
            // one-shot check.
            appRecordingMonitor.start(activity, isRecording -> {
                if (isRecording) {
                    onRecordingDetected("AppRecordingMonitor");
                }
            });
        }

        // 2. Display 监听器
        displayMonitor.start(displayId -> {
            // Every notification from DisplayMonitor counts as a detection; the display id is not
            // used.
            onRecordingDetected("DisplayMonitor");
        });

        // 3. MediaProjection 监听器（Android 10+）
        if (screenRecordMonitor.isSupported()) {
            // start() can call onRecordingStart synchronously, either from its immediate query or
            // from a repeat start that re-sends the current state. Because synchronized is
            // reentrant, onRecordingDetected can then finish the run inside startMonitoring.
            screenRecordMonitor.start(new ScreenRecordMonitor.Callback() {
                @Override
                public void onRecordingStart() {
                    onRecordingDetected("ScreenRecordMonitor");
                }

                @Override
                public void onRecordingStop() {
                    // MediaProjection 不处理 stop，避免误触发
                }
            });
        }
    }

    /**
     * 停止所有监听器
     */
    private void stopAllMonitors() {
        // Each monitor is stopped in its own try block so that a failure in one still lets the
        // others stop.
        try {
            if (currentActivity != null && appRecordingMonitor != null) {
                appRecordingMonitor.stop(currentActivity);
            }
        } catch (Throwable e) {
            LogUtils.e(TAG, "\u505c\u6b62 AppRecordingMonitor \u5f02\u5e38: " + e.getMessage());
        }

        try {
            if (displayMonitor != null) {
                displayMonitor.stop();
            }
        } catch (Throwable e) {
            LogUtils.e(TAG, "\u505c\u6b62 DisplayMonitor \u5f02\u5e38: " + e.getMessage());
        }

        try {
            if (screenRecordMonitor != null) {
                screenRecordMonitor.stop();
            }
        } catch (Throwable e) {
            LogUtils.e(TAG, "\u505c\u6b62 ScreenRecordMonitor \u5f02\u5e38: " + e.getMessage());
        }
    }

    /**
     * 完成检测，通知回调
     */
    private void finishMonitoring(boolean isRecording) {
        // Callers hold the instance lock, so the check and the clear of isMonitoring happen
        // together and the result is sent once.
        if (!isMonitoring) {
            return;
        }
        isMonitoring = false;

        // 停止所有监听器
        stopAllMonitors();

        // 保存回调并清理状态
        final Callback callbackToNotify = callback;
        callback = null;
        currentActivity = null;
        // A pending timeout is removed, so it cannot finish a run started after this one.
        mainHandler.removeCallbacks(timeoutTask);
        timeoutTask = null;

        // 在主线程回调
        if (callbackToNotify != null) {
            // The result is always posted, so even a detection made during startMonitoring reaches
            // the caller after that call returns.
            mainHandler.post(() -> {
                try {
                    callbackToNotify.onResult(isRecording);
                } catch (Exception e) {
                    LogUtils.e(TAG, "\u56de\u8c03 onResult \u5f02\u5e38: " + e.getMessage());
                }
            });
        }
    }
}
