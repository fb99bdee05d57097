/*
 * Posts a local notification when an alarm scheduled by LocalNotificationPlugin fires, working
 * directly in onReceive rather than through a service. It reads the "alert" extra as the message,
 * builds a tap intent for Unity's native activity from the boot activity or from the receiver's
 * context, and posts under a clock-derived id.
 */
package jp.welnoren.unityplugin.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.welnoren.Fgo.player.AndroidPlugin;

public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {
	protected static LocalNotificationBroadcastReceiver receiver = null;
	private static final String TAG = "LocalNotificationBroadcastReceiver";

	public static boolean GetStatus(){
		if(receiver != null){
			Log.i("GcmBroadcastReceiver", "Receiver "+receiver.getResultCode());
		}
		return true;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// The scheduled id is only logged; the id reassigned below, not this one, is what the
		// notification is posted under.
		int id = extras.getInt("notification_id", 0);
		String message = extras.getString("alert");
		Log.i(TAG, "onReceive: [" + id + "] " + message);
		    	
		// Same id scheme as the GCM service: milliseconds divided by 10, kept to 31 bits, so
		// 1,000,000,000,000 ms gives 1,215,752,192.
		id = (int) ((System.currentTimeMillis()/10) & Integer.MAX_VALUE);
    	
    	Class<?> nativeActivityClass = null;
		try {
			nativeActivityClass = context.getClassLoader().loadClass("com.unity3d.player.UnityPlayerNativeActivity");
		} catch (ClassNotFoundException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
			return;
		}
		
		// Unlike the services, the launching context comes from AndroidPlugin.getBootActivity(),
		// dropped when it is finishing or AndroidPlugin.getIsBoot() is false.
		Activity activity = AndroidPlugin.getBootActivity();
		if(activity != null){
			Log.i(TAG, "UnityPlayer.currentActivity: "+activity.isFinishing()+" "+ AndroidPlugin.getIsBoot());
			if(activity.isFinishing() || !AndroidPlugin.getIsBoot()){
				activity = null;
			}
		}else{
			Log.i(TAG, "UnityPlayer.currentActivity: null");
		}
		
		Intent nativeActivityIntent = null;
		
    	if(activity != null) {
    		nativeActivityIntent = new Intent(activity, nativeActivityClass);	// 既にアクティビティがある場合
    	} else {
    		nativeActivityIntent = new Intent(context, nativeActivityClass);	// アプリをnotificationから起動する場合
    	}
    	
		// On tap an existing Unity activity instance is reordered to the front rather than
		// recreated.
		nativeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		PendingIntent contentIntent;
    	if(activity != null) {
    		// The request code is the notification id, so each posted notification gets its own
    		// PendingIntent; FLAG_UPDATE_CURRENT only matters when two ids collide.
    		contentIntent = PendingIntent.getActivity(activity, id, nativeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	} else {
    		contentIntent = PendingIntent.getActivity(context, id, nativeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		int iconId = ai.icon;    	
    	
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	    .setSmallIcon(iconId)							// アイコン
	    .setTicker(message)
	    .setContentTitle("Local Notification")				// タイトル
	    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
	    .setContentText(message)
	    .setAutoCancel(true) 								// タップしたら通知バーから消える
	    .setDefaults(Notification.DEFAULT_ALL)				// 音やライトの設定
	    .setContentIntent(contentIntent);					// タップ後にActivityを起動する場合

        Log.i(TAG, "notify: ["+id+"] "+message);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
	    // Unlike the service versions, failures from building or posting are not caught here and
	    // propagate out of onReceive.
	    notificationManager.notify(id, builder.build());
	}
}
