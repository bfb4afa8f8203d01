package yo.lib.sound.americana;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueueEvent;
import rs.lib.util.RandomUtil;

import yo.lib.sound.UniversalSoundContext;

/**
 * The sound of the small town around Americana's street, read from the context on every change:
 * by day the murmur of the town, and now and then a dog barking somewhere (on the context's timer
 * queue, so it waits while the stage is paused); on nights outside winter the crickets. Rain and
 * snow hush the town and the crickets.
 */
public class AmericanaAmbientSoundController {
	private static final String DAY_PATH = "yolib/americana_day_loop.ogg";
	private static final String NIGHT_PATH = "yolib/crickets_loop.ogg";
	private static final String BARK_NAME = "yolib/dog-08";
	/**
	 * Sun elevation (degrees) below which it is night for the town, the end of civil twilight.
	 */
	private static final double NIGHT_SUN_ELEVATION = -6;
	private static final float DAY_VOLUME = 0.4f;
	private static final float NIGHT_VOLUME = 0.5f;
	private static final float BARK_VOLUME = 0.15f;
	private static final long MIN_BARK_DELAY_MS = 20000;
	private static final long MAX_BARK_DELAY_MS = 60000;

	private UniversalSoundContext myContext;
	private RsSoundPool mySoundPool;
	private RsGaplessLoop myDayLoop;
	private RsGaplessLoop myNightLoop;
	private boolean myIsDay = false;
	private TimerQueueEvent myBarkEvent;

	private EventListener onContextChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public AmericanaAmbientSoundController(UniversalSoundContext context) {
		myContext = context;
		mySoundPool = new RsSoundPool(context.soundManager);
		myContext.onChange.add(onContextChange);
	}

	public void dispose() {
		myContext.onChange.remove(onContextChange);
		cancelBark();
		if (myDayLoop != null) {
			myContext.disposeLoop(myDayLoop);
			myDayLoop = null;
		}
		if (myNightLoop != null) {
			myContext.disposeLoop(myNightLoop);
			myNightLoop = null;
		}
		mySoundPool.dispose();
		mySoundPool = null;
	}

	private void update() {
		boolean haveSun = !Double.isNaN(myContext.sunElevation);
		boolean falling = myContext.precipitationMode != null;
		myIsDay = haveSun && myContext.sunElevation >= NIGHT_SUN_ELEVATION && !falling;
		boolean night = haveSun && myContext.sunElevation < NIGHT_SUN_ELEVATION && !falling
			&& myContext.seasonId != null && !"winter".equals(myContext.seasonId);

		if (myIsDay && myDayLoop == null) {
			myDayLoop = myContext.createLoop(DAY_PATH);
			myDayLoop.setVolume(DAY_VOLUME);
		}
		if (myDayLoop != null) myDayLoop.run(myIsDay);

		if (night && myNightLoop == null) {
			myNightLoop = myContext.createLoop(NIGHT_PATH);
			myNightLoop.setVolume(NIGHT_VOLUME);
		}
		if (myNightLoop != null) myNightLoop.run(night);

		if (myIsDay) scheduleBark();
		else cancelBark();
	}

	private void scheduleBark() {
		if (myBarkEvent != null || myContext.timerQueue == null) return;
		long delay = (long) RandomUtil.range2(MIN_BARK_DELAY_MS, MAX_BARK_DELAY_MS);
		myBarkEvent = myContext.timerQueue.insertEvent(new TimerQueueEvent(delay) {
			@Override
			public void run(boolean late) {
				myBarkEvent = null;
				// A bark long overdue after a pause is dropped.
				if (!late && myIsDay) bark();
				if (myIsDay) scheduleBark();
			}
		});
	}

	private void cancelBark() {
		if (myBarkEvent == null) return;
		myContext.timerQueue.removeEvent(myBarkEvent);
		myBarkEvent = null;
	}

	private void bark() {
		RsSoundPool.Sound sound = mySoundPool.requestSound(BARK_NAME);
		sound.pan = RandomUtil.range2(-1, 1);
		sound.volume = BARK_VOLUME;
		sound.start();
	}
}
