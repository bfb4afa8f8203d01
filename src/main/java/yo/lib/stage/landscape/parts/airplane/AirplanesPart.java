/*
 * While the landscape plays, a ticker listener counts down a pause; when it runs out and the sky
 * is not fully overcast, one random aircraft is built at a random distance and height and flies
 * across the land's width until it leaves, then it is disposed. setTicking keeps the listener
 * registered at most once, and attach, play and detach switch it. Light changes recolour the plane
 * by its distance.
 */
package yo.lib.stage.landscape.parts.airplane;

import java.util.Random;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.Range;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Now and then an airliner (one of the aircraft of the stage's "aircrafts" sprite tree) crosses
 * the sky of the landscape at a height within yRange (vector units above the content's origin) and
 * a distance within distanceRange (meters; the farther, the smaller and slower), while the
 * landscape plays and the sky is not overcast.
 */
public class AirplanesPart extends LandscapePart {
	private static final float MIN_PAUSE_MS = 20000;
	private static final float MAX_PAUSE_MS = 60000;
	/**
	 * Pixels per millisecond at 1000 m and vector scale 1.
	 */
	private static final float SPEED = 0.05f;
	private static final float REFERENCE_DISTANCE = 1000;

	public Range yRange = new Range(0, 0);
	public Range distanceRange = new Range(REFERENCE_DISTANCE, REFERENCE_DISTANCE);

	private DisplayObject myPlane;
	private float myDirection = 1;
	private float mySpeed;
	/**
	 * The first plane can come only after 20 s of ticking; later pauses are drawn in tick.
	 */
	private float myPauseMs = MIN_PAUSE_MS;
	private boolean myIsTicking = false;
	private Random myRandom = new Random();
	/**
	 * Filled by findColorTransform: multipliers in slots 0 to 3, offsets in 4 to 7.
	 */
	private float[] myCt = new float[8];

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			tick(stageModel.ticker.lastDeltaMs);
		}
	};

	public AirplanesPart() {
		super("airplanes");
	}

	@Override
	protected void doAttach() {
		setTicking(isPlay());
	}

	@Override
	protected void doDetach() {
		setTicking(false);
		removePlane();
	}

	@Override
	protected void doPlay(boolean value) {
		setTicking(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if ((delta.all || delta.light) && myPlane != null) updateLight();
	}

	private void setTicking(boolean value) {
		// Without this guard the listener could be added twice or removed while not added.
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) stageModel.ticker.onTick.add(onTick);
		else stageModel.ticker.onTick.remove(onTick);
	}

	private void tick(float ms) {
		float width = getLandscape().getLand().getWidth();
		if (myPlane == null) {
			myPauseMs -= ms;
			if (myPauseMs > 0) return;
			// The next pause is drawn even when the sky is overcast, so a cover of 1 skips this
			// plane and waits another 20 to 60 s.
			myPauseMs = MIN_PAUSE_MS + myRandom.nextFloat() * (MAX_PAUSE_MS - MIN_PAUSE_MS);
			if (stageModel.getSkyModel().getCloudCover() < 1) startPlane(width);
			return;
		}
		myPlane.setX(myPlane.getX() + myDirection * mySpeed * ms);
		// A plane flying right starts at x 0 and leaves past width; one flying left starts at
		// width and leaves below minus a quarter of width.
		if (myDirection > 0 ? myPlane.getX() > width : myPlane.getX() < -width / 4) removePlane();
	}

	private void startPlane(float width) {
		SpriteTree tree = getLandscape().getYoStage().getCoreTextures().aircraftsTask.getSpriteTree();
		if (tree == null) return;
		DisplayObjectContainer root = tree.requestRoot();
		int n = root.children.size();
		if (n == 0) return;
		DisplayObject plane = tree.buildDobForKey(root.getChildAt(myRandom.nextInt(n)).name);
		if (plane == null) return;
		float distance = random(distanceRange);
		// updateLight reads myDistance, so the plane is lit at its own distance.
		myDistance = distance;
		// Vector scale 1 and distance 2000 give scale 0.5 and speed 0.025 px/ms, so crossing a
		// width of 1000 takes 40000 ms.
		float scale = getVectorScale() * REFERENCE_DISTANCE / distance;
		myDirection = myRandom.nextBoolean() ? 1 : -1;
		mySpeed = SPEED * scale;
		// A negative x scale mirrors the plane so it faces left.
		plane.setScaleX(myDirection * scale);
		plane.setScaleY(scale);
		plane.setX(myDirection > 0 ? 0 : width);
		// The value is negated, so a larger yRange value puts the plane higher.
		plane.setY(-random(yRange) * getVectorScale());
		((DisplayObjectContainer) getDob()).addChild(plane);
		myPlane = plane;
		updateLight();
	}

	private float random(Range range) {
		return range.getStart() + myRandom.nextFloat() * (range.getEnd() - range.getStart());
	}

	private void updateLight() {
		stageModel.findColorTransform(myCt, myDistance);
		myPlane.setColorTransform(myCt);
	}

	private void removePlane() {
		if (myPlane == null) return;
		myPlane.dispose();
		myPlane = null;
	}
}
