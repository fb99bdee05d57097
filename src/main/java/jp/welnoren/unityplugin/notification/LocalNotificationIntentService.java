/*
 * Posts a local notification for an intent delivered to this IntentService, on its worker thread.
 * onHandleIntent skips intents with empty extras, otherwise calls sendNotification with the
 * "alert" extra, which chooses between the current Unity activity and the service as launching
 * context, builds a tap intent for Unity's native activity, and posts under a clock-derived id.
 */
package jp.welnoren.unityplugin.notification;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.welnoren.Fgo.player.AndroidPlugin;

public class LocalNotificationIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
	private static final String TAG = "GcmIntentService";
	
    public LocalNotificationIntentService() {
        super(LocalNotificationIntentService.class.getName());
    }

    public LocalNotificationIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // An empty bundle means no notification and no sleep.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle

            Log.i(TAG, "Received: " + extras.toString());
			try {
	            // Post notification of received message
                sendNotification(intent);

                // Holds the worker thread for five seconds after posting, delaying the next queued
                // intent; an interruption is caught and only logged.
                Thread.sleep(5000);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
                
        }
    }

    private void sendNotification(Intent intent) {
		// A missing "alert" extra gives a null message text.
		sendNotification(intent, intent.getExtras().getString("alert"));
	}
    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(Intent intent, String msg) {
		Log.i(TAG, "SendNotification: " + intent.toString()+ " " + msg);
        
    	// Clock-based id in 10 ms steps masked to 31 bits; e.g. 1,000,000,000,000 ms becomes
    	// 1,215,752,192, and posts in the same 10 ms replace each other.
    	int id = (int) ((System.currentTimeMillis()/10) & Integer.MAX_VALUE);
    	
    	Class<?> nativeActivityClass = null;
		try {
			nativeActivityClass = getClassLoader().loadClass("com.unity3d.player.UnityPlayerNativeActivity");
		} catch (ClassNotFoundException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
			return;
		}
		
		Activity activity = UnityPlayer.currentActivity;
		if(activity != null){
			// The Unity activity is kept as context only while it is not finishing and
			// AndroidPlugin.getIsBoot() returns true.
			if(activity.isFinishing() || !AndroidPlugin.getIsBoot()){
				activity = null;
			}
		}
		
		Intent nativeActivityIntent = null;
		
    	if(activity != null) {
    		nativeActivityIntent = new Intent(activity, nativeActivityClass);	// 既にアクティビティがある場合
    	} else {
    		nativeActivityIntent = new Intent(this, nativeActivityClass);	// アプリをnotificationから起動する場合
    	}
    	
		nativeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		PendingIntent contentIntent;
    	if(activity != null) {
    		// Using the id as request code keeps each notification's PendingIntent distinct from
    		// earlier ones.
    		contentIntent = PendingIntent.getActivity(activity, id, nativeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	} else {
    		contentIntent = PendingIntent.getActivity(this, id, nativeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	
		PackageManager pm = getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		// The application icon is the small icon; a failed package lookup returns before anything
		// is posted.
		int iconId = ai.icon;    	
    	
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);		
        
		// Build or post failures are logged instead of propagating into onHandleIntent.
		try {
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			    .setSmallIcon(iconId)							// アイコン
			    .setContentTitle("Local Notification")				// タイトル
			    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
			    .setContentText(msg)
			    .setAutoCancel(true) 								// タップしたら通知バーから消える
			    .setDefaults(Notification.DEFAULT_ALL)				// 音やライトの設定
			    .setContentIntent(contentIntent);					// タップ後にActivityを起動する場合
	
	        
	        mNotificationManager.notify(id, builder.build());
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}

    }
}
