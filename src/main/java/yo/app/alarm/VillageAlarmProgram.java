package yo.app.alarm;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.Timer;

/**
 * A village morning that grows louder: the day's loop rises from a soft start to full volume over RISE_STEPS seconds,
 * and every CALL_STEPS seconds an animal calls, in turn. During a telephone call the loop stays soft and the animals
 * keep still.
 */
public class VillageAlarmProgram extends AlarmProgram {
	private static final String LOOP = "yolib/americana_day_loop.ogg";
	private static final String[] CALLS = {"yolib/horse_neigh-01", "yolib/sheep1", "yolib/dog-08"};
	private static final float START_VOLUME = 0.2f;
	private static final float IN_CALL_VOLUME = 0.1f;
	private static final long STEP_MS = 1000;
	private static final int RISE_STEPS = 30;
	private static final int CALL_STEPS = 7;

	private RsGaplessLoop myLoop;
	private RsSoundPool myPool;
	private Timer myTimer;
	private int myStep;

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myStep++;
			myLoop.setVolume(START_VOLUME + (1 - START_VOLUME) * Math.min(1f, myStep / (float) RISE_STEPS));
			if (myStep % CALL_STEPS == 0) {
				myPool.startSound(CALLS[(myStep / CALL_STEPS - 1) % CALLS.length]);
			}
		}
	};

	public VillageAlarmProgram(RsSoundManager soundManager) {
		super(soundManager);
	}

	@Override
	protected void doStart() {
		myStep = 0;
		myLoop = new RsGaplessLoop(mySoundManager, LOOP);
		myLoop.setVolume(inTelephoneCall ? IN_CALL_VOLUME : START_VOLUME);
		myLoop.run(true);
		if (inTelephoneCall) return;
		myPool = new RsSoundPool(mySoundManager);
		myTimer = new Timer(STEP_MS);
		myTimer.onTick.add(onTick);
		myTimer.start();
	}

	@Override
	protected void doStop() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.onTick.remove(onTick);
			myTimer = null;
		}
		if (myPool != null) {
			myPool.dispose();
			myPool = null;
		}
		myLoop.dispose();
		myLoop = null;
	}
}
