/*
 * Tests UserInfoRefreshThread. A successful refresh writes the new token to both UserStorage and
 * the UserinfoStorage cache. An unknown token, or a banned account's token, clears the saved user
 * and its cache entry and calls ObraTix.mAccountCallBack. The refresh helper seeds both stores
 * with a user under uid 77, runs one thread to completion and returns the user it passed in, so
 * tests can compare it with what was stored.
 */
package com.obratix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.obratix.android.ObraTix;
import com.obratix.android.TestSupport;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserStorage;
import com.obratix.android.model.UserinfoCache;
import com.obratix.android.model.UserinfoStorage;
import com.obratix.android.utils.CommonUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class UserInfoRefreshThreadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one refresh at once: the interrupt ends the minute's wait. */
    private UserParcelable refresh(final String username, final String token) throws Exception {
        final UserParcelable user = new UserParcelable();
        user.uid = 77;
        user.username = username;
        user.access_token = token;
        // The same token is used as both access and refresh token, as in the refresh login of
        // SdkApiImplTest.
        user.refresh_token = token;
        new UserStorage(app).saveUserParcelable(user);
        final UserinfoStorage storage = new UserinfoStorage(app);
        final UserinfoCache cache = storage.getUserinfoCache();
        cache.mUserinfoUidList.put("77", user);
        storage.saveUserinfoCache(cache);
        final UserInfoRefreshThread thread = new UserInfoRefreshThread(app, user);
        thread.start();
        thread.interrupt();
        // Joins for up to 10 seconds and requires the thread to have ended, so the assertions read
        // the final stored state.
        thread.join(10000);
        assertFalse(thread.isAlive());
        return user;
    }

    @Test
    public void successfulRefreshUpdatesTheStoredUser() throws Exception {
        final SdkServer server = TestSupport.server();
        CommonUtils.ApiHelper.prepare(app);
        final SdkServer.Account account = server.addAccount("refresh_user", "secret1");
        final String token = new SdkApiImpl().authByAccount(app, "refresh_user", "secret1", null).mAccessKey;
        final UserParcelable user = refresh("refresh_user", token);
        final String uid = String.valueOf(account.uid);
        // After success the cache entry is looked up under the server's uid for the account, not
        // the seeded 77.
        final UserParcelable stored = (UserParcelable) new UserinfoStorage(app).getUserinfoCache().mUserinfoUidList.get(uid);
        // The thread updates the passed user object itself, so its token is compared with both
        // stores.
        assertEquals(user.access_token, stored.access_token);
        assertEquals(user.access_token, new UserStorage(app).getUserParcelable().access_token);
        assertEquals("refresh_user", new SdkApiImpl().authByToken(app, stored.access_token).mUName);
    }

    @Test
    public void invalidOrBannedAccountIsDroppedAndTheGameTold() throws Exception {
        final SdkServer server = TestSupport.server();
        CommonUtils.ApiHelper.prepare(app);
        final AtomicInteger told = new AtomicInteger();
        // The callback only counts calls. The field is static, so it is reset at the end of the
        // test.
        ObraTix.mAccountCallBack = told::incrementAndGet;
        server.addAccount("banned_user", "secret1");
        final String token = new SdkApiImpl().authByAccount(app, "banned_user", "secret1", null).mAccessKey;
        // Banning the account after login makes the server refuse its real token on refresh.
        server.accounts.get("banned_user").banned = true;
        // Runs the two refusal cases in turn: a token never issued and a banned account's token.
        // Each must empty both stores.
        for (final String t : new String[] { "unknown-token", token }) {
            refresh("gone_user", t);
            assertNull(new UserStorage(app).getUserParcelable().access_token);
            assertNull(new UserinfoStorage(app).getUserinfoCache().mUserinfoUidList.get("77"));
        }
        // One callback for each dropped account.
        assertEquals(2, told.get());
        ObraTix.mAccountCallBack = null;
    }
}
