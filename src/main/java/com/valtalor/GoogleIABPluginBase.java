/*
 * Holds the lazily created GoogleIABPlugin singleton and runs work on the game activity's UI
 * thread. Any exception from that work is logged, and when a method name is given it is also
 * reported as a message to the MANAGER_NAME object.
 */
package com.valtalor;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class GoogleIABPluginBase {

	public static String MANAGER_NAME = "IABManager";

	static GoogleIABPlugin _instance = null;

	protected boolean _isConsumable = false;

	public static GoogleIABPlugin instance() {
		if (_instance == null) {
			// The null check and the assignment are not synchronized.
			_instance = new GoogleIABPlugin();
		}
		return _instance;
	}

	protected void runSafelyOnUiThread(Runnable runnable) {
		// With no method name, a failure is only logged.
		runSafelyOnUiThread(runnable, null, null);
	}

	/** Runs on the game activity's UI thread; when the runnable fails, sends message to MANAGER_NAME's method. */
	protected void runSafelyOnUiThread(final Runnable runnable, final String method, final String message) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} catch (Exception e) {
					Log.e("IABGPlay", "exception on the UI thread", e);
					if (method != null) {
						UnityPlayer.UnitySendMessage(MANAGER_NAME, method, message);
					}
				}
			}
		});
	}
}
