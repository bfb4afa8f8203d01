/*
 * Stands in for the alarm clock engine's alarm record (outside code that no registry serves): a small working
 * replacement written from the project's calls. An alarm is a row of the alarms table (b_2.b_3.j, columns as the
 * program's AlarmContentProvider names them): a time of day that rings once or on some days of the week.
 */
package com.android.deskclock.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Alarm {
	public long id = -1;
	public int hour;
	public int minutes;
	/**
	 * One bit a day, bit 0 Monday to bit 6 Sunday (dayBit()); 0 rings once.
	 */
	public int daysOfWeek = 0;
	public boolean enabled = true;
	public boolean vibrate = true;
	public String label = "";
	/**
	 * The ringtone's URI, null for silence.
	 */
	public String ringtone;
	/**
	 * A one-time alarm is deleted after it rings instead of switched off.
	 */
	public boolean deleteAfterUse = false;

	/**
	 * Every alarm, in the provider's order.
	 */
	public static List<Alarm> getAlarms(ContentResolver cr) {
		List<Alarm> result = new ArrayList<Alarm>();
		Cursor cursor = cr.query(b_2.b_3.j, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				result.add(read(cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Null when there is no such alarm.
	 */
	public static Alarm getAlarm(ContentResolver cr, long id) {
		Cursor cursor = cr.query(ContentUris.withAppendedId(b_2.b_3.j, id), null, null, null, null);
		try {
			return cursor.moveToFirst() ? read(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The bit of a Calendar day of the week (Calendar.MONDAY...) in daysOfWeek.
	 */
	public static int dayBit(int calendarDay) {
		return 1 << ((calendarDay + 5) % 7);
	}

	public void insert(ContentResolver cr) {
		id = ContentUris.parseId(cr.insert(b_2.b_3.j, toValues()));
	}

	public void update(ContentResolver cr) {
		cr.update(ContentUris.withAppendedId(b_2.b_3.j, id), toValues(), null, null);
	}

	public void delete(ContentResolver cr) {
		cr.delete(ContentUris.withAppendedId(b_2.b_3.j, id), null, null);
	}

	/**
	 * The first time after now at which the alarm rings.
	 */
	public Calendar getNextTime(Calendar now) {
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minutes);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (!next.after(now)) {
			next.add(Calendar.DAY_OF_YEAR, 1);
		}
		if (daysOfWeek != 0) {
			while ((daysOfWeek & dayBit(next.get(Calendar.DAY_OF_WEEK))) == 0) {
				next.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		return next;
	}

	/**
	 * Every column, since the provider removes those that an update leaves out.
	 */
	private ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("hour", hour);
		values.put("minutes", minutes);
		values.put("daysofweek", daysOfWeek);
		values.put("enabled", enabled);
		values.put("vibrate", vibrate);
		values.put("label", label);
		values.put("ringtone", ringtone);
		values.put("delete_after_use", deleteAfterUse);
		return values;
	}

	private static Alarm read(Cursor cursor) {
		Alarm alarm = new Alarm();
		alarm.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		alarm.hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"));
		alarm.minutes = cursor.getInt(cursor.getColumnIndexOrThrow("minutes"));
		alarm.daysOfWeek = cursor.getInt(cursor.getColumnIndexOrThrow("daysofweek"));
		alarm.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0;
		alarm.vibrate = cursor.getInt(cursor.getColumnIndexOrThrow("vibrate")) != 0;
		alarm.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
		alarm.ringtone = cursor.getString(cursor.getColumnIndexOrThrow("ringtone"));
		alarm.deleteAfterUse = cursor.getInt(cursor.getColumnIndexOrThrow("delete_after_use")) != 0;
		return alarm;
	}
}
