/*
 * Drives Login_RegActivity under Robolectric against a local SdkServer, covering login,
 * registration with a captcha, activation codes, quick login from a saved token, the coupon panel,
 * cancelling, remembered credentials, and the agreement and help views. Each test opens the
 * activity in a mode ("login" or "register") with a pid, types into fields and clicks views
 * through small helpers. It then checks either the latest toast or the JSON the activity stored in
 * ResultCache.cache under that pid. Toasts, results and reports that need a server round trip are
 * checked through waitFor, while local refusals are compared at once. ResultCache, UserStorage and
 * the server are shared between tests, so each test uses its own pid and account name and restores
 * the server fields it changes.
 */
package com.obratix.android.activity;

import static com.obratix.android.TestSupport.open;
import static com.obratix.android.TestSupport.server;
import static com.obratix.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obratix.android.api.SdkApiImpl;
import com.obratix.android.api.UserInfoRefreshThread;
import com.obratix.android.helper.ResultCache;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserStorage;
import com.obratix.android.utils.CommonUtils;
import com.obratix.android.utils.IdRes;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoginRegActivityTest {

    /**
     * Casting to TextView also covers EditText and Button, since both extend it.
     */
    private static String text(final Activity a, final int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(final Activity a, final int id, final String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void click(final Activity a, final int id) {
        a.findViewById(id).performClick();
    }

    private static boolean shown(final Activity a, final int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Among the six panels, only the given one may be VISIBLE. Both INVISIBLE and GONE count as
     * hidden here.
     */
    private static void onlyShown(final Activity a, final int panel) {
        for (final int id : new int[] { IdRes.login_panel, IdRes.reg_panel, IdRes.activate_panel,
                IdRes.quick_login_panel, IdRes.result_panel, IdRes.captcha_panel }) {
            assertEquals(id == panel, shown(a, id));
        }
    }

    private static void toast(final String expected) throws Exception {
        // Waits rather than compares, because this kind of toast only appears after the server has
        // answered.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static JSONObject result(final int pid) throws Exception {
        // Waits until the activity has stored an entry for pid, then parses it. An entry that is
        // not JSON makes JSONObject throw, which fails the test.
        waitFor(() -> ResultCache.cache.containsKey(pid));
        return new JSONObject(ResultCache.cache.get(pid));
    }

    /**
     * This is the hand-over the tests expect when the user backs out: result -1 with error_code
     * 6001.
     */
    private static void cancelled(final int pid) throws Exception {
        final JSONObject r = result(pid);
        assertEquals(-1, r.getInt("result"));
        assertEquals(6001, r.getInt("error_code"));
    }

    /**
     * Returns without waiting, so callers can go on to check the toast, panel or result that
     * follows the submit.
     */
    private static Login_RegActivity login(final int pid, final String user, final String password) throws Exception {
        final Login_RegActivity a = open("login", pid).get();
        type(a, IdRes.login_username, user);
        type(a, IdRes.login_password, password);
        click(a, IdRes.login_button);
        return a;
    }

    private static long refreshThreads() {
        // Counts live UserInfoRefreshThread instances among all threads in the JVM. The
        // quick-login test compares the count before and after to show a refresh thread was
        // started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof UserInfoRefreshThread).count();
    }

    @Test
    public void loginRefusesBadInputThenHandsOverResultAndReports() throws Exception {
        final SdkServer s = server();
        final SdkServer.Account acc = s.addAccount("login_job1", "secret11");
        // With couponPending false a good login hands over its result at once. The coupon test
        // keeps the default and gets the result panel instead.
        acc.couponPending = false;
        // The refusals come in order: empty username, empty password, a five-character password
        // rejected by format, and "secret12", which passes the format check but is refused by the
        // server. None of them stores a result.
        final Login_RegActivity a = login(101, "", "");
        toast("请输入用户名");
        type(a, IdRes.login_username, "login_job1");
        click(a, IdRes.login_button);
        toast("请输入密码");
        type(a, IdRes.login_password, "12345");
        click(a, IdRes.login_button);
        toast("密码格式不正确，请输入正确的密码");
        type(a, IdRes.login_password, "secret12");
        click(a, IdRes.login_button);
        toast("用户名或密码错误");
        assertFalse(ResultCache.cache.containsKey(101));

        type(a, IdRes.login_password, "secret11");
        click(a, IdRes.login_button);
        final JSONObject r = result(101);
        final String uid = String.valueOf(acc.uid);
        assertEquals("1", r.getString("result"));
        assertEquals(uid, r.getString("uid"));
        assertEquals("login_job1", r.getString("username"));
        assertEquals("login_job1", r.getString("nickname"));
        assertEquals(String.valueOf(s.tokenSeconds), r.getString("expire_times"));
        assertTrue(r.has("refresh_token"));
        // The handed-over access_token must be one the server accepts for the same uid;
        // authByToken throws if the server refuses it.
        assertEquals(uid, new SdkApiImpl().authByToken(a, r.getString("access_token")).mMid);
        assertTrue(a.isFinishing());
        // The report arrives from another thread, so the list is copied before streaming so that
        // it is not iterated while it is being appended to.
        waitFor(() -> new ArrayList<>(s.reports).stream()
                .anyMatch(m -> "login".equals(m.get("actionname")) && uid.equals(m.get("uid"))));
    }

    @Test
    public void registerChecksInputAndCaptchaThenLogsIn() throws Exception {
        final SdkServer s = server();
        final Login_RegActivity a = open("register", 102).get();
        // Each row is username, password and expected toast. These are refused before any request
        // is sent, so the toast is compared without waiting.
        final String[][] refused = {
            { "", "secret22", "请输入用户名" },
            { "ab", "secret22", "用户名格式不正确，请输入正确的用户名" },
            { "12345678901", "secret22", "请不要使用9-11位纯数字用户名" },
            { "reg_job2", "", "请输入密码" },
            { "reg_job2", "pass word", "密码格式不正确，请输入正确的密码" } };
        for (final String[] r : refused) {
            type(a, IdRes.reg_username, r[0]);
            type(a, IdRes.reg_password, r[1]);
            click(a, IdRes.reg_button);
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        type(a, IdRes.reg_password, "secret22");
        ((CheckBox) a.findViewById(IdRes.agree_checkbox)).setChecked(false);
        // With the agreement box unticked, the submit is refused and the captcha panel must stay
        // closed.
        click(a, IdRes.reg_button);
        assertEquals("您没有同意我们的服务条款", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(a, IdRes.captcha_panel));

        ((CheckBox) a.findViewById(IdRes.agree_checkbox)).setChecked(true);
        click(a, IdRes.reg_button);
        assertTrue(shown(a, IdRes.captcha_panel));
        // The captcha image loads in the background. A BitmapDrawable in the view shows that it
        // has arrived.
        waitFor(() -> ((ImageView) a.findViewById(IdRes.captcha_image)).getDrawable() instanceof BitmapDrawable);
        click(a, IdRes.captcha_confirm_button);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        final String device = CommonUtils.getDeviceId(a);
        // The server keeps the current captcha per device id, so the test can read the right
        // answer from it.
        final String first = s.captchas.get(device);
        type(a, IdRes.captcha_input, "0000");
        // A wrong answer makes the server issue a new captcha and create no account.
        click(a, IdRes.captcha_confirm_button);
        toast("验证码错误");
        waitFor(() -> !first.equals(s.captchas.get(device)));
        assertFalse(s.accounts.containsKey("reg_job2"));

        // The captcha is read again because the wrong attempt replaced it.
        type(a, IdRes.captcha_input, s.captchas.get(device));
        click(a, IdRes.captcha_confirm_button);
        waitFor(() -> shown(a, IdRes.result_panel));
        onlyShown(a, IdRes.result_panel);
        click(a, IdRes.next_button);
        final JSONObject r = result(102);
        assertEquals("reg_job2", r.getString("username"));
        assertEquals(String.valueOf(s.accounts.get("reg_job2").uid), r.getString("uid"));
        // A fresh login-mode activity for the same pid is opened after registering, and its
        // start-game label is checked.
        assertEquals("开始游戏", text(open("login", 102).get(), IdRes.start_game_button));
    }

    @Test
    public void activationRefusesBadCodesAndLogsInWithAGoodOne() throws Exception {
        final SdkServer s = server();
        final SdkServer.Account acc = s.addAccount("act_job3", "secret33");
        // An unactivated account stops at the activation panel instead of handing over a result.
        acc.activated = false;
        acc.couponPending = false;
        s.activationCodes.add("A3-GOOD");
        // The finally block takes the code off the shared server even if an assertion fails.
        try {
            final Login_RegActivity a = login(103, "act_job3", "secret33");
            waitFor(() -> shown(a, IdRes.activate_panel));
            click(a, IdRes.activate_button);
            // An empty code is refused locally, so the toast is checked at once. A wrong code
            // needs the server, so toast() waits for it.
            assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
            type(a, IdRes.activation_code, "A3-BAD");
            click(a, IdRes.activate_button);
            toast("激活码错误");
            assertFalse(ResultCache.cache.containsKey(103));
            type(a, IdRes.activation_code, "A3-GOOD");
            click(a, IdRes.activate_button);
            assertEquals(String.valueOf(acc.uid), result(103).getString("uid"));
            assertTrue(acc.activated);
        } finally {
            s.activationCodes.remove("A3-GOOD");
        }
    }

    @Test
    public void quickLoginUsesAValidTokenAndRefreshesAnExpiredOne() throws Exception {
        final SdkServer s = server();
        s.addAccount("quick_job4", "secret44").couponPending = false;
        login(104, "quick_job4", "secret44");
        // The successful login saves the user, so later login-mode opens start on the quick-login
        // panel.
        final String firstToken = result(104).getString("access_token");
        final long keep = s.tokenSeconds;
        // Tokens issued from here on live only one second. The first token was issued with the
        // normal lifetime.
        s.tokenSeconds = 1;
        try {
            final long threads = refreshThreads();
            Login_RegActivity a = open("login", 104).get();
            assertTrue(shown(a, IdRes.quick_login_panel));
            click(a, IdRes.start_game_button);
            assertEquals("quick_job4", result(104).getString("username"));
            // Quick login must start a background refresh thread.
            assertTrue(refreshThreads() > threads);
            // authByToken throws if the server refuses the token, so this shows the earlier token
            // was not revoked.
            new SdkApiImpl().authByToken(a, firstToken); // not refreshed away

            // Sleeps past the one-second lifetime, so tokens issued under it have expired before
            // the second quick login, which must still succeed.
            Thread.sleep(1100);
            a = open("login", 104).get();
            click(a, IdRes.start_game_button);
            assertEquals("quick_job4", result(104).getString("username"));
        } finally {
            // The token lifetime is restored even when an assertion fails, because the server is
            // shared.
            s.tokenSeconds = keep;
        }
        // a refused saved token leads to the prefilled login panel
        final UserParcelable saved = new UserParcelable();
        saved.username = "quick_job4";
        saved.original_password = "secret44";
        saved.remember_passwrod = "true";
        // The server never issued this token, so quick login is refused. The remembered password
        // lets the login panel come up prefilled.
        saved.access_token = "never-issued";
        saved.last_login_time = System.currentTimeMillis();
        new UserStorage(RuntimeEnvironment.getApplication()).saveUserParcelable(saved);
        final Login_RegActivity b = open("login", 104).get();
        click(b, IdRes.start_game_button);
        toast("登录已失效");
        // After the refusal only the login panel shows, filled from the saved username and
        // password, and it can log in directly.
        onlyShown(b, IdRes.login_panel);
        assertEquals("quick_job4", text(b, IdRes.login_username));
        assertEquals("secret44", text(b, IdRes.login_password));
        click(b, IdRes.login_button);
        assertEquals("1", result(104).getString("result"));
    }

    @Test
    public void couponPanelShowsTheCouponAndNextHandsOverTheResult() throws Exception {
        // couponPending is left at its default, so after login the result panel shows the server's
        // coupon.
        final SdkServer.Account acc = server().addAccount("coupon_job5", "secret55");
        final Login_RegActivity a = login(105, "coupon_job5", "secret55");
        waitFor(() -> shown(a, IdRes.result_panel));
        assertEquals("新手礼包", text(a, IdRes.coupon_title));
        assertEquals("10元", text(a, IdRes.coupon_amount));
        // The result is held back until next is pressed.
        assertFalse(ResultCache.cache.containsKey(105));
        click(a, IdRes.next_button);
        assertEquals(String.valueOf(acc.uid), result(105).getString("uid"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelHandsOverMinusOneAndBackStepsToThePreviousPanel() throws Exception {
        Login_RegActivity a = open("login", 106).get();
        click(a, IdRes.reg_link_button);
        assertTrue(shown(a, IdRes.reg_panel));
        // Closing the register panel steps back to the login panel without handing anything over.
        // Only back on the login panel cancels.
        click(a, IdRes.close_button);
        assertTrue(shown(a, IdRes.login_panel));
        assertFalse(shown(a, IdRes.reg_panel));
        assertFalse(ResultCache.cache.containsKey(106));
        click(a, IdRes.back_button);
        cancelled(106);
        assertTrue(a.isFinishing());

        // Back pressed in register mode also hands over a cancel.
        open("register", 106).get().onBackPressed();
        cancelled(106);
        final UserParcelable saved = new UserParcelable();
        saved.access_token = "saved-token";
        // A saved token makes the login mode open on the quick-login panel, and back from there
        // cancels as well.
        new UserStorage(RuntimeEnvironment.getApplication()).saveUserParcelable(saved);
        a = open("login", 106).get();
        assertTrue(shown(a, IdRes.quick_login_panel));
        a.onBackPressed();
        cancelled(106);
    }

    @Test
    public void rememberedAccountPrefillsAndControlsDoWhatTheySay() throws Exception {
        server().addAccount("remember_job7", "secret77").couponPending = false;
        final UserParcelable saved = new UserParcelable();
        saved.username = "remember_job7";
        saved.original_password = "secret77";
        saved.remember_passwrod = "true";
        new UserStorage(RuntimeEnvironment.getApplication()).saveUserParcelable(saved);
        final Login_RegActivity b = open("login", 107).get();
        assertEquals("remember_job7", text(b, IdRes.login_username));
        assertEquals("secret77", text(b, IdRes.login_password));
        final EditText password = b.findViewById(IdRes.login_password);
        // login_switch shows the password in plain text, and password_toggle_button masks it
        // again.
        click(b, IdRes.login_switch);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(b, IdRes.password_toggle_button);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        type(b, IdRes.login_username, "someone_else");
        // Editing the username clears the prefilled password.
        assertEquals("", text(b, IdRes.login_password));

        // The register clear button appears only while the register username has text, and
        // pressing it empties the field and hides the button.
        type(b, IdRes.reg_username, "abc");
        assertTrue(shown(b, IdRes.reg_clear_button));
        click(b, IdRes.reg_clear_button);
        assertEquals("", text(b, IdRes.reg_username));
        assertFalse(shown(b, IdRes.reg_clear_button));

        final CheckBox remember = b.findViewById(IdRes.remember_checkbox);
        assertTrue(remember.isChecked());
        // Unticking remember before logging in means the next open has the box unchecked and no
        // password.
        remember.setChecked(false);
        type(b, IdRes.login_username, "remember_job7");
        type(b, IdRes.login_password, "secret77");
        click(b, IdRes.login_button);
        // The result is only awaited so that the saved state is written before the activity is
        // reopened.
        result(107);
        final Login_RegActivity c = open("login", 107).get();
        assertFalse(((CheckBox) c.findViewById(IdRes.remember_checkbox)).isChecked());
        assertEquals("", text(c, IdRes.login_password));
    }

    @Test
    public void agreementOpensAndHelpAnswers() throws Exception {
        final Login_RegActivity a = open("register", 108).get();
        click(a, IdRes.reg_nav_button);
        // Robolectric records started intents instead of launching them, so the agreement activity
        // is built from the recorded intent.
        final Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ObraTixAgreementActivity.class.getName(), next.getComponent().getClassName());
        final Activity terms = Robolectric.buildActivity(ObraTixAgreementActivity.class, next).setup().get();
        // The agreement content root's first child is a ScrollView whose first child holds the
        // terms text.
        final ViewGroup scroll = (ScrollView) ((ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("服务条款"));
        click(a, IdRes.help_view);
        // Clicking help must show exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
