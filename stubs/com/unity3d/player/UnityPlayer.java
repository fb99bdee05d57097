// Stand-in for the Unity engine's UnityPlayer: holds the current activity and records the
// messages the plugins send to Unity, so a run can read what Unity would have received.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity = null;
	
	// Each entry is {gameObject, method, message}, in the order sent.
	public static final List<String[]> sent = new ArrayList<String[]>();
	
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		synchronized(sent) {
			sent.add(new String[] { gameObject, method, message });
		}
	}
}
