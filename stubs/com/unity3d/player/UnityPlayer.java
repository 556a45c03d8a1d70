/*
 * Stand-in for the Unity engine's UnityPlayer: the activity that Unity runs the game in, and the
 * message channel to the game's C# scripts, written to android.util.Log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs here, whereas Unity delivers the message to the named GameObject's method.
		Log.i("Unity", String.format("%s.%s(%s)", gameObject, method, message));
	}
}
