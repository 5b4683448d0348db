package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, the host that loads this plug-in; Unity brings the real one.
 * It only logs each message under the tag "UnityPlayer" as "gameObject/methodName: message", so
 * that the example and the tests can read what Unity would receive.
 */
public class UnityPlayer {

	/**
	 * Nothing is delivered here, unlike Unity, which calls methodName on the named GameObject.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.d("UnityPlayer", gameObject + "/" + methodName + ": " + message);
	}
}
