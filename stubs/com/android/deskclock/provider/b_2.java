/*
 * Stands in for the alarm clock engine's provider contract (outside code that no registry serves; the code calls it
 * by its short names "b_2", "b_3", "j"): a small working replacement written from the project's calls. The tables
 * live in the program's AlarmContentProvider, under the authority of the program's build (yo.app.BuildConfig).
 */
package com.android.deskclock.provider;

import android.net.Uri;

import yo.app.BuildConfig;

public final class b_2 {
	/**
	 * The instances table: one row for each coming ring of an alarm.
	 */
	public static final Uri INSTANCES_URI = Uri.parse("content://" + BuildConfig.AUTHORITY + "/instances");

	/**
	 * The alarms table.
	 */
	public static final class b_3 {
		/**
		 * The alarms' content URI.
		 */
		public static final Uri j = Uri.parse("content://" + BuildConfig.AUTHORITY + "/alarms");
	}
}
