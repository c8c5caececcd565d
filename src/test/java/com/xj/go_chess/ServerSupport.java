package com.xj.go_chess;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.standin.server.StandInServer;

import org.robolectric.RuntimeEnvironment;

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
        createProviders();
        if (server == null) {
            server = StandInServer.start(Paths.get("stubs/server/data.json"), 0);
            System.setProperty("go_chess.server", server.url());
            System.setProperty("xzyad.server", server.url());
        }
        return server;
    }

    /**
     * Does what Android does before the app runs and Robolectric leaves until first use: creates
     * the content providers of the manifest (Picasso takes its context from its provider).
     */
    private static void createProviders() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo info : context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                context.getContentResolver().acquireContentProviderClient(info.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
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
