/*
 * Debug logging switch: while DEBUG is true, logEntering writes the class, the method and the
 * deep-printed arguments to the IABGPlay log.
 */
package com.valtalor;

import android.util.Log;

import java.util.Arrays;

public class IABConstants {

	public static boolean DEBUG = false;

	public static void logEntering(String className, String methodName, Object... params) {
		logDebug("entering " + className + "." + methodName + Arrays.deepToString(params));
	}

	public static void logDebug(String message) {
		if (DEBUG) {
			Log.i("IABGPlay", message);
		}
	}
}
