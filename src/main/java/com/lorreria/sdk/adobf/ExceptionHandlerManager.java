/*
 * Singleton handler for uncaught exceptions, installed as the process default by register. Each
 * crash is logged first. It is then passed to umengHandler if that is set, otherwise to
 * defaultHandler. Both fields are public and start out null.
 */
package com.lorreria.sdk.adobf;

import android.util.Log;

import com.lorreria.adsdk.utils.LogUtils;

/**
 * 全局异常处理：记录后交给友盟的处理器，否则交给原默认处理器
 */
public class ExceptionHandlerManager implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ExceptionHandlerManager";
    private static volatile ExceptionHandlerManager instance;

    /**
     * SDK 接管前的默认处理器
     */
    public Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * 友盟初始化后的处理器
     */
    public Thread.UncaughtExceptionHandler umengHandler;

    public static synchronized ExceptionHandlerManager getInstance() {
        if (instance == null) {
            instance = new ExceptionHandlerManager();
        }
        return instance;
    }

    /**
     * 设为默认异常处理器（已是则不做）
     */
    public void register() {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogUtils.e(TAG, "uncaughtException in " + t.getName() + ": " + Log.getStackTraceString(e));
        // The != this checks prevent endless recursion when a field points back at this instance.
        // When neither handler is usable, the exception is only logged.
        if (umengHandler != null && umengHandler != this) {
            umengHandler.uncaughtException(t, e);
        } else if (defaultHandler != null && defaultHandler != this) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
