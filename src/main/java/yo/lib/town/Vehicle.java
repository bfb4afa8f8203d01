/*
 * Runs one animated street vehicle: it is placed on a random or given street lane, moved
 * horizontally each tick with its wheels turned to match, tinted to the stage's current light, and
 * removed once it drives past its left or right limit. Placement goes through setStreetLocation,
 * which registers the vehicle with both the StreetLife and the lane's street. doDispose and exited
 * undo that registration. doAdded and doRemoved pair up the tap and stage-change listeners. Light
 * changes on the stage model trigger updateLight, and taps play a honk through the stage sound
 * pool.
 */
package yo.lib.town;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.RsDirection;
import rs.lib.actor.Actor2dEvent;
import rs.lib.color.CtvUtil;
import rs.lib.display.DisplayUtil;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.StreetLane;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class Vehicle extends LandscapeActor  {
	/**
	 * Only deltas that report all or light changes re-tint the vehicle, so unrelated stage changes
	 * skip the work of updateLight.
	 */
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent)e).delta;
			if (delta.all || delta.light) {
				updateLight();
			}
		}
	};
	
	protected boolean myIsDark;
	

	private TapListener myTapListener;
	private TapListener.Handler onTapHandler = new TapListener.Handler() {
		@Override
		public void handle(RsMotionEvent event) {
			onTap(event);
		}
	};
	private static int ourInstanceCounter = 0;
	private RsGaplessLoop myEngineSoundLoop;
	public String[] honkSoundNames;
	public String[] tapSoundNames;
	public Signal onStart = new Signal();
	public Signal onStop = new Signal();
	public Signal onExit = new Signal();
	public boolean disposeOnExit = true;
	protected float myLeft = Float.NaN;
	protected float myRight = Float.NaN;
	/**
	 * Holds IDLE, RUN or STOPPED; start moves it to RUN and stop to STOPPED.
	 */
	protected int myState = IDLE;
	protected float mySymbolScale = 1;
	/**
	 * Tint colours for the "colorLayer" and "colorLayer2" children, applied in updateLight.
	 */
	protected int myColor = -1;
	protected int myColor2 = -1;
	protected DisplayObject myWheel1;
	protected DisplayObject myWheel2;
	protected DisplayObject myWheel1RotatedPart;
	protected DisplayObject myWheel2RotatedPart;
	private float myWheelRadius = Float.NaN;
	/**
	 * Reciprocal of the scaled wheel radius, NaN when wheels do not rotate; tickMotion multiplies
	 * the distance moved by it to get the wheel turn.
	 */
	protected float myDxToAngleFactor;
	private DisplayObject myGroundLightMask;
	private float myIdentityWidth = Float.NaN;
	protected Point myGroundLightPoint;
	protected static final Range DEFAULT_SPEED_RANGE = new Range(0.08f, 0.15f);
	protected static final float DEFAULT_ACCELERATION = 0.0001f;
	/**
	 * NaN means no speed has been picked yet; randomise and setStreetLocation only draw one from
	 * mySpeedRange while it is still NaN.
	 */
	protected float myPreferredSpeed = Float.NaN;
	protected float myPreferredAcceleration = Float.NaN;
	/**
	 * Scratch colour vector reused by updateLight for each colour layer.
	 */
	protected float[] v;
	public static final String EVENT_START = "start";
	public static final String EVENT_STOP = "stop";
	public static final String EVENT_EXIT = "exit";
	public static final int IDLE = 0;
	public static final int RUN = 1;
	public static final int STOPPED = 2;

	protected StreetLife myStreetLife;
	
	private Range mySpeedRange;
	
	protected Point myTempPoint;
	private float myVolumeSpaceFactor = 1;
	private float mySoundFadeDistance = 0;
	
	public Vehicle(StreetLife streetLife, String symbolName, float scale) {
		super(streetLife.getLandscape(), streetLife.getActorsSpriteTree().buildDobForKey(symbolName));
		this.v = CtvUtil.createVector();
		this.myTempPoint = new Point();
		this.myLeft = Float.NaN;
		this.myRight = Float.NaN;
		this.myState = IDLE;
		this.mySymbolScale = 1;
		this.myColor = -1;
		this.myColor2 = -1;
		this.myWheelRadius = Float.NaN;
		this.myIdentityWidth = Float.NaN;
		this.myTapListener = new TapListener();
		this.myPreferredSpeed = Float.NaN;
		this.myPreferredAcceleration = Float.NaN;
		this.myLight = CtvUtil.createVector();
		this.myAirLight = CtvUtil.createVector();
		this.mySymbolScale = scale;
		this.myStreetLife = streetLife;
		this.setProjector(streetLife.projector);
		streetLife.getActorsSpriteTree();
		// The counter suffix gives each vehicle built from the same symbol a distinct name.
		this.name = ((DisplayObject)this.myContent).name + "-" + Vehicle.ourInstanceCounter;
		++Vehicle.ourInstanceCounter;
		this.setInteractive(true);
		this.myIdentityWidth = DisplayUtil.hackGetWidth(this.myContent);
		this.xSpeed = 0;
		this.setZOrderUpdateEnabled(true);
		float vectorScale = this.myLandscape.getVectorScale();
		// Scales the default speed range by the landscape's vector scale; with vectorScale 2 it
		// becomes 0.16 to 0.30.
		this.mySpeedRange = new Range(Vehicle.DEFAULT_SPEED_RANGE.getStart() * vectorScale, Vehicle.DEFAULT_SPEED_RANGE.getEnd() * vectorScale);
		this.myPreferredAcceleration = 0.0001f * vectorScale;
		// Also sets how far outside the land the exit limits from randomise lie, and the fade span
		// used for volume.
		this.mySoundFadeDistance = 500.0f * vectorScale;
		if (streetLife.getLandscape().getStageModel().soundManager != null) {
			this.updateSound();
		}
	}
	
	@Override
	public void doDispose() {
		// A second dispose is logged and ignored, so the lane and sound teardown below never runs
		// twice.
		if (isDisposed()) {
			D.severe("Vehicle.dispose(), already disposed, skipped, name=" + this.name);
			return;
		}
		// The mask is detached from whatever parent holds it, because layoutGroundLight works in
		// that parent's coordinates rather than assuming this vehicle.
		if (this.myGroundLightMask != null && this.myGroundLightMask.parent != null) {
			this.myGroundLightMask.parent.removeChild(this.myGroundLightMask);
			this.myGroundLightMask = null;
		}
		if (this.myLane != null) {
			this.myLane.street.remove(this);
			this.myLane = null;
		}
		if (myEngineSoundLoop != null) {
			myEngineSoundLoop.dispose();
			myEngineSoundLoop = null;
		}
		super.doDispose();
	}
	
	/**
	 * Fills in only the values that are still NaN, so values set earlier by the caller are kept.
	 * With a fade distance of 500 and a land width of 2000, the limits become -500 and 2500, and
	 * tickMotion exits the vehicle past them.
	 */
	public void randomise() {
		if (Float.isNaN(myPreferredSpeed) && mySpeedRange != null) {
			myPreferredSpeed = RandomUtil.range(mySpeedRange);
		}
		if (Float.isNaN(myLeft)) {
			myLeft = -mySoundFadeDistance;
		}
		if (Float.isNaN(myRight) && myLandscape != null) {
			myRight = myLandscape.getLand().getWidth() + mySoundFadeDistance;
		}
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		// Wheels are looked up by child name. A symbol without them leaves the fields null, and
		// updateLight and tickMotion then skip them.
		this.myWheel1 = getContainer().getChildByName("wheel1");
		this.myWheel2 = getContainer().getChildByName("wheel2");
		
		// The rotated parts are resolved only if setWheelRadius was called before the vehicle was
		// added; a radius set later never finds them.
		if (Float.isNaN(myWheelRadius)) {
			// Ok, we do not need to rotate wheels
		}
		else {
			this.myWheel1RotatedPart = this.myWheel1;
			// A wheel container with children turns only its "rotatedPart" child, while a plain
			// wheel turns as a whole.
			if (this.myWheel1 instanceof DisplayObjectContainer && ((DisplayObjectContainer)this.myWheel1).children.size() != 0) {
				// Cool, we can get here a "rotated" part of the wheel
				this.myWheel1RotatedPart = ((DisplayObjectContainer)this.myWheel1).getChildByName("rotatedPart");
			}
			this.myWheel2RotatedPart = this.myWheel2;
			if (this.myWheel2 instanceof DisplayObjectContainer && ((DisplayObjectContainer)this.myWheel2).children.size() != 0) {
				this.myWheel2RotatedPart = ((DisplayObjectContainer)this.myWheel2).getChildByName("rotatedPart");
			}
		}
		// The subclass hook runs before the listeners are attached and before the first
		// updateLight, so parts it builds get their initial tint.
		doInitVehicle();
		this.myTapListener.add(this, onTapHandler);
		this.getLandscape().getStageModel().onChange.add(onStageModelChange);
		updateLight();
	}

	protected void doInitVehicle() {
	}
	
	@Override
	protected void doRemoved() {
		// Detaches exactly the two listeners that doAdded registered, so a re-added vehicle does
		// not hold duplicates.
		this.myTapListener.remove();
		this.getLandscape().getStageModel().onChange.remove(onStageModelChange);
		super.doRemoved();
	}
	
	@Override
	public void setPlay(boolean resume) {
		super.setPlay(resume);
		// Pause and resume are passed on to the engine loop so it follows the actor's play state.
		if (myEngineSoundLoop != null) {
			myEngineSoundLoop.setPlay(resume);
			myEngineSoundLoop.run(true);
		}
	}
	
	public void start() {
		// A repeated start is a no-op, so onStart fires once per run.
		if (this.myState == RUN) {
			return;
		}
		this.myState = RUN;
		Actor2dEvent e = new Actor2dEvent(EVENT_START, this);
		this.onStart.dispatch(e);
	}

	/**
	 * Stops the vehicle dead by zeroing its speed. Unlike start, it dispatches onStop on every
	 * call.
	 */
	protected void stop() {
		this.xSpeed = 0.0f;
		this.myState = STOPPED;
		
		Actor2dEvent e = new Actor2dEvent(EVENT_STOP, this);
		this.onStop.dispatch(e);
	}
	
	public void exited() {
		// Listeners get the exit event while the vehicle is still registered and not yet disposed.
		Actor2dEvent e = new Actor2dEvent(EVENT_EXIT, this);
		this.onExit.dispatch(e);
		if (this.disposeOnExit) {
			this.myStreetLife.removeActor(this);
			this.dispose();
		}
	}

	protected float[] myLight;
	protected float[] myAirLight;
	protected StreetLane myLane;
	
	protected void updateLight() {
		// Distance is converted to meters before the colour lookup. The plain transform tints lit
		// surfaces, and the "light" transform in myAirLight is used for light-emitting parts.
		this.myIsDark = this.myLandscape.getStageModel().light.isDarkForHuman();
		float z = this.getZ();
		float ppm = this.getLandscape().pixelsPerMeter;
		z /= ppm;
		this.myLandscape.getStageModel().findColorTransform(this.myLight, z);
		this.myLandscape.getStageModel().findColorTransform(this.myAirLight, z, "light");
		DisplayObject body = this.getContainer().getChildByName("body");
		if (body != null) {
			body.setColorTransform(this.myLight);
		}
		DisplayObject front = this.getContainer().getChildByName("front");
		if (front != null) {
			front.setColorTransform(this.myLight);
		}
		DisplayObject back = this.getContainer().getChildByName("back");
		if (back != null) {
			back.setColorTransform(this.myLight);
		}
		DisplayObject wheel1 = this.myWheel1;
		if (wheel1 != null) {
			wheel1.setColorTransform(this.myLight);
		}
		DisplayObject wheel2 = this.myWheel2;
		if (wheel2 != null) {
			wheel2.setColorTransform(this.myLight);
		}
		DisplayObject colorLayer = this.getContainer().getChildByName("colorLayer");
		if (colorLayer != null) {
			// Combines the vehicle's own colour tint with the ambient light in the scratch vector
			// v; the same steps follow for colorLayer2.
			CtvUtil.colorLightTransform(this.v, this.myColor);
			CtvUtil.concatTransforms(this.v, this.myLight);
			colorLayer.setColorTransform(this.v);
		}
		DisplayObject colorLayer2 = this.getContainer().getChildByName("colorLayer2");
		if (colorLayer2 != null) {
			CtvUtil.colorLightTransform(this.v, this.myColor2);
			CtvUtil.concatTransforms(this.v, this.myLight);
			colorLayer2.setColorTransform(this.v);
		}
		DisplayObject headLight = this.myHeadLightMc;
		if (headLight != null) {
			// Headlights show only in the dark and glow with the air-light transform; otherwise
			// they are hidden and use the plain light.
			headLight.setVisible(this.myIsDark);
			headLight.setColorTransform(this.myIsDark ? this.myAirLight : this.myLight);
		}
		DisplayObject rearLight = this.getContainer().getChildByName("rear_light");
		if (rearLight != null) {
			rearLight.setColorTransform(this.myAirLight);
		}
		DisplayObject shadow = this.getContainer().getChildByName("shadow");
		if (shadow != null) {
			shadow.setColorTransform(this.myLight);
		}
		DisplayObject groundLight = this.myGroundLightMask;
		if (groundLight != null) {
			groundLight.setVisible(this.myIsDark);
			groundLight.setColorTransform(this.myAirLight);
		}
	}

	protected void onTap(RsMotionEvent e) {
		this.doTapSound();
	}

	protected void doTapSound() {
		this.tapSound();
	}
	
	/**
	 * Advances screen x by speed times elapsed time in the facing direction. For example, a speed
	 * of 0.1 over 2 units moves it 0.2 left or right.
	 */
	protected void tickMotion(float dtSec) {
		float dxDp = this.xSpeed * dtSec;
		float cs = this.getDirectionSign();
		float x = this.getScreenX();
		x += dxDp * cs;
		this.setScreenX(x);
		this.layoutGroundLight();
		if (!Float.isNaN(this.myWheelRadius)) {
			// The wheel turn equals the distance travelled divided by the wheel radius, so wheels
			// roll without slipping.
			float da = dxDp * this.myDxToAngleFactor;
			DisplayObject w1 = this.myWheel1RotatedPart;
			if (w1 != null) {
				w1.setRotation(w1.getRotation() + da);
			}
			DisplayObject w2 = this.myWheel2RotatedPart;
			if (w2 != null) {
				w2.setRotation(w2.getRotation() + da);
			}
		}
		// Exit is checked only on the side the vehicle is heading toward. A vehicle moving right
		// that starts left of myLeft is not exited.
		if ((cs > 0 && x > this.myRight) || (cs < 0 && x < this.myLeft)) {
			this.exited();
		}
	}

	/**
	 * Moves xSpeed toward the reference by acceleration times dt and snaps to it when the step
	 * would overshoot. Example: with speed 0.10, reference 0.12, acceleration 0.1 and dt 0.5, the
	 * step is 0.05, the overshoot leaves -0.03, and the speed becomes 0.12. A step of 0.01 would
	 * instead give 0.11. A NaN reference leaves the speed unchanged.
	 */
	protected void tickSpeed(float dtSec, float reference, float acceleration) {
		if (Float.isNaN(reference) || this.xSpeed == reference) return;
		boolean positive = this.xSpeed < reference;
		float da = positive ? acceleration : -acceleration;
		da *= dtSec;
		float newSpeed = this.xSpeed + da;
		float remains = reference - newSpeed;
		if (remains * da > 0) {
			this.xSpeed += da;
		}
		else {
			this.xSpeed = reference;
		}
	}
	
	public void setWheelRadius(float value) {
		if (Float.isNaN(value)) {
			this.myWheelRadius = Float.NaN;
			this.myDxToAngleFactor = Float.NaN;
			return;
		}
		// The radius is given in symbol units. A value of 10 with vector scale 2 and symbol scale
		// 0.5 gives a radius of 10 and an angle factor of 0.1. Passing NaN disables wheel
		// rotation.
		this.myWheelRadius = this.myLandscape.getVectorScale() * this.mySymbolScale * value;
		this.myDxToAngleFactor = 1.0f / this.myWheelRadius;
	}
	
	protected void setGroundLightPoint(float x, float y) {
		// The offset is stored in scaled units relative to the headlight position, and
		// layoutGroundLight adds it there.
		float s = this.myLandscape.getVectorScale() * this.mySymbolScale;
		
		if (this.myGroundLightPoint == null) {
			this.myGroundLightPoint = new Point();
		}
		this.myGroundLightPoint.x = x * s;
		this.myGroundLightPoint.y = y * s;
	}
	
	protected void setSpeedRange(float startMs, float endMs) {
		float vs = this.myLandscape.getVectorScale();
		// This only changes speeds drawn later; a preferred speed already chosen is not
		// recomputed.
		this.mySpeedRange.set(startMs * vs, endMs * vs);
	}
	
	protected void setIdentityWidth(float value) {
		this.myIdentityWidth = this.myLandscape.getVectorScale() * this.mySymbolScale * value;
	}
	
	protected DisplayObject myHeadLightMc;
	
	protected void addHeadlight(float x, float y) {
		float scale = this.myLandscape.getVectorScale() * this.mySymbolScale;
		// Headlight coordinates are given in symbol units and scaled like the rest of the symbol.
		DisplayObject headLightMc = (DisplayObject)this.myStreetLife.getActorsSpriteTree().buildDobForKey("HeadLight");
		headLightMc.setX(x * scale);
		headLightMc.setY(y * scale);
		headLightMc.name = "head_light";
		this.myHeadLightMc = headLightMc;
		this.addChild(headLightMc);
		this.myGroundLightMask = (DisplayObject)this.myStreetLife.getActorsSpriteTree().buildDobForKey("GroundHeadLightMask");
		// Without a mask symbol the headlight still exists but no ground light is drawn.
		if (this.myGroundLightMask == null) return;
		this.myGroundLightMask.name = "ground_light_mask";
		this.myGroundLightMask.setAlpha(0.5f);
		this.addChild(this.myGroundLightMask);
	}
	
	private void layoutGroundLight() {
		if (this.myHeadLightMc == null || this.myGroundLightPoint == null) return;
		// Reuses the shared scratch point. It places the mask at the headlight plus the ground
		// offset, converted from this vehicle's local space to the mask parent's space.
		Point p = this.myTempPoint;
		p.x = this.myHeadLightMc.getX() + this.myGroundLightPoint.x;
		p.y = this.myHeadLightMc.getY() + this.myGroundLightPoint.y;
		p = DisplayUtil.localToGlobal(this, p, p);
		p = DisplayUtil.globalToLocal(this.myGroundLightMask.parent, p, p);
		this.myGroundLightMask.setX(p.x);
		this.myGroundLightMask.setY(p.y);
	}
	
	public void randomiseEntranceLocation() {
		StreetLocation loc = new StreetLocation();
		loc.lane = this.randomiseLane();
		// Anchor 1 makes setStreetLocation put the vehicle at the limit it enters from, instead of
		// using loc.x.
		loc.anchor = 1;
		this.setStreetLocation(loc);
	}
	
	public void randomiseSpawnLocation() {
		StreetLocation loc = new StreetLocation();
		loc.lane = this.randomiseLane();
		// Spawns at a uniformly random x between the exit limits, so randomise must have filled
		// them first or x is NaN.
		loc.x = (float)(this.myLeft + (this.myRight - this.myLeft) * Math.random());
		this.setStreetLocation(loc);
	}
	
	private StreetLane randomiseLane() {
		// Picks a random entry of carStreetIndices and uses it as an index into roads, so only car
		// streets are chosen.
		int index = (int)(Math.random() * this.myStreetLife.carStreetIndices.size());
		index = this.myStreetLife.carStreetIndices.get(index);
		CarStreet street = (CarStreet)this.myStreetLife.roads.get(index);
		boolean useRightLane = Math.random() < 0.5;
		if (street.lanes.length == 2 && !useRightLane) {
			useRightLane = true;
		}
		else {
			useRightLane = false;
		}
		return street.lanes[useRightLane ? 1 : 0];
	}
	
	public void setStreetLocation(StreetLocation sl) {
		StreetLane lane = sl.lane;
		float x = sl.x;
		int anchor = sl.anchor;
		float z = sl.z;
		// Moving to the lane the vehicle is already on does nothing, even if the x or z in sl
		// differs.
		if (this.myLane == lane) return;
		if (this.myLane != null) {
			// leave
			this.myStreetLife.removeActor(this);
		}
		this.myLane = lane;
		if (Float.isNaN(this.myPreferredSpeed)) {
			this.myPreferredSpeed = RandomUtil.range(mySpeedRange);
		}
		// When sl.z is NaN, z is interpolated within the lane's depth band; with z1 10, z2 20 and
		// t 0.25 it becomes 12.5.
		float t = (float)Math.random();
		if (!Float.isNaN(z)) {
			this.setZ(z);
		}
		else {
			this.setZ(lane.z1 + t * (lane.z2 - lane.z1));
		}
		int ld = 0;
		ld = this.myLane.direction;
		
		// When countryTrafficSide is 1, lane directions are flipped, except while screen shooting
		// or capturing video.
		if (!D.SCREEN_SHOOTING && !D.VIDEO_CAPTURE && this.myStreetLife.countryTrafficSide == 1) {
			ld = RsDirection.getOpposite(ld);
		}
		this.setDirection(ld);
		// Anchored locations start at the street edge the vehicle enters from
		if (anchor == 1 || anchor == 2) {
			x = anchor == 1 && this.getDirection() == 2 ? this.myLeft : this.myRight;
		}
		// Subclasses can shift x through doFindVacantX; the base version returns it unchanged.
		x = this.doFindVacantX(x);
		this.setScreenX(x);
		this.layoutGroundLight();
		// Registers with both StreetLife and the lane's street. exited and doDispose undo these
		// registrations, and re-tinting follows because z has changed.
		this.myStreetLife.addActor(this);
		lane.street.add(this);
		this.updateLight();
	}
	
	protected float doFindVacantX(float x) {
		return x;
	}

	public Range getSpeedRange() {
		return this.mySpeedRange;
	}
	
	public void setAcceleration(float value) {
		if (this.myPreferredAcceleration == value) return;
		this.myPreferredAcceleration = value;
	}
	
	public float getBoundsWidth() {
		// Uses the absolute scale so a mirrored vehicle still has a positive width: an identity
		// width of 100 at scaleX -0.5 gives 50.
		return this.myIdentityWidth * Math.abs(this.getScaleX());
	}
	
	public void setLeft(float value) {
		this.myLeft = value;
	}
	
	public float getLeft() {
		return this.myLeft;
	}
	
	public void setRight(float value) {
		this.myRight = value;
	}
	
	public float getRight() {
		return this.myRight;
	}
	
	@Override
	public void setColor(int value) {
		this.myColor = value;
	}
	
	@Override
	public int getColor() {
		return this.myColor;
	}
	
	public void setColor2(int value) {
		this.myColor2 = value;
	}
	
	public int getColor2() {
		return this.myColor2;
	}
	
	public void setPreferredSpeed(float value) {
		this.myPreferredSpeed = value;
	}
	
	public float getPreferredSpeed() {
		return this.myPreferredSpeed;
	}
	
	public StreetLane getLane() {
		return this.myLane;
	}
	
	public void setSoundFadeDistance(float value) {
		this.mySoundFadeDistance = value;
	}
	
	private void updateSound() {
	}
	
	private float findVolumeSpaceFactor() {
		float f = 1;
		float x = this.getScreenX();
		float dx = Math.min(x - this.myLeft, this.myRight - x);
		if (dx < -this.mySoundFadeDistance) {
			f = 0;
		}
		else if (dx < this.mySoundFadeDistance) {
			f = dx / this.mySoundFadeDistance;
		}
		if (this.myStreetLife != null && !Float.isNaN(this.myStreetLife.identityVolumeZ)) {
			f *= this.myStreetLife.identityVolumeZ * this.myStreetLife.identityVolumeZ / (this.myZ * this.myZ);
		}
		return f;
	}
	
	protected void tapSound() {
		// Tap sounds come from tapSoundNames when set. Otherwise the null falls through to a
		// random honk name.
		this.honk(this.tapSoundNames != null ? (String)RandomUtil.arrayValue(this.tapSoundNames) : null);
	}

	protected void honk() {
		this.honk(null);
	}

	protected void honk(String soundName) {
		// Without an explicit name and with no honk names configured, no sound plays.
		if (soundName == null) {
			if (this.honkSoundNames == null) {
				return;
			}
			soundName = (String)RandomUtil.arrayValue(this.honkSoundNames);
		}
		this.startSound(soundName);
	}

	protected void startSound(String name) {
		if (this.myLandscape.getYoStage().getStageModel().soundManager != null) {
			RsSoundPool.Sound sound = this.myLandscape.getYoStage().getSoundPool().requestSound("yolib/" + name);
			float volFactor = 0.2f;
			// Maps screen x across the landscape width onto pan values from -1 to 1: x 0 gives -1,
			// half the width gives 0, and the full width gives 1. Both pan and volume are clamped
			// to their ranges.
			float pan = this.getScreenX() / this.myLandscape.getWidth() * 2f - 1;
			float vol = this.myVolumeSpaceFactor * volFactor;
			sound.pan = Math.min(1, Math.max(-1, pan));
			sound.volume = Math.min(1, Math.max(0, vol));
			sound.start();
		}
	}

}
