/*
 * Stands in for the alarm clock engine's start-up receiver (outside code that no registry serves; the code calls its
 * re-arm by the short name "a"): a small working replacement written from the project's calls. It brings the
 * instances in line with the alarms and sets the AlarmManager for them, when the device starts, its clock or time zone
 * changes, and whenever the program calls a() (each start of the main screen, each change in the alarm list).
 */
package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.Alarm;
import com.android.deskclock.provider.a_2;

public class AlarmInitReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		a(context);
	}

	/**
	 * Each enabled alarm has one instance: a scheduled one follows its alarm's time and settings, a snoozed one keeps
	 * its snooze time, a ringing one is left alone. Instances of alarms deleted or switched off go.
	 */
	public static void a(Context context) {
		ContentResolver cr = context.getContentResolver();
		Calendar now = Calendar.getInstance();
		List<Alarm> alarms = Alarm.getAlarms(cr);
		Set<Long> armed = new HashSet<Long>();
		for (a_2 instance : a_2.getInstances(cr)) {
			Alarm alarm = find(alarms, instance.alarmId);
			if (alarm == null || !alarm.enabled) {
				AlarmStateManager.cancel(context, instance);
				instance.delete(cr);
				continue;
			}
			armed.add(alarm.id);
			if (instance.state == AlarmStateManager.SILENT_STATE) {
				instance.setAlarm(alarm, alarm.getNextTime(now));
				instance.update(cr);
			}
			if (instance.state != AlarmStateManager.FIRED_STATE) {
				AlarmStateManager.schedule(context, instance);
			}
		}
		for (Alarm alarm : alarms) {
			if (!alarm.enabled || armed.contains(alarm.id)) continue;
			a_2 instance = new a_2();
			instance.state = AlarmStateManager.SILENT_STATE;
			instance.setAlarm(alarm, alarm.getNextTime(now));
			instance.insert(cr);
			AlarmStateManager.schedule(context, instance);
		}
	}

	private static Alarm find(List<Alarm> alarms, long id) {
		for (Alarm alarm : alarms) {
			if (alarm.id == id) return alarm;
		}
		return null;
	}
}
