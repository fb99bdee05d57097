/*
 * Forwards incoming GCM broadcasts to GcmIntentService, logging the action and "alert" extra
 * first.
 */
package jp.welnoren.unityplugin.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	protected static GcmBroadcastReceiver receiver = null;

	public static boolean GetStatus(){
		if(receiver != null){
			Log.i("GcmBroadcastReceiver", "Receiver "+receiver.getResultCode());
		}
		return true;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String alert = intent.getStringExtra("alert");
		Log.i("GcmBroadcastReceiver", "Receiver ["+action+"] ["+alert+"]");
		
	    ComponentName comp = new ComponentName(context.getPackageName(),
	    		GcmIntentService.class.getName());

	    // The received intent itself is retargeted at GcmIntentService, so its extras travel
	    // along; startWakefulService holds a wake lock until the service calls
	    // completeWakefulIntent.
	    startWakefulService(context, intent.setComponent(comp));
	    // Reports success to the sender of an ordered broadcast.
	    setResultCode(Activity.RESULT_OK);
	}
}
