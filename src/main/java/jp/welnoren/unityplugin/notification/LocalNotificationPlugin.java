/*
 * Schedules and cancels local notifications for Unity callers through AlarmManager: each alarm
 * fires a broadcast to LocalNotificationBroadcastReceiver carrying the id and message, and that
 * receiver posts the notification.
 */
package jp.welnoren.unityplugin.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import jp.welnoren.Fgo.player.AndroidPlugin;

public class LocalNotificationPlugin {
	
	private static final String TAG = "LocalNotification";

	public static Activity getActivity(){
		return UnityPlayer.currentActivity;
	}
	
	public static void SetLocalNotification(String message, int timeSec, int id){
		Log.v(TAG, "SetLocalNotification");
		final Activity activity = getActivity();
		
		PendingIntent pending = GetPendingIntent(message, id);
		if (pending != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
	        // Fires timeSec seconds from now, e.g. 60 gives one minute; RTC_WAKEUP wakes the
	        // device, and a new alarm with the same id replaces the earlier one.
	        cal.add( Calendar.SECOND, timeSec );
	        final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
	        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
		}
	}
	
	public static void CancelLocalNotification(int id){
		Log.v(TAG, "CancelLocalNotification");
		// PendingIntent matching ignores extras, so a null message still finds the alarm scheduled
		// for this id.
		final PendingIntent pending = GetPendingIntent(null, id);
		if (pending != null) {
			final AlarmManager alarmManager = (AlarmManager) AndroidPlugin.getActivity().getSystemService(Activity.ALARM_SERVICE);
			alarmManager.cancel(pending);
		}
	}
	
	private static PendingIntent GetPendingIntent(String message, int id){
		final Activity activity = getActivity();
		
		final Intent intent = new Intent(activity, LocalNotificationBroadcastReceiver.class);
		intent.putExtra("notification_id", id);
		intent.putExtra("alert", message);
        // The id as request code tells alarms apart; FLAG_UPDATE_CURRENT swaps new extras into an
        // existing match.
        return PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
