/*
 * Models a landscape actor that walks and draws through an ArmatureBody, which is given via
 * setBody after construction. The body must be set before speed or scale changes or being added to
 * the stage, because those paths use it. On being added, the creature subscribes to stage-model
 * changes, starts tap handling and applies depth-based lighting, and removal undoes the
 * subscriptions. Speed, scale and direction feed xSpeed, zSpeed and the animation time scale.
 * Leaving the scene either disposes the creature or dispatches an exit signal.
 */
package yo.lib.town.creature;

import rs.lib.D;
import rs.lib.actor.Actor2dEvent;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.street.StreetLife;

public class Creature extends LandscapeActor {

	public static final String EVENT_EXIT = "exit";

	protected static int ourNameCounter = 0;

	protected ArmatureBody myBody;

	public String[] tapSoundNames;

	public float vectorScale;

	private TapListener.Handler onTap = new TapListener.Handler() {

		@Override
		public void handle (RsMotionEvent e) {
			doTap(e);

		}
	};

	private EventListener handleStageModelChange = new EventListener() {

		@Override
		public void onEvent (Event e) {
			onStageModelChange((DeltaEvent)e);
		}
	};

	public Signal onExit = new Signal();

	public boolean profileProjection = false;

	public boolean autoDisposeOnExit = false;

	protected float mySpeed = 1;

	/**
	 * NaN until a preferred speed is set. Since NaN never equals itself, the equality guard in
	 * setPreferredSpeed cannot short-circuit while it is unset.
	 */
	private float myPreferredSpeed = Float.NaN;

	public float targetSpeed = Float.NaN;

	public float acceleration = Float.NaN;

	/**
	 * Divides into zSpeed and multiplies into the animation time scale, so it ties walk speed to
	 * animation pace.
	 */
	public float animationXSpeed = 1;

	public float animationZSpeed = 1;

	protected float myIdentityScale = 1;

	public float tapVolumeFactor = .1f;

	protected Point myTempPoint = new Point();

	private TapListener myTapListener = new TapListener();

	protected StreetLife myStreetLife;

	protected Weather myTestWeather;

	/**
	 * When both are given, a landscape in the context replaces the street life's landscape,
	 * because it is applied second.
	 */
	public Creature (CreatureContext context) {
		// Starts with no parent and a fresh empty container, which the body later adopts as its
		// drawing target.
		super(null, new DisplayObjectContainer());
		setInteractive(true);

		if (context.streetLife != null) {
			StreetLife streetLife = context.streetLife;
			myStreetLife = streetLife;
			setProjector(streetLife.projector);
			setLandscape(streetLife.getLandscape());
		}

		if (context.landscape != null) {
			setLandscape(context.landscape);
		}

		if(context.weather != null) {
			myTestWeather = context.weather;
		}

		setZOrderUpdateEnabled(true);

	}

	@Override
	protected void doDispose () {
		// Guards against a second dispose: it logs and returns without touching state.
		if (isDisposed()) {
			D.severe("Creature.dispose(), already disposed, skipped");
			return;
		}

		if (parent != null) {
			parent.removeChild(this);
		}

		// A running script is cancelled before the reference is dropped, so it cannot keep driving
		// a disposed actor.
		if (myScript != null) {
			if (myScript.isRunning()) {
				myScript.cancel();
			}
			myScript = null;
		}

		if (myBody == null) {
			D.severe("myBody is null unexpectedly");
			return;
		}

		// The body is disposed before base-class disposal.
		myBody.dispose();
		myBody = null;

		super.doDispose();
	}

	@Override
	protected void doAdded () {
		super.doAdded();

		// Subscribes only when a landscape is known. doRemoved mirrors this check, so subscribe
		// and unsubscribe stay paired.
		if (myLandscape != null) {
			myLandscape.getStageModel().onChange.add(handleStageModelChange);
		}

		autoSizeAndHitArea();

		myTapListener.add(this, onTap);

		// Tints right away so the creature matches the current light without waiting for a change
		// event.
		updateLight();
	}

	@Override
	protected void doRemoved () {
		if (myLandscape != null) {
			myLandscape.getStageModel().onChange.remove(handleStageModelChange);
		}
		myTapListener.remove();

		super.doRemoved();
	}

	/**
	 * Empty here; subclasses override it to react to taps forwarded by onTap.
	 */
	protected void doTap (RsMotionEvent e) {
	}

	protected void onStageModelChange (DeltaEvent e) {
		// Events that arrive after disposal are dropped, because updateLight uses the body.
		if (isDisposed()) {
			return;
		}

		YoStageModelDelta d = (YoStageModelDelta)e.delta;

		// Only a full change or a light change triggers a retint.
		if (d.all || d.light) {
			updateLight();
		}
	}

	public void setBody (ArmatureBody body) {
		myBody = body;
	}

	public ArmatureBody getBody () {
		return myBody;
	}

	/**
	 * The equality guard skips recomputing the time scale. A real change needs myBody to be set.
	 */
	public void setSpeed (float value) {
		if (mySpeed == value) return;

		mySpeed = value;
		updateTimeScale();
	}

	public float getSpeed () {
		return mySpeed;
	}

	@Override
	public void setDirection (int value) {
		// Only zSpeed is refreshed here. xSpeed also depends on direction but is left until
		// updateXSpeed is called.
		super.setDirection(value);
		updateZSpeed();
	}

	public void setPreferredSpeed (float speed) {
		if (myPreferredSpeed == speed) return;

		myPreferredSpeed = speed;
	}

	public float getPreferredSpeed () {
		return myPreferredSpeed;
	}

	private void updateTimeScale () {
		// Uses the absolute scale, so a mirrored negative scale doesn't change the pace. Example:
		// speed 2, animationXSpeed 1, scale -0.5 and slowFactor 1 give 2*1/0.5/1 = 4.
		float dx = mySpeed * animationXSpeed / Math.abs(getScale()) / D.slowFactor;
		myBody.setTimeScale(dx);
	}

	@Override
	public void setScale (float value) {
		// The base scale is set first, so the speed and time-scale updates below read the new
		// value.
		super.setScale(value);

		updateXSpeed();
		updateZSpeed();
		updateTimeScale();
	}

	/**
	 * Records the creature's natural scale and applies it. Later direct setScale calls don't
	 * change the stored identity scale.
	 */
	public void setIdentityScale (float value) {
		if (myIdentityScale == value) return;

		myIdentityScale = value;
		setScale(value);
	}

	public float getIdentityScale () {
		return myIdentityScale;
	}

	/**
	 * Must be called after speed or scale change.
	 * 
	 */
	public void updateXSpeed () {
		// Example: speed 1, zScale 0.5 and a direction sign of -1 give xSpeed -0.5.
		xSpeed = getSpeed() * getZScale() * getDirectionSign();
	}

	/**
	 * Must be called after speed change.
	 * 
	 */
	public void updateZSpeed () {
		// Example: speed 2, animationXSpeed 1, animationZSpeed 0.5 and sign 1 give zSpeed 4.
		zSpeed = getSpeed() * animationXSpeed / animationZSpeed * getDirectionSign();
	}

	protected void updateLight () {
		if (myLandscape != null) {
			// Depth in meters. Example: z 500 at 50 pixels per meter gives 10.
			float depth = getZ() / myLandscape.pixelsPerMeter;

			// The body's color-transform buffer is requested, then filled by the stage model for
			// this depth, then applied to the display.
			float[] ct = myBody.display.requestColorTransform();
			myLandscape.getStageModel().findColorTransform(ct, depth);
			myBody.display.applyColorTransform();
		}
	}

	public void exited () {
		// Exactly one path runs. An auto-disposing creature disposes without dispatching the exit
		// signal.
		if (autoDisposeOnExit) {
			dispose();
		}
		else {
			Actor2dEvent e = new Actor2dEvent(EVENT_EXIT, this);
			onExit.dispatch(e);
		}
	}

	public StreetLife getStreetLife () {
		return myStreetLife;
	}

	protected void makeTapSound () {
		// Returns without sound when there is no landscape, no sound pool or no configured names.
		if(myLandscape == null) {
			return;
		}

		RsSoundPool pool = myLandscape.getYoStage().getSoundPool();

		if(pool == null || tapSoundNames == null) {
			return;
		}

		// A random name from tapSoundNames, looked up under the "yolib/" prefix.
		RsSoundPool.Sound sound = pool.requestSound("yolib/" + RandomUtil.arrayValue(tapSoundNames));

		// Maps screen x to pan: the left edge gives -1, the middle 0 and the right edge 1, clamped
		// below.
		float ps = getScreenX() / myLandscape.getWidth();
		float p = ps * 2 - 1;

		// Base volume is four times the factor, so 0.1 gives 0.4. It is then scaled by the
		// inverse-square ratio of identityVolumeZ to z: identity 100 and z 200 give a quarter, so
		// 0.1.
		float v = tapVolumeFactor * 4;
		if(myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			v *= (myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ) / (myZ * myZ);
		}

		sound.pan = Math.min(1, Math.max(-1, p));
		sound.volume = Math.min(1, Math.max(0, v));
		sound.start();
	}
}
