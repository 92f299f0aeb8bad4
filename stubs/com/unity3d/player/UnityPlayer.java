// Stand-in for the Unity engine's UnityPlayer, the host that loads these plug-ins; Unity itself is not rebuilt.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;

	/** Every message sent to the game, as "gameObject.method: message", for a test to read. */
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + ": " + message;
		System.out.println(line);
		messages.add(line);
	}
}
