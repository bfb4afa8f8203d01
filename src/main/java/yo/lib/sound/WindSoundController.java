package yo.lib.sound;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsGaplessLoop;

import yo.lib.stage.util.DynamicWindModel;

/**
 * The sound of the wind, as loud as the wind that moves the stage blows: silent up to MIN_SPEED,
 * full at MAX_SPEED. With leavesSupport the leaves rustle along in the seasons that have them.
 * update() takes the context's season; the wind's changes come on their own.
 */
public class WindSoundController {
	private static final String WIND_PATH = "yolib/wind_universal1.ogg";
	private static final String LEAVES_PATH = "yolib/leaves_universal1.ogg";
	// m/s
	private static final float MIN_SPEED = 2;
	private static final float MAX_SPEED = 15;
	private static final float LEAVES_VOLUME = 0.5f;

	/**
	 * The landscape has leafy trees that rustle in the wind.
	 */
	public boolean leavesSupport = true;

	private UniversalSoundContext myContext;
	private DynamicWindModel myWindModel;
	private RsGaplessLoop myWindLoop;
	private RsGaplessLoop myLeavesLoop;

	private EventListener onWindChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public WindSoundController(UniversalSoundContext context, DynamicWindModel windModel) {
		myContext = context;
		myWindModel = windModel;
		myWindModel.onChange.add(onWindChange);
	}

	public void dispose() {
		myWindModel.onChange.remove(onWindChange);
		if (myWindLoop != null) {
			myContext.disposeLoop(myWindLoop);
			myWindLoop = null;
		}
		if (myLeavesLoop != null) {
			myContext.disposeLoop(myLeavesLoop);
			myLeavesLoop = null;
		}
	}

	public void update() {
		float speed = Math.abs(myWindModel.getSpeed());
		float volume = Math.max(0, Math.min(1, (speed - MIN_SPEED) / (MAX_SPEED - MIN_SPEED)));
		boolean haveWind = volume > 0;
		if (haveWind && myWindLoop == null) myWindLoop = myContext.createLoop(WIND_PATH);
		if (myWindLoop != null) {
			myWindLoop.setVolume(volume);
			myWindLoop.run(haveWind);
		}

		boolean haveLeaves = haveWind && leavesSupport && myContext.seasonId != null && !"winter".equals(myContext.seasonId);
		if (haveLeaves && myLeavesLoop == null) myLeavesLoop = myContext.createLoop(LEAVES_PATH);
		if (myLeavesLoop != null) {
			myLeavesLoop.setVolume(volume * LEAVES_VOLUME);
			myLeavesLoop.run(haveLeaves);
		}
	}
}
