/*
 * Stands in for the alarm clock engine's alarm instance (outside code that no registry serves; the code calls it by
 * its short names "a_2", "h" for vibrate and "i_3" for the ringtone): a small working replacement written from the
 * project's calls. An instance is a row of the instances table (b_2.INSTANCES_URI): the coming ring of an alarm, at a
 * date and time, in a state of AlarmStateManager.
 */
package com.android.deskclock.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class a_2 {
	public long id = -1;
	public int year;
	/**
	 * As Calendar.MONTH counts, 0 for January.
	 */
	public int month;
	public int day;
	public int hour;
	public int minutes;
	public String label = "";
	/**
	 * Vibrate while ringing.
	 */
	public boolean h;
	/**
	 * The ringtone, null for silence.
	 */
	public Uri i_3;
	public int state;
	public long alarmId;

	/**
	 * The instance of this id, null when there is none.
	 */
	public static a_2 a(ContentResolver cr, long id) {
		Cursor cursor = cr.query(ContentUris.withAppendedId(b_2.INSTANCES_URI, id), null, null, null, null);
		try {
			return cursor.moveToFirst() ? read(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	public static List<a_2> getInstances(ContentResolver cr) {
		List<a_2> result = new ArrayList<a_2>();
		Cursor cursor = cr.query(b_2.INSTANCES_URI, null, null, null, null);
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
	 * Takes the alarm's ringtone, vibration and label, and rings at the given time.
	 */
	public void setAlarm(Alarm alarm, Calendar time) {
		alarmId = alarm.id;
		label = alarm.label;
		h = alarm.vibrate;
		i_3 = alarm.ringtone == null ? null : Uri.parse(alarm.ringtone);
		setTime(time);
	}

	public Calendar getTime() {
		Calendar result = Calendar.getInstance();
		result.set(year, month, day, hour, minutes, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}

	public void setTime(Calendar time) {
		year = time.get(Calendar.YEAR);
		month = time.get(Calendar.MONTH);
		day = time.get(Calendar.DAY_OF_MONTH);
		hour = time.get(Calendar.HOUR_OF_DAY);
		minutes = time.get(Calendar.MINUTE);
	}

	public Uri getUri() {
		return ContentUris.withAppendedId(b_2.INSTANCES_URI, id);
	}

	public void insert(ContentResolver cr) {
		id = ContentUris.parseId(cr.insert(b_2.INSTANCES_URI, toValues()));
	}

	public void update(ContentResolver cr) {
		cr.update(getUri(), toValues(), null, null);
	}

	public void delete(ContentResolver cr) {
		cr.delete(getUri(), null, null);
	}

	@Override
	public String toString() {
		return "AlarmInstance{id=" + id + ", alarmId=" + alarmId + ", state=" + state + ", time="
				+ year + "-" + (month + 1) + "-" + day + " " + hour + ":" + minutes + ", ringtone=" + i_3 + "}";
	}

	/**
	 * Every column, since the provider removes those that an update leaves out.
	 */
	private ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("year", year);
		values.put("month", month);
		values.put("day", day);
		values.put("hour", hour);
		values.put("minutes", minutes);
		values.put("label", label);
		values.put("vibrate", h);
		values.put("ringtone", i_3 == null ? null : i_3.toString());
		values.put("alarm_state", state);
		values.put("alarm_id", alarmId);
		return values;
	}

	private static a_2 read(Cursor cursor) {
		a_2 instance = new a_2();
		instance.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		instance.year = cursor.getInt(cursor.getColumnIndexOrThrow("year"));
		instance.month = cursor.getInt(cursor.getColumnIndexOrThrow("month"));
		instance.day = cursor.getInt(cursor.getColumnIndexOrThrow("day"));
		instance.hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"));
		instance.minutes = cursor.getInt(cursor.getColumnIndexOrThrow("minutes"));
		instance.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
		instance.h = cursor.getInt(cursor.getColumnIndexOrThrow("vibrate")) != 0;
		String ringtone = cursor.getString(cursor.getColumnIndexOrThrow("ringtone"));
		instance.i_3 = ringtone == null ? null : Uri.parse(ringtone);
		instance.state = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_state"));
		instance.alarmId = cursor.getLong(cursor.getColumnIndexOrThrow("alarm_id"));
		return instance;
	}
}
