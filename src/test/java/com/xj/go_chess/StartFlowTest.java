/*
 * Exercises the start-up path against the test server: the splash screen with its consent dialog
 * and its delayed move on, the open screen's device report and login restore, and the main
 * screen's tabs. setUp clears the static app state before each test. Tests then drive activities
 * through Robolectric's paused main looper, advancing its clock for timed steps and using
 * ServerSupport.await for background requests. assertStarted pops the next intent each activity
 * started, so successive calls check launches in order. post talks to the server directly to
 * prepare accounts.
 */
package com.xj.go_chess;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorreria.adsdk.XzyAdManager;
import com.xj.go_chess.activity.MainActivity;
import com.xj.go_chess.activity.OpenActivity;
import com.xj.go_chess.activity.OtherActivity;
import com.xj.go_chess.activity.SplashActivity;
import com.xj.go_chess.activity.fragment.MainFragment1;
import com.xj.go_chess.activity.fragment.MainFragment2;
import com.xj.go_chess.activity.fragment.MainFragment3;
import com.xj.go_chess.activity.fragment.MainFragment4;
import com.xj.go_chess.activity.fragment.MainFragment5;
import com.xj.go_chess.tools.AppSharedUtil;
import com.xj.go_chess.tools.DeviceIdUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Starting the server and setting its system properties has to come before any activity is
        // built.
        ServerSupport.get();
        // Static fields survive from one test to the next in the same JVM. Each test therefore
        // begins with no ad manager, an empty token, device code and user name, and the
        // advertising switch at "0".
        XzyAdManager.instance = null;
        MyApplication.setToken("");
        MyApplication.deviceUniqueCode = "";
        MyApplication.setUserName("");
        MyApplication.setAdvertisingSwitch("0");
    }

    @Test
    public void firstStartConsentLinksAndAgreeLeadToMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("V.1.4.0", ((TextView) splash.findViewById(R.id.edition)).getText().toString());
        Dialog privacy = ShadowDialog.getLatestDialog();
        TextView content = privacy.findViewById(R.id.tv_content);
        // The test relies on the first span being the user agreement link and the second the
        // privacy link, as the title checks below confirm.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        // assertStarted removes the intent it checks, so the second link's check sees only the
        // launch that link caused.
        assertEquals("用户协议", assertStarted(splash, OtherActivity.class).getStringExtra("title"));
        links[1].onClick(content);
        assertEquals("隐私条款", assertStarted(splash, OtherActivity.class).getStringExtra("title"));

        privacy.findViewById(R.id.tv_agree).performClick();
        assertFalse(privacy.isShowing());
        assertTrue(AppSharedUtil.contains(app, "firstOpen"));
        assertTrue(XzyAdManager.getInstance().isViewLink());
        // The main looper is paused, so the clock must be moved two seconds for delayed posts to
        // run; the await then covers the network work that follows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        ServerSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertFalse(XzyAdManager.getInstance().getScreenRecordingResult());
        // On this path the ad SDK was asked only for the cold-start slot.
        assertEquals(List.of("clod_start"), AdSdkTest.slotsAsked(splash));
        assertStarted(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void disagreeAsksAgainAndAgreeThereGoesOn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.tv_cancel).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("不同意将无法使用我们的产品和服务，并会退出APP！", shadowOf(again).getMessage().toString());
        assertFalse(AppSharedUtil.contains(app, "firstOpen"));

        // Accepting in the follow-up dialog has the same effect as agreeing in the first one: the
        // consent flag is stored and the splash moves on.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(AppSharedUtil.contains(app, "firstOpen"));
        assertFalse(privacy.isShowing());
        ServerSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertStarted(splash, MainActivity.class);
    }

    @Test
    public void laterStartWaitsTwoSecondsThenMain() {
        AppSharedUtil.put(app, "firstOpen", "1");
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // The clock is moved to 10 ms before two seconds after start. For example, if setup took 5
        // ms of simulated time, it idles for 1985 ms, and neither the device code nor a new
        // activity exists yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start + 1990 - SystemClock.uptimeMillis()));
        assertEquals("", MyApplication.getDeviceUniqueCode());
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // These last 10 ms reach the two-second mark, which lets the splash start its next step.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        ServerSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertStarted(splash, MainActivity.class);
    }

    @Test
    public void openScreenReportsRestoresLoginReadsSwitchThenMain() throws Exception {
        // Registering and logging in through HTTP gives a token the server accepts, so the open
        // screen can restore a real login.
        post("/app/sso/registered", "phonenumber=13900000021&password=pw21&repassword=pw21");
        String token = new JSONObject(post("/app/sso/login", "phonenumber=13900000021&password=pw21"))
                .getJSONObject("data").getString("app_sso_token");
        AppSharedUtil.put(app, "firstOpen", "1");
        AppSharedUtil.put(app, "token", token);
        Activity open = startOpen();
        // The server log holds one line per open report, keyed by the device code the app just
        // set.
        assertTrue(ServerSupport.get().log().contains("open report " + MyApplication.getDeviceUniqueCode()));
        assertEquals("棋友0021", MyApplication.getUserName());
        assertEquals("1", MyApplication.getAdvertisingSwitch());
        assertEquals(List.of("clod_start"), AdSdkTest.slotsAsked(open));
    }

    @Test
    public void openScreenWithoutConsentSkipsReportAndStaleTokenGivesNoLogin() {
        // The device id is read before the first start so the same value can be looked for in both
        // reports.
        String device = DeviceIdUtil.getRandomUUID(app);
        startOpen();
        // Without the firstOpen flag no report is sent, and the advertising switch keeps the "0"
        // set in setUp.
        assertFalse(ServerSupport.get().log().contains("open report " + device));
        assertEquals("0", MyApplication.getAdvertisingSwitch());

        AppSharedUtil.put(app, "firstOpen", "1");
        AppSharedUtil.put(app, "token", "stale");
        startOpen();
        assertTrue(ServerSupport.get().log().contains("open report " + device));
        // A token the server rejects is kept as it is, but no user name is filled in.
        assertEquals("stale", MyApplication.getToken());
        assertEquals("", MyApplication.getUserName());
    }

    @Test
    public void mainTabsShowTheirFragmentAndIcon() {
        // Starting the ad SDK first makes the main screen show the game tab (pager4); the test
        // below shows it stays GONE otherwise.
        AdSdkTest.startSdk();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager4).getVisibility());
        assertTrue(AdSdkTest.slotsAsked(main).contains("timer"));
        // The order ends on pager1, so each click lands on a different tab than the one before it.
        int[] tabs = {R.id.pager2, R.id.pager3, R.id.pager4, R.id.pager5, R.id.pager1};
        int[] selected = {R.mipmap.main_bot_2_sel, R.mipmap.main_bot_3_sel, R.mipmap.main_bot_4_sel,
                R.mipmap.main_bot_5_sel, R.mipmap.main_bot_1_sel};
        Class<?>[] shown = {MainFragment2.class, MainFragment3.class, MainFragment4.class,
                MainFragment5.class, MainFragment1.class};
        for (int i = 0; i < tabs.length; i++) {
            RadioButton tab = main.findViewById(tabs[i]);
            tab.performClick();
            shadowOf(getMainLooper()).idle();
            // Comparing constant states is needed because each getDrawable call returns a new
            // Drawable object. Two drawables loaded from the same resource share a constant state.
            assertEquals(app.getDrawable(selected[i]).getConstantState(),
                    tab.getCompoundDrawables()[1].getConstantState());
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Exactly the fragment of the clicked tab is visible, and every other fragment is
                // hidden.
                assertEquals(f.getClass() != shown[i], f.isHidden());
            }
        }
        // After all five tabs have been visited there are still five fragments, so switching shows
        // and hides fragments instead of adding new ones.
        assertEquals(5, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void mainWithoutAdSdkKeepsGameTabHidden() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.pager4).getVisibility());
        assertEquals(List.of(), AdSdkTest.slotsAsked(main));
    }

    private Activity startOpen() {
        // waits until the open screen starts another activity, then requires that it is
        // MainActivity.
        Activity open = Robolectric.buildActivity(OpenActivity.class, new Intent(app, OpenActivity.class)).setup().get();
        ServerSupport.await(() -> shadowOf(open).peekNextStartedActivity() != null);
        assertStarted(open, MainActivity.class);
        return open;
    }

    private static Intent assertStarted(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent from the queue. When nothing was started it
        // returns null, and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerSupport.get().url() + path).openConnection();
        // setDoOutput makes HttpURLConnection send the form as a POST body. A response with an
        // error status makes getInputStream throw.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
