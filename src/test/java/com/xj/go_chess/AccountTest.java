/*
 * Drives the login, registration, password-reset and settings screens through Robolectric against
 * the server that ServerSupport provides, and checks toasts, dialogs, the stored token and the
 * server's state. Accounts that a test needs beforehand are created directly with Api, so each
 * test runs only the screen under test. The helpers follow one pattern: act on a view, then block
 * with ServerSupport.await until the asynchronous answer appears, usually as a new toast. Each
 * test uses its own phone number, so accounts made by one test do not collide with another's.
 */
package com.xj.go_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorreria.adsdk.XzyAdManager;
import com.xj.go_chess.activity.LoginActivity;
import com.xj.go_chess.activity.LogonActivity;
import com.xj.go_chess.activity.OtherActivity;
import com.xj.go_chess.tools.AppSharedUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The application context, used to build intents and to read and write AppSharedUtil
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // ServerSupport is touched before anything else so that its server is available before
        // screens or Api calls use it.
        ServerSupport.get();
        // Clearing the ad manager singleton and the name, phone and token kept in MyApplication
        // makes each test start logged out, whatever an earlier test left in these statics.
        XzyAdManager.instance = null;
        MyApplication.setToken("");
        MyApplication.setUserName("");
        MyApplication.setPhonenumber("");
    }

    private static String toastAfter(View tapped) {
        // The count is taken before the click, so the wait ends only on a toast shown after this
        // click, even if an earlier toast had the same text.
        int shown = ShadowToast.shownToastCount();
        tapped.performClick();
        ServerSupport.await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and
        // their listeners are attached before the test touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static LogonActivity registerForm(Intent intent, String phone, String password, String again) {
        LogonActivity logon = start(LogonActivity.class, intent);
        type(logon, R.id.phone, phone);
        type(logon, R.id.password, password);
        type(logon, R.id.password2, again);
        // performClick toggles the agreement box, so the form is ticked by this single click;
        // clicking it again would untick it.
        logon.findViewById(R.id.agr_checkBox).performClick();
        return logon;
    }

    /**
     * The "key" extra selects the form's mode; these tests open it with "zc" to register and "mm"
     * to reset a password.
     */
    private Intent logon(String key) {
        return new Intent(app, LogonActivity.class).putExtra("key", key);
    }

    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog shows a different message, so each confirm also
        // checks which dialog is on screen.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button's handler posted, so the next dialog or
        // request is under way when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private OtherActivity settingsOf(String phone) {
        // A token from a freshly registered account is stored where the app keeps it, together
        // with the phone number, so the settings page opens as a logged-in user.
        AppSharedUtil.put(app, "token", Api.account(phone, "pw"));
        MyApplication.setPhonenumber(phone);
        return start(OtherActivity.class, new Intent(app, OtherActivity.class).putExtra("title", "系统设置"));
    }

    @Test
    public void registerFromLoginThenLogIn() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // Tapping the register link only records the started intent; the registration form is not
        // run here, which is why the account is made through Api below.
        login.findViewById(R.id.zc).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(LogonActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("zc", register.getStringExtra("key"));
        Api.account("13900000901", "pw901");

        type(login, R.id.login_phone, "13900000901");
        type(login, R.id.login_password, "pw901");
        login.findViewById(R.id.agr_checkBox).performClick();
        login.findViewById(R.id.login_button).performClick();
        // Login completes asynchronously, and the activity finishing marks success.
        ServerSupport.await(login::isFinishing);
        // The default user name comes from the phone number: 13900000901 gives "棋友" followed by
        // its last four digits, 0901.
        assertEquals("棋友0901", MyApplication.getUserName());
        String token = AppSharedUtil.get(app, "token", "").toString();
        // The stored token must be accepted by the server, which Api.call reports as "ok".
        assertEquals("ok", Api.call("/app/member/getMemberInfo", "app_sso_token", token));
    }

    @Test
    public void loginRefusesMissingFieldsAndWrongPassword() {
        Api.account("13900000902", "right");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        View button = login.findViewById(R.id.login_button);
        // Each tap fills in one more field, so the toasts show the order of checks: phone, then
        // password, then the agreement box, and only then the server's wrong-password answer.
        assertEquals("请正确填写手机号", toastAfter(button));
        type(login, R.id.login_phone, "13900000902");
        assertEquals("请填写密码", toastAfter(button));
        type(login, R.id.login_password, "wrong");
        assertEquals("请勾选 同意用户协议和隐私条约", toastAfter(button));
        login.findViewById(R.id.agr_checkBox).performClick();
        assertEquals("登录失败 :密码错误", toastAfter(button));
        // A refused login must leave no token behind and keep the screen open.
        assertFalse(AppSharedUtil.contains(app, "token"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginPasswordToggleAndAgreementLinks() {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        EditText password = login.findViewById(R.id.login_password);
        // Each tap on the eye toggles the password between plain text and masked.
        login.findViewById(R.id.see).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.see).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        login.findViewById(R.id.yhxy).performClick();
        assertEquals("OtherActivity:用户协议", MeTabTest.opened(login));
        login.findViewById(R.id.ysty).performClick();
        assertEquals("OtherActivity:隐私条款", MeTabTest.opened(login));
    }

    @Test
    public void registerShowsDonePanel() {
        LogonActivity logon = registerForm(logon("zc"), "13900001001", "pw", "pw");
        assertEquals("注册成功", toastAfter(logon.findViewById(R.id.button)));
        // Success reveals the completion panel instead of closing the form; only its button
        // finishes the activity.
        assertEquals(View.VISIBLE, logon.findViewById(R.id.complete_layout).getVisibility());
        // A 32-character result is a login token, which proves the account now exists with this
        // password; a failure would return the server's short message instead.
        assertEquals(32, Api.login("13900001001", "pw").length());
        logon.findViewById(R.id.complete).performClick();
        assertTrue(logon.isFinishing());
    }

    @Test
    public void registerRefusesUnequalPasswordsAndTakenPhone() {
        LogonActivity logon = registerForm(logon("zc"), "13900001002", "pw", "other");
        // The mismatch is caught before any request is sent; registering the number through Api
        // then makes the next, matching attempt fail as a taken phone.
        assertEquals("再次输入密码不正确", toastAfter(logon.findViewById(R.id.button)));
        Api.account("13900001002", "first");
        type(logon, R.id.password2, "pw");
        assertEquals("注册失败:  手机号已注册", toastAfter(logon.findViewById(R.id.button)));
    }

    @Test
    public void resetPasswordWithSmsCode() {
        Api.account("13900001101", "old");
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        login.findViewById(R.id.wjmm).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals("mm", intent.getStringExtra("key"));
        LogonActivity logon = start(LogonActivity.class, intent);
        type(logon, R.id.phone, "13900001101");
        TextView codeBut = logon.findViewById(R.id.codeBut);
        assertEquals("发送成功", toastAfter(codeBut));
        // Once a code is sent, the button is disabled and counts down once per second: 60 right
        // away, 59 after one second of looper time.
        assertFalse(codeBut.isEnabled());
        assertEquals("60", codeBut.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59", codeBut.getText().toString());

        // The sent code is read back from the server's log, where each SMS is recorded with its
        // phone number and code.
        Matcher sms = Pattern.compile("sms 13900001101 code (\\d+)")
                .matcher(String.join("\n", ServerSupport.get().log()));
        assertTrue(sms.find());
        type(logon, R.id.password, "new");
        type(logon, R.id.code, sms.group(1));
        assertEquals("修改成功", toastAfter(logon.findViewById(R.id.button)));
        // Logging in with the new password proves the reset reached the server.
        assertEquals(32, Api.login("13900001101", "new").length());
    }

    @Test
    public void resetRefusesWrongCode() {
        Api.account("13900001102", "old");
        LogonActivity logon = start(LogonActivity.class, logon("mm"));
        type(logon, R.id.phone, "13900001102");
        type(logon, R.id.password, "new");
        // A code that was never requested must be refused by the server.
        type(logon, R.id.code, "000000");
        assertEquals("修改失败验证码错误", toastAfter(logon.findViewById(R.id.button)));
    }

    @Test
    public void settingsShowVersionAndLogOut() {
        OtherActivity settings = settingsOf("13900001201");
        String token = AppSharedUtil.get(app, "token", "").toString();
        assertEquals("1.4.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        settings.findViewById(R.id.logout).performClick();
        confirm("确定退出登录?");
        // Logout finishes the screen only after the server answers; afterwards the token is gone
        // locally and the old token is rejected by the server.
        ServerSupport.await(settings::isFinishing);
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
        assertFalse(AppSharedUtil.contains(app, "token"));
        assertEquals("登录已失效", Api.call("/app/member/getMemberInfo", "app_sso_token", token));
    }

    @Test
    public void settingsHideAccountButtonsWhenLoggedOut() {
        // Opened with no stored token, the settings page hides both the logout and the
        // account-cancellation buttons.
        OtherActivity settings = start(OtherActivity.class, new Intent(app, OtherActivity.class).putExtra("title", "系统设置"));
        assertEquals(View.GONE, settings.findViewById(R.id.logout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.cancellation).getVisibility());
    }

    @Test
    public void settingsCancellationAsksTwiceThenDeletesAccount() {
        OtherActivity settings = settingsOf("13900001202");
        settings.findViewById(R.id.cancellation).performClick();
        confirm("是否注销账号");
        // The count is taken between the two dialogs because the success toast appears only after
        // the second confirmation's request returns.
        int shown = ShadowToast.shownToastCount();
        confirm("一旦注销无法还原,是否确定继续注销?");
        ServerSupport.await(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("注销账号成功", ShadowToast.getTextOfLatestToast());
        assertFalse(AppSharedUtil.contains(app, "token"));
        // Logging in afterwards reports the account as missing, so the deletion happened on the
        // server.
        assertEquals("账号不存在", Api.login("13900001202", "pw"));
    }
}
