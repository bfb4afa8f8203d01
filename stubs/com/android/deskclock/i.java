/*
 * Stands in for the alarm clock engine's log (outside code that no registry serves; the code calls it by its short
 * name "i"): a small working replacement written from the project's calls.
 */
package com.android.deskclock;

import android.util.Log;

public class i {
	private static final String TAG = "AlarmClock";

	/**
	 * Logs an error.
	 */
	public static void e(String message) {
		Log.e(TAG, message);
	}
}
