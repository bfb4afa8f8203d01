/*
 * Stands in for the alarm clock engine's alarm service (outside code that no registry serves; the code calls its
 * call-state reader by the short name "a"): a small working replacement written from the project's calls. The
 * AlarmManager starts it at an instance's time (AlarmStateManager.schedule); it fires the instance and opens the
 * program's alarm screen: the activity that answers ALARM_ACTION in the program's package, with the instance id as the
 * long extra "_id".
 */
package com.android.deskclock.alarms;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.deskclock.provider.a_2;

public class AlarmService extends Service {
	public static final String ALARM_ACTION = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";

	private static volatile int ourCallState = TelephonyManager.CALL_STATE_IDLE;

	/**
	 * The telephone's call state (TelephonyManager.CALL_STATE_...) when the last alarm fired.
	 */
	public static int a() {
		return ourCallState;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		a_2 instance = a_2.a(getContentResolver(), ContentUris.parseId(intent.getData()));
		if (instance != null) {
			ourCallState = readCallState();
			AlarmStateManager.fire(this, instance);
			Intent alarm = new Intent(ALARM_ACTION);
			alarm.setPackage(getPackageName());
			alarm.putExtra("_id", instance.id);
			alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(alarm);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Read from the audio mode, which needs no permission: a call or a voice chat is off hook, a ringing phone rings.
	 */
	private int readCallState() {
		int mode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getMode();
		if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) {
			return TelephonyManager.CALL_STATE_OFFHOOK;
		}
		return mode == AudioManager.MODE_RINGTONE ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE;
	}
}
