/*
 * Draws a floating Death figure that fades in, bobs on a sine wave, can be tapped to flap upward
 * and play a random sound, and then fades out and reports completion through onFinish. start()
 * sets the float state and arms a countdown. Each tick() moves alpha toward a target chosen by
 * updateFade() from the ambient light and the active flag. When the countdown runs out, the figure
 * goes inactive and the target drops to 0. Reaching alpha 0 while inactive calls finish(), which
 * stops all further ticking until start() is called again.
 */
package yo.lib.effects.halloween;

import rs.lib.color.CtvUtil;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Death extends LandscapeActor {

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
			// Recolors on full or light changes only; updateLight also refreshes the fade target,
			// so day/night switches retarget alpha.
			if(delta.all || delta.light) updateLight();
		}
	};
	
	private TapListener.Handler onTap = new TapListener.Handler() {
		@Override
		public void handle(RsMotionEvent e) {
			wingsFlap();
			makeTapSound();
		}
	};
	
	public String[] tapSoundNames = new String[] {
			"man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1",
	};

	private static final int IDLE = 0;
	private static final int FLOAT = 1;
	private static final int FINISH = 2;
	public Signal onFinish = new Signal();
	private int myState = IDLE;
	public float floatDelayMs = 5000;
	private float myFloatTimerMs = -1;
	private boolean myActive = false;
	private float myTargetAlpha = 1;
	/**
	 * Alpha change per millisecond: a full fade from 0 to 1 takes 1 / 0.0002 = 5000 ms.
	 */
	private float myAlphaSpeed = 0.0002f;
	private float myYPhase = 0;
	/**
	 * Phase added per tick, not scaled by delta, so one bob cycle always takes 100 ticks.
	 */
	private float myYPhaseSpeed = 0.01f;
	private float myBaseY = 0;
	private float myFlyAltitude = 0;
	public float identityVolumeZ = Float.NaN;
	private float[] ct = CtvUtil.createVector();
	private float[] airCt = CtvUtil.createVector();

	private TapListener myTapListener = new TapListener();

	private DisplayObject myBodyOb;

	private DisplayObject myFaceOb;

	public Death(Landscape landscape, DisplayObject c) {
		super(landscape, c);
		name = "death";
		setInteractive(true);
		
		myBodyOb = getContainer().getChildByName("body");
		myBodyOb.setAlpha(0.6f);
		myFaceOb = getContainer().getChildByName("face");
		
		// Paired with the removal in doDispose; without it the stage model would keep calling into
		// a disposed actor.
		landscape.getStageModel().onChange.add(onStageModelChange);
		updateLight();
		
		// Starts invisible, and tick() fades it in after start().
		setAlpha(0);
		myTapListener.add(this, onTap);
	}
	
	@Override
	public void doDispose() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myTapListener.remove();
		super.doDispose();
	}

	@Override
	public void tick(float delta) {
		super.tick(delta);

		if(myState == FINISH) return;

		// Steps alpha toward the target by myAlphaSpeed * delta. If the step passes the target,
		// alpha is snapped to it, so it never oscillates around the target.
		if(getAlpha() != myTargetAlpha) {
			float direction = myAlphaSpeed * delta;
			if(myTargetAlpha < getAlpha()) direction = -direction;
			setAlpha(getAlpha() + direction);
			if((direction > 0) == (getAlpha() > myTargetAlpha)) {
				setAlpha(myTargetAlpha);
				// Finishing is tied to the fade-out reaching 0, not to the timer, so the figure
				// disappears visibly before onFinish fires.
				if(myTargetAlpha == 0 && !myActive) finish();
			}
		}

		if(myState == FLOAT) {
			myFloatTimerMs -= delta;
			// On timeout the figure goes inactive and updateFade sets the target to 0, giving a
			// fade-out. If it is already invisible, it finishes at once, because the alpha branch
			// above would never run again.
			if(myFloatTimerMs < 0) {
				myFloatTimerMs = -1;
				myActive = false;
				if(getAlpha() == 0) {
					finish();
					return;
				}
				updateFade();
			}


			// A flap sets ySpeed negative, and each tick adds a positive pull scaled by depth.
			// Altitude is clamped to at most 0, and once it is back at 0 the flight stops.
			if(ySpeed != 0) {
				ySpeed += 0.00002f * getZScale() * myLandscape.getVectorScale() * delta;
				myFlyAltitude = Math.min(0, myFlyAltitude + ySpeed * delta);
				if(myFlyAltitude == 0) ySpeed = 0;
			}

			myYPhase = (myYPhase + myYPhaseSpeed) % 1;
			// Amplitude is 10 units times the depth and vector scale. At both scales equal to 1, y
			// swings up to 10 on either side of myBaseY plus the flight altitude.
			setY((float)(myBaseY - (myFlyAltitude + Math.sin(myYPhase * Math.PI * 2) * 10 * getZScale() * myLandscape.getVectorScale())));
		}
	}

	public void start() {
		myActive = true;
		myState = FLOAT;
		myFloatTimerMs = floatDelayMs;
		// The current y becomes the rest line for the bob and flight offsets. finish() restores
		// it.
		myBaseY = getY();
		myFlyAltitude = 0;
		ySpeed = 0;
		updateFade();
	}

	private void finish() {
		setY(myBaseY);
		myState = FINISH;
		onFinish.dispatch(null);
	}

	private void updateLight() {
		if(myLandscape == null) return;

		float d = distance; 
		// Falls back to a distance derived from z when no explicit distance is set.
		if(Float.isNaN(d)) d = getZ() / myLandscape.pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(ct, d);
		myLandscape.getStageModel().findColorTransform(airCt, d, "light");
		myBodyOb.setColorTransform(ct);
		myFaceOb.setColorTransform(airCt);

		updateFade();
	}

	private void updateFade() {
		boolean isNight = myLandscape.getStageModel().light.findAmbientLightLuminance() < 0.5;
		if(isNight && myActive) {
		}
		// Fully opaque when ambient luminance is below 0.5, 0.7 otherwise, and 0 once inactive.
		myTargetAlpha = isNight ? 1 : 0.7f;
		if(!myActive) myTargetAlpha = 0;
	}


	public void wingsFlap() {
		ySpeed = (float)(-0.15 * getZScale() * myLandscape.getVectorScale());
		// Each flap extends the remaining float time by 5000 ms.
		myFloatTimerMs += 5000;
	}

	private void makeTapSound() {
		Landscape ls = getLandscape();
		RsSoundPool sp = ls.getYoStage().getSoundPool();
		if(sp == null) return;
	
		RsSoundPool.Sound sound = sp.requestSound("yolib/" + RandomUtil.arrayValue(tapSoundNames));
		float x = getScreenX();
		float panFactor = x / myLandscape.getWidth();
		// Maps screen x from the range 0 to width onto a pan from -1 to 1. For example, x = width
		// / 4 gives 0.25 * 2 - 1 = -0.5.
		float pan = panFactor * 2 - 1;
	
		if(Float.isNaN(identityVolumeZ)) throw new Error("identityVolumeZ is not defined");
		// Volume falls with the square of depth relative to identityVolumeZ. At myZ equal to
		// identityVolumeZ the volume is 0.4. At half that depth it is 1.6, which is clamped to 1
		// below.
		float distFactor = identityVolumeZ * identityVolumeZ / (myZ * myZ);
		float volume = 0.4f * distFactor;
		
		sound.pan = Math.min(1, Math.max(-1, pan));
		sound.volume = Math.min(1, Math.max(0, volume));
		sound.start();
	}

}
