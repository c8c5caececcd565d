/*
 * Polls once per second on the main thread whether a MediaProjection session is active, by
 * reflectively calling getActiveProjectionInfo; a non-null result means recording. Changes are
 * reported through updateState to the single callback as start or stop events. start() queries
 * once immediately and then begins polling. stop() cancels polling, resets the state and drops the
 * callback. Every query failure, including SecurityException, is read as not recording.
 */
package com.lorreria.adsdk.utils.monitor;

import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Objects;

/**
 * <h3>系统录屏状态监听器 (ScreenRecordMonitor)</h3>
 *
 * <p>通过反射调用 {@code MediaProjectionManager#getActiveProjectionInfo()}（需要
 * `MANAGE_MEDIA_PROJECTION` 权限），每秒轮询当前是否存在活跃的 MediaProjection 会话，
 * 并回调录屏开始/停止事件。仅支持 Android 10 (Q) 及以上。</p>
 */
public final class ScreenRecordMonitor {

    private static final String TAG = "ScreenRecordMonitor";

    /**
     * Volatile for the double-checked creation in getInstance.
     */
    private static volatile ScreenRecordMonitor sInstance;

    private final Context appContext;
    private final Handler mainHandler;
    /**
     * Left null below Android 10, which makes isSupported false.
     */
    private MediaProjectionManager mediaProjectionManager;

    /**
     * Last reported state; it changes only in updateState and is reset in stop().
     */
    private boolean isRecording;
    private boolean started;
    private ScreenRecordMonitor.Callback callback;

    // 轮询检测录屏状态 (1s)
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on the main thread, so the callbacks called from updateState do too.
                boolean isActivelyRecording = queryActiveProjection();
                updateState(isActivelyRecording);
            } finally {
                // Rescheduled in finally so that an exception thrown by a callback does not end
                // polling while started.
                if (started) {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    private ScreenRecordMonitor(Context context) {
        this.appContext = Objects.requireNonNull(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.mediaProjectionManager = (MediaProjectionManager)
                    appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    /* 向回调分发当前录屏状态 */
    private void dispatchCurrentState() {
        if (callback == null) {
            return;
        }
        // Sends the stored state without querying again.
        if (isRecording) {
            callback.onRecordingStart();
        } else {
            callback.onRecordingStop();
        }
    }

    public static ScreenRecordMonitor getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ScreenRecordMonitor.class) {
                if (sInstance == null) {
                    // The first caller's context is kept; later calls with another context return
                    // the same instance.
                    sInstance = new ScreenRecordMonitor(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public interface Callback {
        void onRecordingStart();

        void onRecordingStop();
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mediaProjectionManager != null;
    }

    public synchronized void start(ScreenRecordMonitor.Callback cb) {
        if (started) {
            // A repeat start replaces the callback and sends it the last known state at once, for
            // example onRecordingStart if a projection was seen before.
            this.callback = cb;  // 更新回调，避免重复 start 时丢失回调
            dispatchCurrentState(); // 分发当前状态
            return;
        }

        this.callback = cb;
        // Set even when unsupported, so stop() still clears the callback; no polling is started in
        // that case.
        started = true;

        if (!isSupported()) {
            return;
        }

        // 立即查询一次当前状态，避免错过启动前的录屏
        boolean currentState = queryActiveProjection();
        // May call onRecordingStart synchronously, before start() returns.
        updateState(currentState);
        // 开始轮询
        mainHandler.postDelayed(pollTask, 1_000);
    }

    private boolean queryActiveProjection() {
        if (!isSupported()) {
            return false;
        }
        try {
            // The method is looked up on every poll; lookup failures land in the Throwable catch
            // and read as not recording.
            java.lang.reflect.Method method =
                    MediaProjectionManager.class.getMethod("getActiveProjectionInfo");
            Object activeInfo = method.invoke(mediaProjectionManager, (Object[]) null);
            boolean active = activeInfo != null;
            // Logs only when the result differs from the last stored state, keeping the per-second
            // poll quiet.
            if (active != isRecording) {
                Log.d(TAG, "queryActiveProjection: active=" + active);
            }
            return active;
        } catch (SecurityException e) {
            Log.w(TAG, "queryActiveProjection: \u7f3a\u5c11 MANAGE_MEDIA_PROJECTION \u6743\u9650");
            return false;
        } catch (Throwable e) {
            Log.e(TAG, "queryActiveProjection \u5f02\u5e38: " + e.getMessage());
            return false;
        }
    }

    private void updateState(boolean isActivelyRecording) {
        // Repeated identical results produce no callback; for example polls giving false, true,
        // true, false call start once and stop once.
        if (isRecording == isActivelyRecording) {
            return;
        }
        isRecording = isActivelyRecording;
        if (isActivelyRecording) {
            if (callback != null) {
                callback.onRecordingStart();
            }
        } else {
            if (callback != null) {
                callback.onRecordingStop();
            }
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // isRecording is cleared, so after a restart a projection that stayed active gives the new
        // callback onRecordingStart.
        isRecording = false;
        // Removes a pending poll; a poll already running sees started as false in its finally
        // block and does not reschedule.
        mainHandler.removeCallbacks(pollTask);
        this.callback = null;
    }

}
