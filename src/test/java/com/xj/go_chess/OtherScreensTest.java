/*
 * Robolectric tests of `OtherActivity`, which chooses its screen from the "title" extra that
 * `open` passes: agreement pages in a `WebView`, the customer-service QR picture and the feedback
 * form. The feedback tests check their request against the shared server's log, and the empty-form
 * test counts exact "POST /app/feedback/add" lines before and after, since earlier tests may
 * already have sent some.
 */
package com.xj.go_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorreria.adsdk.XzyAdManager;
import com.xj.go_chess.activity.OtherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ServerSupport.get();
        XzyAdManager.instance = null;
    }

    private OtherActivity open(String title) {
        return Robolectric.buildActivity(OtherActivity.class,
                new Intent(app, OtherActivity.class).putExtra("title", title)).setup().get();
    }

    private static long feedbackRequests() {
        return ServerSupport.get().log().stream().filter("POST /app/feedback/add"::equals).count();
    }

    /**
     * Fills the feedback text and the email field; an empty string leaves a field blank.
     */
    private static void type(OtherActivity screen, String text, String email) {
        ((EditText) screen.findViewById(R.id.bz_edit)).setText(text);
        ((EditText) screen.findViewById(R.id.bz_email)).setText(email);
    }

    @Test
    public void agreementsLoadServerPagesInWebView() {
        String server = ServerSupport.get().url();
        // Each title paired with the server path its page must load; the query string after "?" is
        // not checked.
        String[][] pages = {{"用户协议", "/app/protocol/user?"}, {"隐私条款", "/app/protocol/privacy?"}};
        for (String[] page : pages) {
            WebView web = open(page[0]).findViewById(R.id.web);
            assertEquals(View.VISIBLE, web.getVisibility());
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(server + page[1]));
        }
    }

    @Test
    public void customerServiceShowsServerQrPicture() {
        OtherActivity service = open("联系客服");
        assertEquals(View.VISIBLE, service.findViewById(R.id.kf_layout).getVisibility());
        ImageView qr = service.findViewById(R.id.kf_img);
        // Each poll idles the looper 200 ms, so the picture load's main-thread callback can set
        // the drawable.
        ServerSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return qr.getDrawable() instanceof BitmapDrawable;
        });
        // The server's QR picture is 120 pixels wide.
        assertEquals(120, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void feedbackIsSentAndScreenCloses() {
        OtherActivity help = open("帮助反馈");
        type(help, "棋盘太小", "fan1601@example.com");
        help.findViewById(R.id.bz_but).performClick();
        ServerSupport.await(help::isFinishing);
        assertEquals("感谢您的反馈,我们会在第一时间回复您。", ShadowToast.getTextOfLatestToast());
        // The server logs each feedback as "feedback" followed by the sender's email.
        assertTrue(ServerSupport.get().log().contains("feedback fan1601@example.com"));
    }

    @Test
    public void emptyFeedbackIsRefusedWithoutRequest() {
        long before = feedbackRequests();
        OtherActivity help = open("帮助反馈");
        // Both fields are empty, so the form is refused with a toast and no request.
        help.findViewById(R.id.bz_but).performClick();
        assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());
        // With an empty text but an email filled in, the form is sent: the count rises by one and
        // the screen closes.
        type(help, "", "fan1602@example.com");
        help.findViewById(R.id.bz_but).performClick();
        ServerSupport.await(help::isFinishing);
        assertEquals(before + 1, feedbackRequests());
    }
}
