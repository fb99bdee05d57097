// Stand-in for the Unity engine's UnityPlayerNativeActivity: a plain activity, loaded by name
// when a notification is tapped.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which hosts the game view.
 */
public class UnityPlayerNativeActivity extends Activity
{
}
