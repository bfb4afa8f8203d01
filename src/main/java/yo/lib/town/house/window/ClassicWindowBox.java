/*
 * Runs small animated scenes inside a lit window by alternating a random pause with one randomly
 * chosen action: a figure walking past, a figure coming to the window, or a cat shadow on the
 * sill. When the delay script finishes it calls startNextAction, and when an action script
 * finishes it calls startDelay, so the two listeners form an endless loop that a cancelled script
 * stops. myScript holds whichever script is current, so play changes, detach and taps all act on
 * it. Each script object is built on first use and reused, and its finish listener is added only
 * when it is built.
 */
package yo.lib.town.house.window;

import rs.lib.Range;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;
import rs.lib.sound.RsSoundPool;
import rs.lib.texture.SpriteTree;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModel;
import yo.lib.town.house.House;

public class ClassicWindowBox extends WindowBox {
	/**
	 * Reference distance at which sprites get scale 1; scale is IDENTITY_DISTANCE /
	 * house.distance, so a house at distance 450 draws figures at 0.5.
	 */
	private static final float IDENTITY_DISTANCE = 225;
	private static boolean DEBUG = false;
	/**
	 * Bounds for the random pause between actions, picked by RandomUtil.range in startDelay and
	 * handed to DelayScript.setDelay.
	 */
	private static final Range DELAY_RANGE = new Range(500, 120000);

	/**
	 * Minimum window height, in unscaled vector units, that figures are placed against; shorter
	 * windows push the figure further down so it is not drawn too high.
	 */
	private static final float MIN_VECTOR_HEIGHT = 24;

	/**
	 * Keys for walking figures; the front keys below are chosen separately, so a scene's profile
	 * and front sprites need not match.
	 */
	private static final String[] PROFILE_NAMES = new String[]{
		"ManThinProfile",
		"ManThickProfile",
		"WomanOnionProfile",
		"WomanShortHairProfile"};

	private static final String[] FRONT_NAMES = new String[]{
		"ManThinFront",
		"ManThickFront",
		"WomanOnionFront",
		"WomanShortHairFront"};

	private static final String[] HALLOWEEN_NAMES = new String[]{
		"Skeleton"};

	private CatSillScript myCatSillScript;
	private ComeOutScript myComeOutScript;
	private DelayScript myDelayScript;
	private PassThroughScript myPassThroughScript;
	private Script myScript;
	
	/**
	 * The cancelled check stops a delay cancelled by detach from starting a new action.
	 */
	private EventListener onDelayFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Script.ScriptEvent e = (Script.ScriptEvent) event;
			if (!e.script.isCancelled()) startNextAction();
		}
	};

	/**
	 * As with the delay listener, a cancelled action does not restart the pause, which ends the
	 * loop.
	 */
	private EventListener onActionFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Script.ScriptEvent e = (Script.ScriptEvent) event;
			if (!e.script.isCancelled()) startDelay();
		}
	};


	public ClassicWindowBox(Window window) {
		super( window );
		window.setBox(this);
		myInvalidateOnContentVisible = false;
	}

	@Override
	protected void doDispose() {
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean value) {
		// The first play with no current script starts the loop; later calls only pause or resume
		// the current script.
		if (value && myScript == null) startDelay();
		if (myScript != null) myScript.setPlay(value);
	}

	@Override
	public void attach() {
	}
	@Override
	public void detach() {
		// The delay script is dropped along with its listener, so the next startDelay builds a
		// fresh one and adds the listener again; action scripts keep theirs and are reused.
		if (myDelayScript != null) {
			myDelayScript.onFinishSignal.remove(onDelayFinish);
			myDelayScript = null;
		}
		if (myScript != null) {
			if (myScript.isRunning()) myScript.cancel();
			myScript = null;
		}
	}

	private void startDelay () {
		if (myDelayScript == null) {
			Ticker ticker = myWindow.getRoom().getHouse().getTicker();
			myDelayScript = new DelayScript(1000L);
			myDelayScript.setTicker(ticker);
			myDelayScript.onFinishSignal.add(onDelayFinish);
		}
		// Copies the box's play state so a paused box does not count down.
		myDelayScript.setPlay(myIsPlay);
		// A new pause length is drawn each time; with DEBUG set the pause is zero.
		long delay = (long) RandomUtil.range(DELAY_RANGE);
		if (DEBUG) delay = 0;
		myDelayScript.setDelay(delay);
		myScript = myDelayScript;
		myScript.start();
	}

	private void startNextAction () {
		// Weighted pick: below 0.7 walks past (70%), below 0.9 comes to the window (20%),
		// otherwise the cat (10%); for example r = 0.85 runs startComeOut.
		float r = (float) Math.random();

		Runnable runnable =
				r < .7 ? startPassThrough :
				r < .9 ? startComeOut :
					startCatSill;

		runnable.run();
	}

	private Runnable startPassThrough = new Runnable() {

		@Override
		public void run() {

			House house = myWindow.getHouse();
			SpriteTree spriteTree = house.getSpriteTree();
			
			Landscape landscape = house.getLandscape();
			float vectorScale = landscape.getVectorScale();

			float scale = IDENTITY_DISTANCE / house.distance;

			if (myPassThroughScript == null) {

				Ticker ticker = house.getTicker();

				myPassThroughScript = new PassThroughScript(ClassicWindowBox.this);
				myPassThroughScript.setTicker(ticker);
				myPassThroughScript.onFinishSignal.add(onActionFinish);
			}

			PassThroughScript script = myPassThroughScript;
			script.setPlay(myIsPlay);

			// Offset below the window's bottom edge where the figure stands.
			float y = 2 * scale * vectorScale;

			// Example with scale 1 and vector scale 1: a window 20 high gets y = 2 + (24 − 20) =
			// 6, so the figure stands at 26.
			if (getHeight() < MIN_VECTOR_HEIGHT * scale * vectorScale) y += MIN_VECTOR_HEIGHT * scale * vectorScale - getHeight();

			// Math.random is below 1, so the index stays within 0..3.
			int index = (int) (PROFILE_NAMES.length * Math.random());
			String key = PROFILE_NAMES[index];

			boolean flip = false;

			// notable date 1 is Halloween
			if (myWindow.getRoom().getHouse().getLandscape().getStageModel().getDay().isNotableDate(1)) {
				index = (int) (HALLOWEEN_NAMES.length * Math.random());
				key = HALLOWEEN_NAMES[index];
				// Skeletons are raised by up to 10 × scale × vectorScale.
				y -= 10 * scale * Math.random() * vectorScale;
				flip = Math.random() < .5;
			}

			DisplayObject mc = spriteTree.buildDobForKey(key);
			mc.name = key;
			mc.setScaleX(scale);
			mc.setScaleY(scale);

			if (flip) mc.setScaleX(-mc.getScaleX());
			
			mc.setY(getHeight() + y);
			script.setMc(mc);
			// Base speed comes from RandomUtil.range2 and is scaled by vectorScale; in 5% of runs
			// the wider range2(50, 50) is used instead.
			script.speed = RandomUtil.range2(25, 25) * vectorScale;
			
			if (Math.random() < .05) {
				script.speed = RandomUtil.range2(50, 50) * vectorScale;
			}
			
			script.left = 0;
			script.right = getWidth();

			// Half the time the figure walks the other way; mirroring and negating speed together
			// keep it facing its direction, and this can undo the Halloween flip.
			if (Math.random() > .5) {
				mc.setScaleX(-mc.getScaleX());
				script.speed = -script.speed;
			}

			// Speed is scaled last, so figures in farther houses move more slowly.
			script.speed *= scale;

			myScript = script;
			myScript.start();
		}
	};

	private Runnable startComeOut = new Runnable() {

		@Override
		public void run() {
			House house = myWindow.getHouse();
			
			SpriteTree spriteTree = house.getSpriteTree();
			
			Landscape landscape = house.getLandscape();
			float vectorScale = landscape.getVectorScale();

			float scale = IDENTITY_DISTANCE / house.distance;

			Ticker ticker = myWindow.getRoom().getHouse().getTicker();

			if (myComeOutScript == null) {
				myComeOutScript = new ComeOutScript(ClassicWindowBox.this);
				myComeOutScript.setTicker(ticker);
				myComeOutScript.onFinishSignal.add(onActionFinish);
			}

			ComeOutScript script = myComeOutScript;
			script.setPlay(myIsPlay);

			int index = (int) (FRONT_NAMES.length * Math.random());
			String key = FRONT_NAMES[index];

			// 2 for women, 1 for men
			int isManValue = key.indexOf("Woman") == 0 ? 2 : 1;
			myComeOutScript.subjectType = isManValue; 
			float y = 1 * scale * vectorScale;

			if (getHeight() < MIN_VECTOR_HEIGHT * scale * vectorScale) y += MIN_VECTOR_HEIGHT * scale * vectorScale - getHeight();

			YoStageModel stageModel = myWindow.getRoom().getHouse().getLandscape().getStageModel();
			script.flip = false;
			if (stageModel.getDay().isNotableDate(1)) {
				index = (int) (HALLOWEEN_NAMES.length * Math.random());
				key = HALLOWEEN_NAMES[index];
				script.flip = Math.random() < .5;
			}

			DisplayObject mc = spriteTree.buildDobForKey(key);
			script.symbolScale = scale;
			script.setMc(mc);
			script.left = 0;
			script.right = getWidth();
			// Start and end heights are equal, so this scene keeps the figure at one level.
			script.y1 = script.y2 = getHeight() + y;

			myScript = script;
			myScript.start();
		}
	};

	private Runnable startCatSill = new Runnable() {

		@Override
		public void run() {
			House house = myWindow.getHouse();
			SpriteTree spriteTree = house.getSpriteTree();
			Ticker ticker = myWindow.getRoom().getHouse().getTicker();

			float scale = IDENTITY_DISTANCE / house.distance;

			if (myCatSillScript == null) {
				myCatSillScript = new CatSillScript(ClassicWindowBox.this);
				myCatSillScript.setTicker(ticker);
				myCatSillScript.onFinishSignal.add(onActionFinish);
			}
			CatSillScript script = myCatSillScript;
			script.setPlay(myIsPlay);

			DisplayObject mc = spriteTree.buildDobForKey("CatShadow");
			mc.setScaleX(scale);
			mc.setScaleY(scale);

			if (Math.random() > .5) mc.setScaleX(-mc.getScaleX());
			script.setMc(mc);
			script.left = 0;
			script.right = getWidth();
			float y = getHeight();
			// The cat starts one sprite height below the window's bottom edge (y1) and has y2 at
			// the edge itself.
			script.y1 = y + DisplayUtil.hackGetHeight(mc);
			script.y2 = getHeight();

			myScript = script;
			myScript.start();
		}
	};

	@Override
	public boolean handleWindowTap(boolean isNight) {
		makeTapSound(isNight);
		return false;
	}

	private Point myTempPoint = new Point();

	private void makeTapSound (boolean isNight) {
		
		// No scene has started yet, so there is nothing to sound.
		if (myScript == null) return;
		
		Landscape landscape = myWindow.getRoom().getHouse().getLandscape();
		RsSoundPool soundPool = landscape.getYoStage().getSoundPool();
		if (soundPool == null) return;

		String soundName = null;
		// Only daytime taps make a sound, and only during the come-out or cat scenes; a pause or a
		// walk-past stays silent.
		if (!isNight) {
			if (myScript == myComeOutScript) {
				soundName = myComeOutScript.tapSoundName;
			} else if (myScript == myCatSillScript) {
				soundName = myCatSillScript.tapSoundName;
			}
		}

		if (soundName != null) {

			RsSoundPool.Sound sound = soundPool.requestSound("yolib/" + soundName);

			myTempPoint.x = 0;
			DisplayObject targetCoordinateSpace = landscape;
			// Pan comes from the box's origin in landscape coordinates: x / width × 2 − 1 maps
			// 0..width to −1..1, clamped; x at 0.75 of the width gives 0.5.
			Point globalPoint = DisplayUtil.localToGlobal(this, myTempPoint);
			Point localPoint = DisplayUtil.globalToLocal(targetCoordinateSpace, globalPoint);
			sound.pan = Math.min(1, Math.max(-1, (localPoint.x / landscape.getWidth()) * 2 - 1));
			sound.volume = Math.min(1, Math.max(0, .2f));

			sound.start();
		}

	}
}
