/*
 * Exercises XzyAdUtils from initialisation through showing ads, reporting a payment and asking for
 * the hot-start ad when the app returns from background. Initialisation fetches its configuration
 * from the server named by the xzyad.server system property; tests point that property at an
 * unreachable or ads-off server and restore it afterwards. Results arrive asynchronously, so
 * callbacks land in a Result whose outcome the test waits for with ServerSupport.await. setUp
 * resets the SDK singletons and XzyAdUtils' static counters so that every test begins as a fresh
 * launch.
 */
package com.xj.go_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorreria.adsdk.XzyAdManager;
import com.lorreria.sdk.adobf.AdEvent;
import com.standin.server.StandInServer;
import com.umeng.commonsdk.UMConfigure;
import com.xj.go_chess.tools.XzyAdUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /**
     * Slot flags the server's ad configuration is expected to define; the startup test checks that
     * exactly these keys are loaded.
     */
    private static final List<String> SLOTS = List.of("clod_start", "hot_start", "timer", "first", "home",
            "other", "banner", "loop_banner", "click");

    @Before
    public void setUp() throws Exception {
        ServerSupport.get();
        XzyAdManager.instance = null;
        UMConfigure.isInit = false;
        // These statics outlive a single test, so reflection puts them back to a fresh launch: no
        // activities started, and the first launch still ahead.
        Field started = XzyAdUtils.class.getDeclaredField("activityStartCount");
        started.setAccessible(true);
        started.setInt(null, 0);
        Field firstLaunch = XzyAdUtils.class.getDeclaredField("isFirstLaunch");
        firstLaunch.setAccessible(true);
        firstLaunch.setBoolean(null, true);
    }

    @Test
    public void startLoadsConfigAndStartsUmengAndAdNetwork() {
        Result result = new Result();
        XzyAdUtils.INSTANCE.init(result);
        // Nothing is reported during the call itself; the result comes after the configuration
        // request and must be delivered on the main looper.
        assertNull(result.outcome);
        ServerSupport.await(() -> result.outcome != null);
        assertEquals("success", result.outcome);
        assertTrue(result.onMain);
        assertEquals(Set.copyOf(SLOTS), XzyAdManager.getInstance().slotsByFlag.keySet());
        assertTrue(UMConfigure.isInit);
        assertTrue(TTAdSdk.isInitSuccess());
        assertTrue(XzyAdUtils.INSTANCE.isReady());
        assertTrue(XzyAdUtils.INSTANCE.isOpenAd());
    }

    @Test
    public void eachSlotReportsBackAndAnUnknownSlotFailsAtOnce() {
        startSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String slot : SLOTS) {
            Result result = new Result();
            XzyAdUtils.INSTANCE.showAdWithCallback(activity, slot, slot, result);
            // Every known slot answers later, not during the call, and here each one ends with
            // failure code -2.
            assertNull(result.outcome);
            ServerSupport.await(() -> result.outcome != null);
            assertEquals("fail -2", result.outcome);
        }
        Result unknown = new Result();
        // An unknown flag fails with the same code, but synchronously, before any request.
        XzyAdUtils.INSTANCE.showAdWithCallback(activity, "me", "me", unknown);
        assertEquals("fail -2", unknown.outcome);
    }

    @Test
    public void startFailsWithoutNetworkOrConfigAndAdsWaitForStart() {
        Result early = new Result();
        // Asking for an ad before init fails at once with code 6; the activity is only built, not
        // set up.
        XzyAdUtils.INSTANCE.showAdWithCallback(Robolectric.buildActivity(Activity.class).get(), "timer", "t", early);
        assertEquals("fail 6", early.outcome);

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, init fails with 1001 and shows a connection toast; the saved
        // network info is put back for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("fail 1001", start().outcome);
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // Clearing the singleton makes the next init start over instead of reusing the previous
        // attempt's manager.
        XzyAdManager.instance = null;
        String server = System.getProperty("xzyad.server");
        // Port 9 on the loopback address stands for a server that cannot be reached, giving -1 and
        // leaving the SDK not ready; the finally block restores the property so later tests reach
        // the usual server.
        System.setProperty("xzyad.server", "http://127.0.0.1:9");
        try {
            assertEquals("fail -1", start().outcome);
            assertFalse(XzyAdUtils.INSTANCE.isReady());
        } finally {
            System.setProperty("xzyad.server", server);
        }
    }

    @Test
    public void serverSwitchOffTurnsAdsOff() throws Exception {
        // The server's data file is copied with adSwitch set to "0" and an absolute filesDir, so
        // the file location no longer depends on the working directory, and a second server is
        // started on the copy.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data.json"))).getAsJsonObject();
        data.getAsJsonObject("adConfig").addProperty("adSwitch", "0");
        data.addProperty("filesDir", Paths.get("stubs/server/files").toAbsolutePath().toString());
        Path file = Files.createTempFile("ads-off", ".json");
        Files.writeString(file, data.toString());
        StandInServer off = StandInServer.start(file, 0);
        String server = System.getProperty("xzyad.server");
        System.setProperty("xzyad.server", off.url());
        try {
            startSdk();
            // Init still succeeds, but ads are then reported as switched off.
            assertFalse(XzyAdUtils.INSTANCE.isOpenAd());
        } finally {
            System.setProperty("xzyad.server", server);
            off.stop();
        }
    }

    @Test
    public void paymentIsReportedWithItsOrderId() {
        startSdk();
        XzyAdManager.getInstance().payment("order-18");
        // The payment report reaches the server asynchronously; the wait ends once its log holds a
        // line with type 2 and the order id.
        ServerSupport.await(() -> ServerSupport.get().log().contains("ad report type 2 orderId order-18"));
    }

    @Test
    public void comingBackFromBackgroundAsksHotStartAd() {
        startSdk();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of(), slotsAsked(first.get()));
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of(), slotsAsked(second.get()));

        // Stopping both activities leaves none started, which counts as going to background;
        // restarting one then asks for the hot_start slot, while merely creating the first two
        // asked for nothing.
        second.pause().stop();
        first.pause().stop();
        first.restart();
        assertEquals(List.of("hot_start"), slotsAsked(first.get()));
    }

    static List<String> slotsAsked(Activity activity) {
        List<String> flags = new ArrayList<>();
        // Events are cached per activity under its simple class name, "@", and its identity hash
        // code; an activity with no entry yields an empty list.
        Object events = XzyAdManager.getInstance().activityEventCache
                .get(activity.getClass().getSimpleName() + "@" + System.identityHashCode(activity));
        if (events != null) {
            for (Object event : (List<?>) events) {
                flags.add(((AdEvent) event).flag);
            }
        }
        return flags;
    }

    static void startSdk() {
        // Also called by GameTest so the SDK is up before a screen that may ask for ads.
        assertEquals("success", start().outcome);
    }

    private static Result start() {
        Result result = new Result();
        XzyAdUtils.INSTANCE.init(result);
        ServerSupport.await(() -> result.outcome != null);
        return result;
    }

    /**
     * One object serves as both init and ad callback and collapses each call into a short outcome
     * string such as "fail -2" or "success".
     */
    private static class Result implements XzyAdUtils.InitCallback, XzyAdUtils.AdCallback {
        volatile String outcome;
        volatile boolean onMain;

        @Override
        public void onSuccess() {
            done("success");
        }

        @Override
        public void onFail(int code, String msg) {
            done("fail " + code);
        }

        @Override
        public void onTimeout() {
            done("timeout");
        }

        private void done(String outcome) {
            // onMain is written before the volatile outcome, so a thread that sees the outcome
            // also sees whether it was delivered on the main looper.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            this.outcome = outcome;
        }
    }
}
