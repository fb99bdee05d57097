/*
 * Checks under Robolectric that AppConfig.init fills AppConfig's static fields and writes ext.txt
 * under the cache folder it is given. It also checks that init carries a login left in the
 * "obratix_user" preferences into UserStorage. A second init, run after the stored user is
 * cleared, must not bring that login back, so the move is expected to happen only once.
 */
package com.obratix.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import com.obratix.android.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void initReadsAssetsDeviceAndMovesTheOldLogin() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Seeds the older preferences before init so there is a login to move; commit writes
        // synchronously, so init already sees it.
        activity.getSharedPreferences("obratix_user", Context.MODE_PRIVATE).edit()
                .putString("username", "old_user").putString("access_token", "old_token").putInt("uid", 5).commit();
        AppConfig.init(activity, "g1", "k1", "p1", "c1", "cache", "tag", false, "");
        assertEquals("1", AppConfig.distributor);
        assertEquals("{}", AppConfig.extConfig);
        assertTrue(new File(activity.getFilesDir(), "cache/" + activity.getPackageName() + "/ext.txt").exists());
        assertEquals(CommonUtils.getDeviceId(activity), AppConfig.deviceId);
        assertNotNull(AppConfig.imei);
        // screenSize is expected in the form width*height, for example "480*800".
        assertTrue(AppConfig.screenSize.matches("\\d+\\*\\d+"));
        final UserParcelable moved = new UserStorage(activity).getUserParcelable();
        assertEquals("old_user", moved.username);
        assertEquals("old_token", moved.access_token);

        // Clearing the moved user sets up the once-only check: if init moved the old login again,
        // username would read old_user a second time.
        new UserStorage(activity).putString("user", null);
        AppConfig.init(activity, "g1", "k1", "p1", "c1", "cache", "tag", false, "");
        assertFalse("moved once", "old_user".equals(new UserStorage(activity).getUserParcelable().username));
    }
}
