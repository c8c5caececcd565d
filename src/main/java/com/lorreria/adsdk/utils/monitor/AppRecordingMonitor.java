/*
 * Singleton that, on devices at API level 34 or above, registers a WindowManager screen-recording
 * callback for an Activity's window and forwards whether that window is being recorded to one
 * Callback on the main thread. start() saves the callback and a weak Activity reference, sets
 * started and then registers. Registration also reads the current state once through a temporary
 * callback, schedules three remove-and-re-add cycles of the same Consumer at 200, 500 and 1000 ms,
 * and schedules one window refresh at 300 ms. The registered Consumer and the startup query both
 * feed handleRecordingState. stop() clears started and removes the stored Consumer, which has to
 * be the same instance that was added.
 */
package com.lorreria.adsdk.utils.monitor;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorreria.adsdk.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

/**
 * <h3>App 内容录屏监听器 (AppRecordingMonitor)</h3>
 *
 * <p>在 Android 14 (SDK 34) 及以上通过 {@code WindowManager#addScreenRecordingCallback}
 * 监听当前 App 的录屏状态，并通知外部回调。</p>
 *
 * <p><b>API 版本要求：</b></p>
 * <ul>
 *   <li>API 34+ (Android 14)：注册录屏状态回调</li>
 *   <li>API < 34：仅输出日志，不做监听（可使用 {@link ScreenRecordMonitor}）</li>
 * </ul>
 */
public final class AppRecordingMonitor {

    private static final String TAG = "AppRecording";

    /** Android 14 (API 34) */
    private static final int API_SCREEN_RECORDING_CALLBACK = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

    /**
     * Eagerly created and shared by every caller, so started, callback and the stored Consumer are
     * global to the process rather than per Activity.
     */
    private static final AppRecordingMonitor INSTANCE = new AppRecordingMonitor();

    /**
     * Invoked on the main thread through mainHandler.post; the argument is true only for the
     * visible recording state.
     */
    public interface Callback {
        /**
         * 当前 App 容器被录屏状态改变
         * @param capturing true=被共享/录制中, false=停止录制
         */
        void onAppContentCaptured(boolean capturing);
    }

    // ===== 内部状态 =====
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards start/stop and is also read by the delayed re-registration tasks, which do nothing
     * once it is false; a failed registration resets it.
     */
    private boolean started;
    /**
     * Read when the posted task runs, not when it is posted, so a callback swapped in by a later
     * start() still receives a notification posted before the swap.
     */
    private Callback callback;
    /**
     * Weak so the singleton does not keep the Activity alive; once it is collected,
     * checkCurrentState returns without doing anything.
     */
    private WeakReference<Activity> activityRef;

    // 记录上一次的录屏状态
    private boolean lastKnownRecordingState = false;

    /** 上次 Toast 的时间戳（防抖间隔内不重复提示） */
    private long lastToastTime = 0;

    /** Android 14 回调会被管理：注册/取消注册必须用同一个 instance */
    private Consumer<Integer> screenRecordingCallback;

    private AppRecordingMonitor() {
    }

    public static AppRecordingMonitor getInstance() {
        return INSTANCE;
    }

    /* 处理录屏状态变化 */
    private void handleRecordingState(Activity activity, boolean isCaptured) {
        log("handleRecordingState: " + isCaptured);

        // 1. 通知外部回调
        mainHandler.post(() -> {
            // Copied to a local so the null check and the call use the same reference.
            Callback currentCallback = callback;
            if (currentCallback != null) {
                currentCallback.onAppContentCaptured(isCaptured);
            }
        });
        // 2. 录屏开始时输出提示日志（防抖）
        if (isCaptured) {
            long now = System.currentTimeMillis();
            // Strictly greater than 2000 ms: captures at t=0, 1500 and 2500 log at 0 and 2500
            // only, and one at exactly t=2000 would also be skipped. Only the log is throttled;
            // the callback post above runs for every event.
            if (now - lastToastTime > 2000) {
                lastToastTime = now;
                mainHandler.post(() -> log("\u2605\u2605\u2605 \u663e\u793a Toast: \u7528\u6237\u6b63\u5728\u5f55\u5c4f \u2605\u2605\u2605"));
            }
        }

        lastKnownRecordingState = isCaptured;
    }

    private void log(String msg) {
        LogUtils.i(TAG, msg);
    }

    /* Android 14 回调注册 */
    private void registerScreenRecordingCallback(Activity activity) {
        // Catching Throwable also covers errors such as a missing platform method, not just
        // exceptions, and routes them to the reset below.
        try {
            WindowManager wm = activity.getWindowManager();
            if (wm == null) {
                log("WindowManager \u4e3a null");
                return;
            }

            // 保存 Consumer 引用，确保注册和解注销用的是同一个 instance
            screenRecordingCallback = state -> {
                log("\u2605\u2605\u2605 \u56de\u8c03\u6536\u5230\u72b6\u6001: " + state
                        + " (1=\u5f55\u5c4f\u4e2d, 0=\u672a\u5f55\u5c4f)");
                // Only the visible state counts as captured; any other value is reported as not
                // captured.
                boolean isCaptured = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE;
                // The Consumer runs on the Activity's main executor, so the callback post made
                // here queues behind the current main-thread work.
                handleRecordingState(activity, isCaptured);
            };

            // The same Consumer object is added here, re-added by the scheduled cycles, and
            // removed in unregisterScreenRecordingCallback.
            wm.addScreenRecordingCallback(
                    activity.getMainExecutor(),
                    screenRecordingCallback
            );
            log("\u56de\u8c03\u6ce8\u518c\u6210\u529f");

            // 立即查询一次当前状态，避免错过启动前的录屏
            queryCurrentStateViaReflection(activity, wm);

            // 延迟重新注册回调
            scheduleCallbackReregistration(activity, wm);

        } catch (Throwable e) {
            // A failed registration clears started, so a later start() tries again.
            started = false;
            log("\u6ce8\u518c\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * 安排回调重新注册，并延迟触发窗口刷新
     */
    private void scheduleCallbackReregistration(Activity activity, WindowManager wm) {
        // 在不同延迟下多次尝试
        long[] delays = {200, 500, 1000};
        // Schedules three independent cycles at 200, 500 and 1000 ms; each one removes the
        // Consumer and re-adds it 50 ms later, for example removing at 500 ms and re-adding at 550
        // ms.
        for (long delay : delays) {
            mainHandler.postDelayed(() -> {
                // Checked when the task runs, so cycles scheduled before stop() do nothing
                // afterwards.
                if (started && screenRecordingCallback != null) {
                    try {
                        log("\u91cd\u65b0\u6ce8\u518c\u56de\u8c03 (" + delay + "ms)");
                        // 先移除
                        Consumer<Integer> oldCallback = screenRecordingCallback;
                        // If removal throws, the catch below logs it and no re-add is scheduled
                        // for this cycle.
                        wm.removeScreenRecordingCallback(oldCallback);
                        // 极短延迟后重新添加
                        mainHandler.postDelayed(() -> {
                            // If stop() ran during the gap, the re-add is skipped so nothing stays
                            // registered after stop, nor next to the Consumer of a new start().
                            if (!started || screenRecordingCallback != oldCallback) return;
                            try {
                                wm.addScreenRecordingCallback(activity.getMainExecutor(), oldCallback);
                                // The guard above already ensures the field equals oldCallback, so
                                // this assignment leaves it unchanged.
                                screenRecordingCallback = oldCallback;
                                log("\u91cd\u65b0\u6ce8\u518c\u6210\u529f");
                            } catch (Throwable e) {
                                // 忽略重新注册错误
                            }
                        }, 50);
                    } catch (Throwable e) {
                        log("\u91cd\u65b0\u6ce8\u518c\u5f02\u5e38: " + e.getMessage());
                    }
                }
            }, delay);
        }

        // 延迟触发窗口可见性刷新
        mainHandler.postDelayed(() -> triggerWindowVisibilityRefresh(activity), 300);
    }

    private long lastWindowRefreshTime = 0;

    /**
     * 触发窗口可见性刷新（带节流，避免过于频繁）
     */
    private void triggerWindowVisibilityRefresh(Activity activity) {
        // 节流：500ms 内最多刷新一次
        long now = System.currentTimeMillis();
        // At most one refresh every 500 ms: calls at t=0 and t=300 run only the first, and a call
        // at t=500 runs again. stop() resets the timestamp to 0, so the first refresh after a
        // restart always passes.
        if (now - lastWindowRefreshTime < 500) {
            return;
        }
        lastWindowRefreshTime = now;

        try {
            Window window = activity.getWindow();
            if (window == null) return;

            View decorView = window.getDecorView();
            if (decorView == null) return;

            log("\u89e6\u53d1\u7a97\u53e3\u5237\u65b0");
            // 方式1：极短暂的 alpha 闪烁（视觉上几乎不可见）
            final float originalAlpha = decorView.getAlpha();
            // The alpha is lowered at once and the value captured just before is restored 50 ms
            // later; the dimAmount change below starts at 100 ms and is restored at 130 ms.
            decorView.setAlpha(0.99f);
            mainHandler.postDelayed(() -> {
                try {
                    decorView.setAlpha(originalAlpha);
                } catch (Throwable e) { }
            }, 50);
            // 方式2：dimAmount 微调
            mainHandler.postDelayed(() -> {
                try {
                    // The dimAmount read here is written back 30 ms after being set to 0.001.
                    WindowManager.LayoutParams lp = window.getAttributes();
                    float originalDim = lp.dimAmount;
                    // 微调再恢复
                    lp.dimAmount = 0.001f;
                    window.setAttributes(lp);
                    mainHandler.postDelayed(() -> {
                        try {
                            lp.dimAmount = originalDim;
                            window.setAttributes(lp);
                        } catch (Throwable e) { }
                    }, 30);
                } catch (Throwable e) {
                    // 忽略
                }
            }, 100);
        } catch (Throwable e) {
            log("\u7a97\u53e3\u5237\u65b0\u5f02\u5e38: " + e.getMessage());
        }
    }

    private void unregisterScreenRecordingCallback(Activity activity) {
        // Null when nothing is registered, for example after a failed registration or a previous
        // stop.
        if (screenRecordingCallback == null) {
            return;
        }
        try {
            WindowManager wm = activity.getWindowManager();
            if (wm != null) {
                // Removal goes through the WindowManager of the Activity passed to stop(); the
                // finally block clears the field even if removal fails.
                wm.removeScreenRecordingCallback(screenRecordingCallback);
                log("\u56de\u8c03\u5df2\u79fb\u9664");
            }
        } catch (Throwable e) {
            log("\u79fb\u9664\u56de\u8c03\u5f02\u5e38: " + e.getMessage());
        } finally {
            // 置空，确保下次 start 时重新创建新的 Consumer
            screenRecordingCallback = null;
        }
    }

    /**
     * 主动查询当前录屏状态，并触发窗口可见性刷新
     */
    public void checkCurrentState() {
        // Returns early when the Activity has been collected, the monitor is not started, or the
        // device is below API 34. Otherwise it re-reads the state and asks for a window refresh,
        // which may be skipped by the 500 ms throttle.
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null || !started) {
            return;
        }
        if (Build.VERSION.SDK_INT < API_SCREEN_RECORDING_CALLBACK) {
            return;
        }

        log("checkCurrentState: \u67e5\u8be2\u72b6\u6001");
        try {
            WindowManager wm = activity.getWindowManager();
            if (wm != null) {
                queryCurrentStateViaReflection(activity, wm);
                triggerWindowVisibilityRefresh(activity);
            }

        } catch (Throwable e) {
            log("checkCurrentState \u5f02\u5e38: " + e.getMessage());
        }
    }

    /**
     * The callback and Activity reference are replaced even when already started, but registration
     * stays on the window of the Activity used by the first start().
     */
    public synchronized void start(Activity activity, Callback callback) {
        int apiLevel = Build.VERSION.SDK_INT;
        log("start() SDK=" + apiLevel + ", started=" + started);

        this.callback = callback;
        this.activityRef = new WeakReference<>(activity);

        if (started) {
            log("\u5df2\u542f\u52a8\uff0c\u8df3\u8fc7\u91cd\u590d\u6ce8\u518c");
            return;
        }
        // Set before registering so the failure path in registerScreenRecordingCallback can reset
        // it and let a later start() try again.
        started = true;

        if (apiLevel >= API_SCREEN_RECORDING_CALLBACK) {
            registerScreenRecordingCallback(activity);
        } else {
            log("API < 34\uff0c\u4e0d\u652f\u6301");
        }
    }

    /**
     * Does nothing unless started; below API 34 only the flags are reset, because nothing was
     * registered.
     */
    public synchronized void stop(Activity activity) {
        log("stop()");
        if (!started) {
            return;
        }
        started = false;
        lastWindowRefreshTime = 0;

        if (Build.VERSION.SDK_INT >= API_SCREEN_RECORDING_CALLBACK) {
            unregisterScreenRecordingCallback(activity);
        }
    }

    /* 通过反射查询当前录屏状态 */
    private void queryCurrentStateViaReflection(Activity activity, WindowManager wm) {
        // The temporary Consumer only logs. The boxed return of addScreenRecordingCallback is
        // treated as the current state when it is an Integer. The Consumer is then removed through
        // a reflective call to removeScreenRecordingCallback.
        Consumer<Integer> tempCallback = null;
        try {
            // 临时注册一个回调来获取当前状态
            tempCallback = state -> {
                log("\u4e34\u65f6\u56de\u8c03\u6536\u5230: " + state);
            };
            // Temporary Consumer that only logs; registering it returns the current state.
            Object initialState = wm.addScreenRecordingCallback(activity.getMainExecutor(), tempCallback);

            // 反射调用 removeScreenRecordingCallback() 方法
            Class<?> wmClass = wm.getClass();
            java.lang.reflect.Method method = wmClass.getMethod("removeScreenRecordingCallback", Consumer.class);
            // tempCallback is cleared only after this call succeeds, so the finally block removes
            // it directly only when registration or the reflective removal threw.
            method.invoke(wm, tempCallback);
            // 临时回调已通过反射移除，无需再次移除
            tempCallback = null;

            // 记录注册返回值类型
            log("\u53cd\u5c04\u7ed3\u679c\u7c7b\u578b: " + (initialState != null ? initialState.getClass().getSimpleName() : "null"));

            // 尝试直接查询状态
            if (initialState instanceof Integer) {
                int currentState = (Integer) initialState;
                log("\u2605 \u53cd\u5c04\u67e5\u8be2\u72b6\u6001: " + currentState + " (1=\u5f55\u5c4f\u4e2d)");
                // Only the visible state is forwarded, so this query can report recording but never
                // report that it stopped.
                if (currentState == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) {
                    log("\u68c0\u6d4b\u5230\u542f\u52a8\u65f6\u5df2\u5728\u5f55\u5c4f\uff01");
                    // Shares the capture path with live events, including the 2000 ms log throttle
                    // and the callback post.
                    handleRecordingState(activity, true);
                }
            } else {
                log("\u53cd\u5c04\u8fd4\u56de\u975eInteger\uff0c\u65e0\u6cd5\u67e5\u8be2");
            }

        } catch (Throwable e) {
            log("\u53cd\u5c04\u67e5\u8be2\u5931\u8d25: " + e.getMessage());
        } finally {
            // 注册或反射调用失败时移除临时回调
            if (tempCallback != null) {
                try {
                    wm.removeScreenRecordingCallback(tempCallback);
                } catch (Throwable ignored) {
                }
            }
        }
    }

}
