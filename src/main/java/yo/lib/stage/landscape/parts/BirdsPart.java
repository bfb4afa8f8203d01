/*
 * Flies occasional flocks of birds across the landscape's land while the landscape plays. Ticking
 * is switched on by attach and play and off by detach and pause. Each tick either counts down the
 * pause before the next flock or moves the present flock sideways. A flock is disposed once every
 * bird has left the land's width. Light changes recolour the whole part through a colour transform
 * for its distance.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;
import java.util.Random;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Now and then a small flock of birds (birdType names their image in the shared landscape atlas)
 * crosses the landscape at the vector height above its content's origin, in daylight without
 * heavy precipitation, while the landscape plays. They take the light of their distance.
 */
public class BirdsPart extends LandscapePart {
	private static final float MIN_PAUSE_MS = 10000;
	private static final float MAX_PAUSE_MS = 30000;
	/**
	 * Pixels per millisecond at vector scale 1.
	 */
	private static final float SPEED = 0.06f;

	public String birdType = "bird";

	private float myVectorHeight = 0;
	private ArrayList<Sprite> myBirds = new ArrayList<Sprite>();
	private float myDirection = 1;
	/**
	 * Time left before the next try at a flock; it starts at the shortest pause, so the first try
	 * comes after 10 s of play.
	 */
	private float myPauseMs;
	private boolean myIsTicking = false;
	private Random myRandom = new Random();
	/**
	 * Reused buffer that findColorTransform fills, so updating the light allocates nothing.
	 */
	private float[] myCt = new float[8];

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			tick(stageModel.ticker.lastDeltaMs);
		}
	};

	public BirdsPart(float distance, String name, String anchor) {
		super(name, anchor);
		myDistance = distance;
		myPauseMs = MIN_PAUSE_MS;
	}

	/**
	 * Height of the flight above the content's origin, in vector units.
	 */
	public void setVectorHeight(float value) {
		myVectorHeight = value;
	}

	@Override
	protected void doAttach() {
		updateLight();
		setTicking(isPlay());
	}

	@Override
	protected void doDetach() {
		setTicking(false);
		// The flock goes with the attachment, so a new attach starts with no birds.
		removeBirds();
	}

	@Override
	protected void doPlay(boolean value) {
		setTicking(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void setTicking(boolean value) {
		// The guard keeps onTick from being added twice or removed when it was never added.
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) stageModel.ticker.onTick.add(onTick);
		else stageModel.ticker.onTick.remove(onTick);
	}

	private void updateLight() {
		stageModel.findColorTransform(myCt, myDistance);
		getDob().setColorTransform(myCt);
	}

	private boolean isFlightWeather() {
		return !stageModel.light.isDarkForHuman()
				&& stageModel.getSkyModel().getPrecipitationIntensity() < 1;
	}

	private void tick(float ms) {
		float width = getLandscape().getLand().getWidth();
		if (myBirds.isEmpty()) {
			myPauseMs -= ms;
			if (myPauseMs > 0) return;
			// When the pause runs out, the next pause is drawn from 10 to 30 s before the weather
			// is checked. In bad weather no flock starts and the part waits out the new pause.
			myPauseMs = MIN_PAUSE_MS + myRandom.nextFloat() * (MAX_PAUSE_MS - MIN_PAUSE_MS);
			if (isFlightWeather()) startFlock(width);
			return;
		}
		// At vector scale 1, a 16 ms frame moves each bird 0.06 * 16 = 0.96 px in the flight
		// direction.
		float dx = myDirection * SPEED * getVectorScale() * ms;
		boolean away = true;
		for (Sprite bird : myBirds) {
			bird.setX(bird.getX() + dx);
			// A bird still counts as present until it has fully passed the far edge: x >= width
			// going right, x <= -width of the bird going left.
			if (myDirection > 0 ? bird.getX() < width : bird.getX() > -bird.getWidth()) away = false;
		}
		if (away) removeBirds();
	}

	private void startFlock(float width) {
		TextureAtlas atlas = getLandscape().getYoStage().getCoreTextures().landscapeShareAtlasTask.getAtlas();
		myDirection = myRandom.nextBoolean() ? 1 : -1;
		// Three to five birds.
		int count = 3 + myRandom.nextInt(3);
		DisplayObjectContainer container = (DisplayObjectContainer) getDob();
		float scale = getVectorScale();
		for (int i = 0; i < count; i++) {
			Sprite bird = atlas.createImage(birdType);
			// A negative scaleX mirrors the image for a flock that flies left.
			bird.setScaleX(myDirection * scale);
			bird.setScaleY(scale);
			// the flock starts just off the side it comes from
			float offset = (i * 30 + myRandom.nextFloat() * 20) * scale;
			bird.setX(myDirection > 0 ? -offset - bird.getWidth() : width + offset);
			// Negative y places the bird above the content origin, up to 40 more vector units
			// higher, so the birds fly at uneven heights.
			bird.setY(-(myVectorHeight + myRandom.nextFloat() * 40) * scale);
			container.addChild(bird);
			myBirds.add(bird);
		}
	}

	private void removeBirds() {
		for (Sprite bird : myBirds) {
			bird.dispose();
		}
		myBirds.clear();
	}
}
