package com.xj.go_chess;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.standin.server.StandInServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server once for the test JVM, points the app and its ad SDK at it, and
 * runs the paused main looper until a background request has answered.
 */
public final class ServerSupport {
    private static StandInServer server;

    private ServerSupport() {
    }

    public static synchronized StandInServer get() {
        if (server == null) {
            server = StandInServer.start(Paths.get("stubs/server/data.json"), 0);
            System.setProperty("go_chess.server", server.url());
            System.setProperty("xzyad.server", server.url());
        }
        return server;
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
