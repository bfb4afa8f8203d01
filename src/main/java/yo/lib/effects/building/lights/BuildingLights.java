package yo.lib.effects.building.lights;

import rs.lib.Range;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;

/**
 * The window lights of far buildings (see BuildingWindowSheet). A room lights when the sun at
 * the place is below its own darkness elevation, a little above or below the end of civil
 * twilight (-6 degrees) at which the stage turns dark, and it is awake at the local hour. By day
 * every window is off. While on a stage the lights follow the moment's changes; while they also
 * play they look at the clock every few seconds and now and then a lit room goes dark or a
 * sleeping one lights up for a while. The colour of the lamps seen through the air comes from
 * updateAirColorTransform.
 */
public class BuildingLights extends DisplayObjectContainer {
	private static final Range DARK_ELEVATION_RANGE = new Range(-7, -3);
	private static final Range WAKE_RANGE = new Range(5.5f, 8);
	private static final Range SLEEP_RANGE = new Range(21, 25.5f);
	private static final float NO_SLEEP_CHANCE = 0.05f;
	private static final long CHECK_DELAY_MS = 5000;
	/**
	 * Chance, at each check in the dark, that one room flips: its light goes out early, or comes
	 * on in its sleeping hours, until it flips back.
	 */
	private static final float FLIP_CHANCE = 0.5f;

	public BuildingWindowSheet windowSheet;

	private Moment myMoment;
	private LocationInfo myLocationInfo;
	private boolean myIsPlay = false;
	private Timer myTimer = new Timer(CHECK_DELAY_MS);
	private SunMoonStateComputer myComputer = new SunMoonStateComputer();

	private float[] myDarkElevations;
	private float[] myWakeTimes;
	private float[] mySleepTimes;
	private boolean[] myNoSleeps;
	private boolean[] myFlips;
	private boolean myIsDark = false;

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	private EventListener onTimerTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (myIsDark && myFlips != null && Math.random() < FLIP_CHANCE) {
				int room = (int) (Math.random() * myFlips.length);
				myFlips[room] = !myFlips[room];
			}
			update();
		}
	};

	public BuildingLights(int windowCount) {
		windowSheet = new BuildingWindowSheet(windowCount);
		windowSheet.name = "windowSheet";
		addChild(windowSheet);
		myTimer.onTick.add(onTimerTick);
	}

	public void setMoment(Moment moment) {
		if (myMoment == moment) return;
		if (myMoment != null) myMoment.onChange.remove(onMomentChange);
		myMoment = moment;
		if (myMoment != null && stage != null) myMoment.onChange.add(onMomentChange);
		update();
	}

	public void setLocationInfo(LocationInfo info) {
		myLocationInfo = info;
		update();
	}

	/**
	 * The transform of a light at the buildings' distance; the lamp colours of the windows go
	 * through it.
	 */
	public void updateAirColorTransform(float[] ctv) {
		setColorTransform(ctv);
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		updateTimer();
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	@Override
	protected void doStageAdded() {
		if (myMoment != null) myMoment.onChange.add(onMomentChange);
		updateTimer();
		update();
	}

	@Override
	protected void doStageRemoved() {
		if (myMoment != null) myMoment.onChange.remove(onMomentChange);
		updateTimer();
	}

	@Override
	protected void doDispose() {
		if (myMoment != null) myMoment.onChange.remove(onMomentChange);
		myTimer.stop();
		myTimer.onTick.remove(onTimerTick);
		super.doDispose();
	}

	private void updateTimer() {
		boolean run = myIsPlay && stage != null && !isDisposed();
		if (run == myTimer.isRunning()) return;
		if (run) myTimer.start();
		else myTimer.stop();
	}

	private void randomiseRooms(int n) {
		myDarkElevations = new float[n];
		myWakeTimes = new float[n];
		mySleepTimes = new float[n];
		myNoSleeps = new boolean[n];
		myFlips = new boolean[n];
		for (int i = 0; i < n; i++) {
			myDarkElevations[i] = RandomUtil.range(DARK_ELEVATION_RANGE);
			myWakeTimes[i] = RandomUtil.range(WAKE_RANGE);
			// Bedtimes past 24 wrap into the small hours.
			mySleepTimes[i] = RandomUtil.range(SLEEP_RANGE) % 24;
			myNoSleeps[i] = Math.random() < NO_SLEEP_CHANCE;
		}
	}

	private void update() {
		if (myMoment == null || !windowSheet.isComplete()) return;
		int n = windowSheet.getRoomCount();
		if (myFlips == null || myFlips.length != n) randomiseRooms(n);

		// An unknown place is in daylight, so nothing lights.
		double elevation = Double.NaN;
		if (myLocationInfo != null) {
			myComputer.setGmt(myMoment.requestGmt());
			elevation = myComputer.computeSunPosition(myLocationInfo.getEarthPosition()).elevation;
		}
		float hour = myMoment.getLocalRealHour();

		myIsDark = false;
		for (int i = 0; i < n; i++) {
			boolean dark = elevation < myDarkElevations[i];
			if (dark) myIsDark = true;
			boolean awake = myNoSleeps[i] || !TimeUtil.isTimeInside(hour, mySleepTimes[i], myWakeTimes[i]);
			windowSheet.setRoomOn(i, dark && awake != myFlips[i]);
		}
	}
}
