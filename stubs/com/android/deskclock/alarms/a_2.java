/*
 * Stands in for the alarm clock engine's ringer (outside code that no registry serves; the code calls it by its short
 * names "a_2" and "a"): a small working replacement written from the project's calls. It plays an instance's ringtone
 * on the alarm stream in a loop, softly during a telephone call, and vibrates when the instance asks; a(Context) stops
 * both.
 */
package com.android.deskclock.alarms;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

import com.android.deskclock.i;

public class a_2 {
	private static final long[] VIBRATE_PATTERN = {500, 500};
	private static final float IN_CALL_VOLUME = 0.125f;

	private static MediaPlayer ourPlayer;

	/**
	 * Starts ringing, after stopping any earlier ring.
	 */
	public static void a(Context context, com.android.deskclock.provider.a_2 instance, boolean inTelephoneCall) {
		a(context);
		if (instance.h) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_PATTERN, 0);
		}
		if (instance.i_3 == null) return;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(context, instance.i_3);
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setLooping(true);
			if (inTelephoneCall) {
				player.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
			}
			player.prepare();
			player.start();
			ourPlayer = player;
		} catch (IOException e) {
			i.e("Ringtone not played, uri=" + instance.i_3 + ", error=" + e);
			player.release();
		}
	}

	public static void a(Context context) {
		if (ourPlayer != null) {
			ourPlayer.stop();
			ourPlayer.release();
			ourPlayer = null;
		}
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
	}
}
