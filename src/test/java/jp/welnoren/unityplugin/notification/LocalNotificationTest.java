/*
 * Checks local notifications. SetLocalNotification should schedule an alarm that, when fired,
 * posts the message with UnityPlayerNativeActivity as its tap target. CancelLocalNotification with
 * the same id should then remove the alarm. LocalNotificationIntentService is also expected to
 * post only when its intent carries an "alert" extra.
 */
package jp.welnoren.unityplugin.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.unity3d.player.UnityPlayerNativeActivity;
import java.util.List;
import jp.welnoren.Fgo.player.AndroidPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	static List<Notification> posted() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void alarmPostsTheNotificationUntilCancelled() {
		// The plugin's static calls take no Context, so an AndroidPlugin activity is set up before
		// calling them.
		Robolectric.buildActivity(AndroidPlugin.class).setup();
		LocalNotificationPlugin.SetLocalNotification("msg", 60, 7);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// A delay of 60 s gives a trigger about 60000 ms from now; the 1000 ms tolerance covers
		// the time that passes between scheduling and this check.
		assertEquals(60000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);

		alarms.fireAlarm(alarm);
		// Firing the alarm sends its PendingIntent; idling the main looper then runs the work it
		// queued, which should post the notification.
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = posted().get(0);
		assertEquals("msg", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		LocalNotificationPlugin.CancelLocalNotification(7);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void serviceNotifiesTheAlertOnly() {
		LocalNotificationIntentService service = Robolectric.buildService(LocalNotificationIntentService.class).create().get();
		service.onHandleIntent(new Intent().putExtras(new Bundle()));
		assertTrue(posted().isEmpty());
		service.onHandleIntent(new Intent().putExtra("alert", "hello"));
		assertEquals("hello", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}
