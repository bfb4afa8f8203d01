package yo.app.alarm;

import android.content.Context;
import android.os.Vibrator;

import rs.lib.RsSystemContext;
import rs.lib.sound.RsSoundManager;

/**
 * Sounds that wake the user, from start() to stop() (UI thread), played through the program's sound manager. Set
 * before start(): vibrate, to vibrate while it sounds; inTelephoneCall, to keep it quiet enough not to drown a call.
 */
public abstract class AlarmProgram {
	private static final long[] VIBRATE_PATTERN = {500, 500};

	public boolean inTelephoneCall = false;
	public boolean vibrate = false;

	protected RsSoundManager mySoundManager;
	private boolean myIsRunning = false;

	public AlarmProgram(RsSoundManager soundManager) {
		mySoundManager = soundManager;
	}

	public void start() {
		if (myIsRunning) return;
		myIsRunning = true;
		if (vibrate) {
			getVibrator().vibrate(VIBRATE_PATTERN, 0);
		}
		doStart();
	}

	public void stop() {
		if (!myIsRunning) return;
		myIsRunning = false;
		doStop();
		if (vibrate) {
			getVibrator().cancel();
		}
	}

	protected abstract void doStart();

	protected abstract void doStop();

	private Vibrator getVibrator() {
		return (Vibrator) RsSystemContext.geti().getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}
}
