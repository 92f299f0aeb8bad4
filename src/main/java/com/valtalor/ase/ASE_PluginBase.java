package com.valtalor.ase;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the ad plug-ins: each event goes to the game object MANAGER_NAME's method (set by SetMethodName) as one
 * message, the event's index and its text joined by "|", e.g. "1|3".
 */
public class ASE_PluginBase {

	public static String MANAGER_NAME = "ASEManager";

	private String methodName;

	public Activity GetActivity() {
		return UnityPlayer.currentActivity;
	}

	protected void SetMethodName(String name) {
		methodName = name;
	}

	protected void SendMessage(int index, String text) {
		UnityPlayer.UnitySendMessage(MANAGER_NAME, methodName, index + "|" + text);
	}
}
