// Stand-in for Cockroach (not served here): com.wanjian.cockroach.Cockroach, the crash guard.
// This is a stand-in written from its caller (MyApplication.error): install(handler) only.
package com.wanjian.cockroach;

/**
 * 崩溃拦截（替身）：未捕获的异常交给调用方的处理器。
 */
public final class Cockroach {

    /** Receives the thread and the throwable of an uncaught exception. */
    public interface ExceptionHandler {
        void handlerException(Thread thread, Throwable throwable);
    }

    private Cockroach() {
    }

    /** Installs a default uncaught exception handler that hands each exception to handler. */
    public static synchronized void install(ExceptionHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handler.handlerException(thread, throwable));
    }
}
