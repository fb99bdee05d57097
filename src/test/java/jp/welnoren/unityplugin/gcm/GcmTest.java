/*
 * Checks push handling. The GCM broadcast receiver is expected to start GcmIntentService while
 * holding a wake lock. The service should then post the "alert" text as a notification that opens
 * the running AndroidPlugin activity, and release the lock. Send-error and deleted-messages events
 * are each expected to post a notification with a fixed prefix.
 */
package jp.welnoren.unityplugin.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
import jp.welnoren.Fgo.player.AndroidPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	/**
	 * JUnit makes a new test instance for each test, so each test gets a freshly created service.
	 */
	GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();

	static List<Notification> posted() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static boolean posted(String prefix) {
		for (Notification n : posted()) {
			if (n.extras.getString(Notification.EXTRA_TEXT).startsWith(prefix)) return true;
		}
		return false;
	}

	@Test
	public void pushIsNotifiedFromTheBootedActivity() {
		Activity activity = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		// setClass makes the broadcast explicit, so only GcmBroadcastReceiver gets it; idling the
		// main looper then delivers it.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GcmBroadcastReceiver.class).putExtra("alert", "hi"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The test runs the service itself with the intent the receiver started, so that the wake
		// lock taken in the receiver can be seen released afterwards.
		service.onHandleIntent(started);
		Notification n = posted().get(0);
		assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
		assertSame(activity, shadowOf(n.contentIntent).getSavedContext());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void serverEventsAreNotified() {
		service.onHandleIntent(new Intent().putExtra("message_type", "send_error"));
		assertTrue(posted("Send error: "));
		service.onHandleIntent(new Intent().putExtra("message_type", "deleted_messages"));
		assertTrue(posted("Deleted messages on server: "));
	}
}
