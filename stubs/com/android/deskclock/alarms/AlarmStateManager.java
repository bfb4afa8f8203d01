/*
 * Stands in for the alarm clock engine's state manager (outside code that no registry serves; the code calls its
 * intent maker by the short name "a"): a small working replacement written from the project's calls. It moves alarm
 * instances between states and keeps Android's AlarmManager set for them: a scheduled (SILENT_STATE) or snoozed
 * instance is set to start AlarmService at its time, which fires it. As a receiver it takes the state changes that
 * the alarm screen sends (intents made by a()): SNOOZE_STATE rings again SNOOZE_MINUTES later, DISMISSED_STATE ends
 * the ring.
 */
package com.android.deskclock.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.provider.Alarm;
import com.android.deskclock.provider.a_2;

public class AlarmStateManager extends BroadcastReceiver {
	/**
	 * The state numbers are those the alarm screen sends: 4 snooze, 7 dismiss.
	 */
	public static final int SILENT_STATE = 0;
	public static final int SNOOZE_STATE = 4;
	public static final int FIRED_STATE = 5;
	public static final int DISMISSED_STATE = 7;

	public static final int SNOOZE_MINUTES = 10;

	private static final String CHANGE_STATE_ACTION = "com.android.deskclock.CHANGE_STATE";
	private static final String EXTRA_STATE = "state";

	/**
	 * The broadcast that moves the instance to the state; the tag tells the sender's control.
	 */
	public static Intent a(Context context, String tag, a_2 instance, Integer state) {
		Intent intent = new Intent(context, AlarmStateManager.class);
		intent.setAction(CHANGE_STATE_ACTION);
		intent.addCategory(tag);
		intent.setData(instance.getUri());
		intent.putExtra(EXTRA_STATE, state.intValue());
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!CHANGE_STATE_ACTION.equals(intent.getAction())) return;
		a_2 instance = a_2.a(context.getContentResolver(), ContentUris.parseId(intent.getData()));
		// The instance is gone when its alarm was switched off or deleted while it rang.
		if (instance == null) return;
		int state = intent.getIntExtra(EXTRA_STATE, -1);
		if (state == SNOOZE_STATE) {
			snooze(context, instance);
		} else if (state == DISMISSED_STATE) {
			dismiss(context, instance);
		}
	}

	/**
	 * Sets the AlarmManager to fire the instance at its time; a later call for the same instance replaces the earlier.
	 */
	public static void schedule(Context context, a_2 instance) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long time = instance.getTime().getTimeInMillis();
		PendingIntent operation = getFireIntent(context, instance);
		if (Build.VERSION.SDK_INT >= 21) {
			manager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, null), operation);
		} else if (Build.VERSION.SDK_INT >= 19) {
			manager.setExact(AlarmManager.RTC_WAKEUP, time, operation);
		} else {
			manager.set(AlarmManager.RTC_WAKEUP, time, operation);
		}
	}

	public static void cancel(Context context, a_2 instance) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(getFireIntent(context, instance));
	}

	/**
	 * The instance rings now (AlarmService).
	 */
	static void fire(Context context, a_2 instance) {
		instance.state = FIRED_STATE;
		instance.update(context.getContentResolver());
	}

	private static void snooze(Context context, a_2 instance) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, SNOOZE_MINUTES);
		instance.setTime(time);
		instance.state = SNOOZE_STATE;
		instance.update(context.getContentResolver());
		schedule(context, instance);
	}

	/**
	 * The instance goes; a one-time alarm is switched off (or deleted, when it asks so), and a repeating one gets its
	 * next instance from AlarmInitReceiver.
	 */
	private static void dismiss(Context context, a_2 instance) {
		ContentResolver cr = context.getContentResolver();
		cancel(context, instance);
		instance.delete(cr);
		Alarm alarm = Alarm.getAlarm(cr, instance.alarmId);
		if (alarm != null && alarm.daysOfWeek == 0) {
			if (alarm.deleteAfterUse) {
				alarm.delete(cr);
			} else {
				alarm.enabled = false;
				alarm.update(cr);
			}
		}
		AlarmInitReceiver.a(context);
	}

	/**
	 * One PendingIntent an instance (its id is the request code), so that setting it again replaces it.
	 */
	private static PendingIntent getFireIntent(Context context, a_2 instance) {
		Intent intent = new Intent(context, AlarmService.class);
		intent.setData(instance.getUri());
		return PendingIntent.getService(context, (int) instance.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
