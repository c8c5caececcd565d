/*
 * Robolectric tests of the "me" tab, run after `setUp` has reset the app to logged out (empty
 * token and user name), the pay switch to "0" and the ad manager's instance to null. `meTab`
 * builds `MainActivity`, clicks `pager5`, waits for the tab's name view and returns the root so
 * every tab view can be found. `opened` reduces the next started intent to a short label and
 * consumes it, so successive calls check successive starts. The logout test gets a real token from
 * the server, stores it and checks that the server rejects it afterwards.
 */
package com.xj.go_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorreria.adsdk.XzyAdManager;
import com.xj.go_chess.activity.LoginActivity;
import com.xj.go_chess.activity.MainActivity;
import com.xj.go_chess.activity.OtherActivity;
import com.xj.go_chess.tools.AppSharedUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    /**
     * Application context, used for shared preferences and the cache directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by `meTab`; `opened(main)` reads the intents this activity started.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        ServerSupport.get();
        XzyAdManager.instance = null;
        MyApplication.setToken("");
        MyApplication.setUserName("");
        // "0" hides the member section; the member test raises it to "1" before the tab is built.
        MyApplication.setPaySwitch("0");
    }

    private View meTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.pager5).performClick();
        // The tab's views exist only after the click has been processed, so the test waits for the
        // name view.
        ServerSupport.await(() -> main.findViewById(R.id.f5_name) != null);
        return main.findViewById(R.id.f5_name).getRootView();
    }

    /** "ActivityName" or "ActivityName:title" of the screen the activity started last. */
    static String opened(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        String title = next.getStringExtra("title");
        // The greedy regex drops everything up to the last dot, so ".activity.OtherActivity" with
        // title "历史记录" gives "OtherActivity:历史记录", and with no title just "OtherActivity".
        return next.getComponent().getShortClassName().replaceAll(".*\\.", "") + (title == null ? "" : ":" + title);
    }

    @Test
    public void loggedOutNameAndAvatarOpenLogin() {
        View tab = meTab();
        TextView name = tab.findViewById(R.id.f5_name);
        assertEquals("立即登录/注册", name.getText().toString());
        // Hidden because `setUp` set the pay switch to "0".
        assertEquals(View.GONE, tab.findViewById(R.id.f5_vip_layout).getVisibility());
        name.performClick();
        assertEquals("LoginActivity", opened(main));
        tab.findViewById(R.id.f5_head).performClick();
        assertEquals("LoginActivity", opened(main));
    }

    @Test
    public void loggedInNameAsksThenLogsOutOnServer() {
        // `Api.account` gives the server token for this phone and password, which is stored under
        // the "token" key the app reads.
        String token = Api.account("13900000801", "pw801");
        AppSharedUtil.put(app, "token", token);
        MyApplication.setUserName("棋友0801");
        TextView name = meTab().findViewById(R.id.f5_name);
        // Logged in, the name shows "账号:" plus the user name.
        assertEquals("账号:棋友0801", name.getText().toString());

        name.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出登录?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast appears only after the server call returns.
        ServerSupport.await(() -> "退出登录成功".equals(ShadowToast.getTextOfLatestToast()));
        // Logout removes the local token, and the server also rejects the old token afterwards.
        assertFalse(AppSharedUtil.contains(app, "token"));
        assertEquals("登录已失效", Api.call("/app/member/getMemberInfo", "app_sso_token", token));
    }

    @Test
    public void memberButtonShortcutsAndRowsOfLoggedOutUser() throws Exception {
        // Must be set before `meTab` builds the tab for the member section to show.
        MyApplication.setPaySwitch("1");
        View tab = meTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.f5_vip_layout).getVisibility());
        tab.findViewById(R.id.f5_vip_but).performClick();
        // Logged out, the member button toasts and opens login instead.
        assertEquals("请先去登录!", ShadowToast.getTextOfLatestToast());
        assertEquals("LoginActivity", opened(main));

        tab.findViewById(R.id.f5_ls).performClick();
        assertEquals("OtherActivity:历史记录", opened(main));
        tab.findViewById(R.id.f5_sc).performClick();
        assertEquals("OtherActivity:我的收藏", opened(main));

        RecyclerView rows = tab.findViewById(R.id.f5_recy);
        // An unspecified height lets the list grow to its full content, and a 480-pixel-wide
        // layout then gives every row a holder to click.
        rows.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        rows.layout(0, 0, 480, rows.getMeasuredHeight());
        StringBuilder opened = new StringBuilder();
        // Each click queues one start, and `opened` consumes it, so the labels stay in row order.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.findViewHolderForAdapterPosition(i).itemView.performClick();
            opened.append(opened(main)).append(' ');
        }
        assertEquals("OtherActivity:隐私条款 OtherActivity:用户协议 OtherActivity:帮助反馈 "
                + "OtherActivity:联系客服 OtherActivity:系统设置 ", opened.toString());

        // A file placed in the cache directory shows whether the clear-cache shortcut really
        // deletes files.
        File cached = new File(app.getCacheDir(), "cached.tmp");
        assertTrue(cached.createNewFile());
        tab.findViewById(R.id.f5_hc).performClick();
        assertFalse(cached.exists());
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
    }
}
