/*
 * Unity host activity. When created, it stores itself in static fields so plugins can reach it,
 * and it offers activity results to the billing plugin before the default handling.
 * getBootActivity and getActivity return the same field, which stays null, with isBoot false,
 * until onCreate has run.
 */
package jp.welnoren.Fgo.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import jp.welnoren.unityplugin.charge.ChargeServicePlugin;

// The game's player activity: the Unity activity that the plugins run in.
public class AndroidPlugin extends UnityPlayerNativeActivity
{
	private static final String TAG = "AndroidPlugin";
	
	protected static boolean isBoot = false;
	protected static Activity bootActivity = null;
	
	public static boolean getIsBoot()
	{
		return(isBoot);
	}
	
	public static Activity getBootActivity()
	{
		return(bootActivity);
	}
	
	public static Activity getActivity()
	{
		return(bootActivity);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// Set after super.onCreate so Unity's setup runs first; the statics keep this activity
		// until another onCreate replaces it.
		UnityPlayer.currentActivity = this;
		bootActivity = this;
		isBoot = true;
	}
	
	// Purchase results go to the billing plugin first (see ChargeServicePlugin.PaymentProduct).
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The base class sees the result only when the billing plugin returns false and so does
		// not claim it.
		if(!ChargeServicePlugin.OnActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
