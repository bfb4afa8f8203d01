/*
 * Moves one plane along the runway and up into the air, frame by frame, with its sound. The state
 * starts at running and switches to flying once the plane passes the take-off radius, measured
 * from the land's centre in the direction of travel. doStart places the actor off-screen on the
 * side it comes from and opens a looping jet sound. doTick moves and tilts the plane, and sets the
 * loop's pan and volume from its position. The script finishes once the plane is as far beyond the
 * far edge as it started before the near edge.
 */
package yo.lib.landscape.airport.runaway;

import rs.lib.D;
import rs.lib.actor.Actor2d;
import rs.lib.event.Event;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundManager;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;

public class PlaneTakeoffScript extends PlaneScript {
	private static final String STATE_RUNNING = "running";
	private static final String STATE_FLYING = "flying";
	
	private String myState = STATE_RUNNING;
	private float myOffscreenDistance;
	/**
	 * NaN means no radius has been set. setTakeoffRadius must be called before the script starts
	 * for the random pick in doStart to be skipped.
	 */
	private float myTakeoffRadius = Float.NaN;
	private float myLandWidth;
	private RsGaplessLoop mySoundLoop;
	
	public float left = 0;
	public float right = 100;
	public float takeoffDistance = 100;

	public PlaneTakeoffScript (PlanePart plane) {
		super(plane);
		// The land width is read once here; later changes to the land's width are not seen by this
		// script.
		myLandWidth = plane.getLandscape().getLand().getWidth();
	}

	protected void doStart () {
		myLastTimer = System.currentTimeMillis();
		if (Float.isNaN(myTakeoffRadius)) {
			myTakeoffRadius = RandomUtil.range2(-400, 100);
		}
		// This is three seconds of travel at the start speed. For example, xSpeed 595 gives 1785,
		// so a plane moving right starts at x = -1785.
		myOffscreenDistance = 3000 * Math.abs(getActor().xSpeed) / 1000;
		getActor().setX(getActor().xSpeed > 0 ? -myOffscreenDistance : myLandWidth + myOffscreenDistance);
		RsSoundManager soundManager = myPlane.getSoundManager();
		if (soundManager != null) {
			mySoundLoop = new RsGaplessLoop(soundManager, "yolib/jet1_loop.ogg");
			mySoundLoop.priority = 1;
			mySoundLoop.setPlay(isPlay());
			mySoundLoop.run(true);
		}
	}
	
	protected void doFinish () {
		if (mySoundLoop != null) {
			mySoundLoop.dispose();
			mySoundLoop = null;
		}
	}
	
	protected void doPlay (boolean value) {
		super.doPlay(value);
		if (value) {
			// Resetting the clock on resume keeps the paused time out of the next dt, which would
			// otherwise jump the plane forward.
			myLastTimer = System.currentTimeMillis();
		}
		if (mySoundLoop != null) {
			mySoundLoop.setPlay(value);
		}
	}
	
	protected void doTick (Event e) {
		float scale = myPlane.getVectorScale();
		Actor2d actor = getActor();
		long t1 = System.currentTimeMillis();
		// dt is in milliseconds, stretched by D.slowFactor; speeds are per second, hence the
		// divisions by 1000.
		float dt = (t1 - myLastTimer) / D.slowFactor;
		myLastTimer = t1;
		float dx = actor.xSpeed * dt / 1000;
		float x = actor.getX() + dx;
		actor.setX(x);
		float deltaX = actor.getX() - myLandWidth / 2; 
		// flyAwayDelta is positive once the plane is past the centre in its travel direction,
		// whichever way it moves.
		float flyAwayDelta = dx < 0 ? -deltaX : deltaX;
		float absFlyAwayDelta = Math.abs(flyAwayDelta);
		float xt = myLandWidth / 2;
		float angle = 0;
		
		if (x > left && x < right) {
			// accelerate
			float k = 1;
			// The plane speeds up by 45.9375 scaled units per second only while x lies between
			// left and right. For example, a 10 ms tick at scale 1 adds about 0.46, with the sign
			// of the travel direction.
			float dAcc = k * (51.25f - 5.3125f) * dt / 1000 * scale;
			if (dx < 0) {
				dAcc = -dAcc;
			}
			actor.xSpeed += dAcc;
		}
		
		if (myState == STATE_RUNNING) {
			// A negative radius, such as -400, lifts the plane 400 units before it reaches the
			// centre.
			if (flyAwayDelta > myTakeoffRadius) {
				myState = STATE_FLYING;
			}
		}
		else if (myState == STATE_FLYING) {
			if (flyAwayDelta > myOffscreenDistance + xt) {
				finish();
				return;
			}

			float vk = 0.7f;
			// y moves by the speed from before this tick; the negative g then makes ySpeed more
			// negative each tick, so the climb steepens.
			float dy = actor.ySpeed * dt / 1000 * vk * scale;
			float y = actor.getY() + dy;
			float g = -300;
			actor.ySpeed += g * dt / 1000 * scale;
			actor.setY(y);
			
			float flyDelta = flyAwayDelta - myTakeoffRadius;
			
			float minA = -5 * scale;
			float maxA = 850 * scale;
			
			float k = 5.25f;
			// flyDelta goes from 0 at the lift-off point, so the tilt angle in degrees grows from
			// 0 toward 5.25 as the plane flies on. It is turned to radians with its sign set so
			// the nose points up in the travel direction.
			angle = MathUtil.linearReflection(flyDelta, minA, maxA, 0, k);
			actor.setRotation(
				dx > 0 ? 
				(float)(-angle * Math.PI) / 180 : 
				(float)(angle * Math.PI) / 180
			);
		}
		
		if (mySoundLoop != null) {
			float c = 0.8f;
			// Pan maps x from 0 to landWidth onto -1 to 1. Volume stays 1 within half a land width
			// of the centre, then falls linearly to 0 over myOffscreenDistance. For example,
			// halfway out gives 0.5, times c gives 0.4.
			float pan = actor.getX() / myLandWidth * 2 - 1;
			float volume = absFlyAwayDelta > xt ? (1 - (absFlyAwayDelta - xt) / myOffscreenDistance) : 1;
			mySoundLoop.setPan(pan);
			mySoundLoop.setVolume(volume * c);
		}
	}
	
	/**
	 * Only effective before doStart, which keeps any value that is not NaN.
	 */
	public void setTakeoffRadius (float value) {
		myTakeoffRadius = value;
	}
}
