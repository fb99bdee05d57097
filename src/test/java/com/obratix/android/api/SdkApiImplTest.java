/*
 * Exercises SdkApiImpl calls against a fresh SdkServer prepared before each test with
 * CommonUtils.ApiHelper.prepare. The calls covered are account, phone, third-party, token, cookie
 * and refresh logins, bind checks, coupon fetching, captcha loading, role submission, saving the
 * account, logout and local signatures. A refusal is an ObraTixExceptionCode whose mCode and
 * non-empty message assertRefused checks.
 */
package com.obratix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obratix.android.TestSupport;
import com.obratix.android.model.ApiResult;
import com.obratix.android.model.AppConfig;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserStorage;
import com.obratix.android.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SdkApiImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkApiImpl api = new SdkApiImpl();
    private SdkServer server;

    @Before
    public void prepare() throws Exception {
        server = TestSupport.server();
        CommonUtils.ApiHelper.prepare(app);
    }

    /**
     * The AssertionError from fail() is not caught here, and any other exception propagates, so
     * only the expected ObraTixExceptionCode passes.
     */
    private static void assertRefused(final int code, final Runnable call) {
        try {
            call.run();
            fail("not refused");
        } catch (final ObraTixExceptionCode e) {
            assertEquals(code, e.mCode);
            assertFalse(e.getMessage().isEmpty());
        }
    }

    @Test
    public void loginsAnswerFromWhatTheServerHolds() {
        server.addAccount("api_user", "secret1");
        final ObraTixAuth auth = api.authByAccount(app, "api_user", "secret1", null);
        assertEquals(String.valueOf(server.accounts.get("api_user").uid), auth.mMid);
        // Codes seen here: 500001 for a wrong password, 500006 for a wrong phone code, 500007 for
        // an unknown third-party token, and -101 for a token the server does not hold.
        assertRefused(500001, () -> api.authByAccount(app, "api_user", "wrong1", null));

        server.phoneCodes.put("13800000001", "4321");
        assertRefused(500006, () -> api.authByPhone(app, "13800000001", "1111"));
        assertEquals("13800000001", api.authByPhone(app, "13800000001", "4321").mUName);
        server.thirdTokens.put("wechat:tok", "third_user");
        assertEquals("third_user", api.authByThird(app, "wechat", "tok").mUName);
        assertRefused(500007, () -> api.authByThird(app, "wechat", "bad"));

        assertEquals("api_user", api.authByToken(app, auth.mAccessKey).mUName);
        // Cookie login finds the token in the sid entry among the other cookies.
        assertEquals("api_user", api.authByCookie(app, "lang=zh; sid=" + auth.mAccessKey).mUName);
        assertRefused(-101, () -> api.authByToken(app, "unknown"));

        // Passing the same token as access and refresh token yields a new token, and the old one
        // is refused afterwards.
        final ObraTixAuth refreshed = api.authByRefresh(app, auth.mAccessKey, auth.mAccessKey);
        assertNotEquals(auth.mAccessKey, refreshed.mAccessKey);
        assertRefused(-101, () -> api.authByToken(app, auth.mAccessKey));

        server.phoneCodes.put("13800000001", "2222");
        // An account that logged in by phone is phone-bound, while the account-login user is not.
        assertTrue(api.checkBind(app, api.authByPhone(app, "13800000001", "2222").mAccessKey, "phone"));
        assertFalse(api.checkBind(app, refreshed.mAccessKey, "phone"));
    }

    @Test
    public void couponCaptchaRoleAndLogout() throws Exception {
        final SdkServer.Account account = server.addAccount("coupon_user", "secret1");
        final String token = api.authByAccount(app, "coupon_user", "secret1", null).mAccessKey;
        final ApiResult coupon = api.fetchResult(app, "1001", token, 0);
        assertEquals(10, coupon.getAmount());
        // A coupon is handed out only once, so the second fetch returns null.
        assertNull(api.fetchResult(app, "1001", token, 0));

        assertNotNull(api.loadCaptcha(app));
        assertNotNull(server.captchas.get(CommonUtils.getDeviceId(app)));

        api.submitRoleInfo(app, "r1", "g1", String.valueOf(account.uid), token, "s1", "server one");
        assertEquals("r1", server.roles.get(server.roles.size() - 1).get("role_id"));
        // Role submission also records "create_role" under collectApi_create_role in the
        // background.
        TestSupport.waitFor(() -> "create_role".equals(CommonUtils.readValue(app, "collectApi_create_role")));

        api.saveAccount(app, "coupon_user", "secret1");
        final UserStorage storage = new UserStorage(app);
        final UserParcelable user = storage.getUserParcelable();
        // The logged-in token is written into the saved user so that logout has a token to revoke.
        // After logout the username is cleared and the token is refused.
        user.access_token = token;
        storage.saveUserParcelable(user);
        api.logout(app);
        assertNull(storage.getUserParcelable().username);
        assertRefused(-101, () -> api.authByToken(app, token));
    }

    @Test
    public void localSignatures() throws Exception {
        AppConfig.key = "k";
        final ObraTixHttpQueryMap map = new ObraTixHttpQueryMap();
        map.put("access_token", "t");
        map.put("open_id", "o");
        map.put("role_id", "r");
        // getSignature must match signing the same three parameters with AppConfig.key through
        // ObraTixHttpQueryMap.
        assertEquals(map.getSignedQuery("k").sign, api.getSignature(app, "r", "o", "t"));
        final String[] signed = api.buildSignParams(app, "r", "o", "t", "g", "u", "s", "e", "src", "pf", "1.0", "2026");
        // The first element is the sorted query and the second is a 32-character sign, the length
        // of an MD5 hex digest.
        assertTrue(signed[0].startsWith("access_token=t&app_version=1.0&ext_data=e&game_id=g"));
        assertEquals(32, signed[1].length());
    }
}
