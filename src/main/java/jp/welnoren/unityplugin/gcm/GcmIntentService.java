/*
 * Turns GCM intents forwarded by GcmBroadcastReceiver into status-bar notifications on the
 * IntentService worker thread. onHandleIntent sorts each intent by GCM message type and calls
 * sendNotification, which picks a launching context, builds a tap intent for Unity's native
 * activity and posts under a clock-derived id. The receiver's wake lock is released only at the
 * end of onHandleIntent.
 */
package jp.welnoren.unityplugin.gcm;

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

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import jp.welnoren.Fgo.player.AndroidPlugin;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
	private static final String TAG = "GcmIntentService";
	
    public GcmIntentService() {
        super(GcmIntentService.class.getName());
    }

    public GcmIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        // Anything other than a send error, a server deletion notice or a regular message posts
        // nothing.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any other message type
             * is ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(intent, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(intent, "Deleted messages on server: " + extras.toString());
                
            	// If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());
				try {
		            // Post notification of received message
	                sendNotification(intent);

	                // Keeps the worker thread, and so the wake lock, for five seconds after
	                // posting; an interruption is only logged.
	                Thread.sleep(5000);
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
                
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Intent intent) {
		// A missing "alert" extra gives null notification text.
		sendNotification(intent, intent.getExtras().getString("alert"));
	}
    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(Intent intent, String msg) {
		Log.i(TAG, "SendNotification: " + intent.toString()+ " " + msg);
        
    	// Ids come from the clock in 10 ms steps, masked to a non-negative int: at
    	// 1,000,000,000,000 ms this gives 100,000,000,000 & 0x7FFFFFFF = 1,215,752,192. Two
    	// notifications within the same 10 ms share an id, so the later replaces the earlier.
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
			// The Unity activity is the launching context only if it is not finishing and
			// AndroidPlugin.getIsBoot() returns true; otherwise the service is.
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
    	
		// On tap an existing Unity activity instance is brought to the front instead of a new one
		// being stacked.
		nativeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		PendingIntent contentIntent;
    	if(activity != null) {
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
		// The application icon serves as small icon; a failed package lookup returns before
		// anything is posted.
		int iconId = ai.icon;    	
    	
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);		
        
		try {
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			    .setSmallIcon(iconId)							// アイコン
			    .setContentTitle("GCM Notification")				// タイトル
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
