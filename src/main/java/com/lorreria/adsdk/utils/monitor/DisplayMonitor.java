/*
 * Detects displays whose names suggest screen recording. It checks each newly added display
 * through a DisplayListener and scans all current displays in start() and check(). A non-default
 * display counts when its lowercased name contains one of the keywords; its flags are only logged.
 * Every detection goes through notifyDetected, which drops repeats within 2 seconds and posts the
 * callback with -1 on the main thread. start() registers the listener on the main handler, and
 * stop() removes it and clears the callback.
 */
package com.lorreria.adsdk.utils.monitor;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

/**
 * <h3>显示器虚拟化监听器 (DisplayMonitor)</h3>
 *
 * <p>通过 {@link DisplayManager.DisplayListener} 监听新显示器的接入，并检查当前所有显示器。
 * 名称中含有录屏特征词（如 `screenrecord` / `录屏`）的非默认 Display 被视为可能的录屏虚拟屏
 * （<b>可能有误报</b>）。</p>
 */
public final class DisplayMonitor {

    private static final String TAG = "DisplayMonitor";

    public interface Callback {
        /**
         * 检测到可能的录屏虚拟显示器时调用
         *
         * @param displayId 固定为 -1
         */
        void onDisplayAdded(int displayId);
    }

    /**
     * The application context is used so the monitor does not hold on to an Activity.
     */
    private final Context appContext;
    private final DisplayManager displayManager;
    private final Handler mainHandler;
    /**
     * Only additions are acted on; a display that changes its name after being added is not
     * checked again.
     */
    private final DisplayManager.DisplayListener displayListener;

    private boolean started;
    private Callback callback;

    /** 追踪上一次检测时间，用于防抖 */
    private long lastToastTime = 0;

    public DisplayMonitor(Context context) {
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.displayManager = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);

        this.displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                // 收到回调后，进一步检查是否为录屏相关虚拟屏
                checkNewDisplay(displayId);
            }

            @Override
            public void onDisplayChanged(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }
        };
    }

    /**
     * 查询新接入的 display，判断是否为录屏相关虚拟屏
     */
    private void checkNewDisplay(int displayId) {
        // An id with no display returns null, which isVirtual reports as false.
        Display newDisplay = displayManager.getDisplay(displayId);
        if (isVirtual(newDisplay)) {
            notifyDetected();
        }
    }

    /**
     * 判断 display 是否是录屏相关虚拟屏
     * <p>
     * 判断逻辑：
     * 1. 排除默认屏 (id=0)
     * 2. 通过名称关键字判断录屏相关虚拟屏
     */
    private boolean isVirtual(Display display) {
        if (display == null) {
            return false;
        }

        // id=0 是默认屏幕，不会是虚拟屏
        int displayId = display.getDisplayId();
        if (displayId == Display.DEFAULT_DISPLAY) {
            return false;
        }

        // 录屏相关的显示名称关键字（只匹配“录屏”显示器）
        String name = display.getName() != null ? display.getName().toLowerCase() : "";
        int flags = display.getFlags();
        Log.d(TAG, "isVirtual: id=" + displayId + ", name=" + name + ", flags=" + flags);

        boolean isRecordName = name.contains("screenrecord")
                || name.contains("screen record")
                || name.contains("screen_record")
                || name.contains("\u5f55\u5c4f")
                || name.contains("mediarecorder");

        if (isRecordName) {
            Log.d(TAG, "isVirtual: \u547d\u4e2d\u5f55\u5c4f\u5173\u952e\u8bcd name=" + name);
            return true;
        }

        return false;
    }

    private void notifyDetected() {
        // 2 秒防抖，避免频繁回调
        long now = System.currentTimeMillis();
        // Uses < 2000: detections at t=0 and t=1500 notify only once, while one at exactly t=2000
        // notifies again.
        if (now - lastToastTime < 2000) {
            Log.d(TAG, "notifyDetected: \u88ab\u9632\u6296\u8fc7\u6ee4");
            return;
        }
        lastToastTime = now;

        // 用日志替代 Toast
        Log.w(TAG, "notifyDetected: \u68c0\u6d4b\u5230\u53ef\u80fd\u7684\u5f55\u5c4f\u865a\u62df\u663e\u793a\u5668\uff08\u4ec5\u65e5\u5fd7\uff0c\u4e0d\u663e\u793a Toast\uff09");
        // 通知业务回调
        mainHandler.post(() -> {
            // Read when the post runs, so a notification still pending when stop() clears the
            // callback delivers nothing.
            Callback currentCallback = callback;
            if (currentCallback != null) {
                // displayId 不重要，传 -1 标记
                currentCallback.onDisplayAdded(-1);
            }
        });
    }

    /**
     * 检测当前所有显示器
     */
    public void check() {
        // Returns after the first match, so each call gives at most one notification, which the
        // 2-second filter can still drop.
        if (!started) {
            return;
        }
        Display[] displays = displayManager.getDisplays();
        for (Display display : displays) {
            if (isVirtual(display)) {
                notifyDetected();
                return; // 检测到一个问题就足够，不重复触发
            }
        }
    }

    /**
     * A repeat call while started is ignored entirely, including its new callback.
     */
    public synchronized void start(Callback callback) {
        if (started) {
            return;
        }
        this.callback = callback;
        started = true;

        // The listener is registered before the scan, so displays added during the scan also reach
        // onDisplayAdded.
        displayManager.registerDisplayListener(displayListener, mainHandler);
        Log.d(TAG, "start: \u5df2\u6ce8\u518c DisplayListener");

        // 启动时立即检查现有显示器
        // 用途：捕获启动前已经存在的录屏虚拟显示。
        Display[] displays = displayManager.getDisplays();
        Log.d(TAG, "start: \u5f53\u524d\u663e\u793a\u5668\u6570\u91cf=" + displays.length);
        for (Display display : displays) {
            int id = display.getDisplayId();
            String name = display.getName();
            int flags = display.getFlags();
            Log.d(TAG, "start: \u68c0\u67e5 display id=" + id + ", name=" + name + ", flags=" + flags);
            if (isVirtual(display)) {
                Log.d(TAG, "start: \u53d1\u73b0\u865a\u62df\u663e\u793a\u5668");
                notifyDetected();
                break;
            }
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // The callback is cleared after unregistering, so notifications already posted but not yet
        // run are also dropped.
        displayManager.unregisterDisplayListener(displayListener);
        this.callback = null;
    }
}
