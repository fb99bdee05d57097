/*
 * Checks that UserStorage and UserinfoStorage keep users across new instances on the Robolectric
 * application. It also checks that their preferences never hold the plain CacheSerializer form of
 * a user, and that AESUtil.encrypt and decrypt round-trip text, Chinese characters included. Each
 * storage object is built fresh, so each read has to come from preferences rather than from an
 * instance.
 */
package com.obratix.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.helper.CacheSerializer;
import com.obratix.android.utils.AESUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Dumps every entry of one preferences file as a single string, so a test can search it for a
     * plain serialized value.
     */
    private String onDisk(final String prefs) {
        final Map all = app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getAll();
        return all.toString();
    }

    @Test
    public void usersSurviveANewInstanceEncrypted() {
        final UserParcelable user = new UserParcelable();
        user.username = "plain_name";
        new UserStorage(app).saveUserParcelable(user);
        assertEquals("plain_name", new UserStorage(app).getUserParcelable().username);

        final ObraTixAuth auth = new ObraTixAuth();
        auth.mMid = "9";
        auth.mAccessKey = "tok";
        auth.mExpires = "60";
        // The uid update runs before the auth update. The cache is then expected to hold the user
        // keyed by mMid "9" with token "tok", and keyed by username with uid 9, parsed from "9".
        new UserinfoStorage(app).updateUserWithUid(user, auth);
        new UserinfoStorage(app).updateUserWithAuth(user, auth);
        final UserinfoCache cache = new UserinfoStorage(app).getUserinfoCache();
        assertEquals("tok", ((UserParcelable) cache.mUserinfoUidList.get("9")).access_token);
        assertEquals(9, ((UserParcelable) cache.mUserinfoList.get("plain_name")).uid);

        final String serialized = CacheSerializer.serialize(user);
        assertFalse(onDisk("login").contains(serialized));
        assertFalse(onDisk("userinfoCache").contains(serialized));
        assertEquals(null, CacheSerializer.deserialize("not serialized"));
    }

    @Test
    public void aesRoundTrip() throws Exception {
        final String encrypted = AESUtil.encrypt("secret 密码", "0123456789abcdef");
        assertFalse(encrypted.contains("secret"));
        assertEquals("secret 密码", AESUtil.decrypt(encrypted, "0123456789abcdef"));
    }
}
