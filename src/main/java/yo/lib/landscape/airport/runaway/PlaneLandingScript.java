package yo.lib.landscape.airport.runaway;

import rs.lib.D;
import rs.lib.actor.Actor2d;
import rs.lib.event.Event;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundManager;

/**
 * Brings a plane down onto the runway: it glides at its xSpeed and ySpeed (units per second)
 * with the nose a little up until it reaches yLand, then rolls along the runway, braking to taxi
 * speed, and finishes once it is past right (moving right) or left (moving left).
 */
public class PlaneLandingScript extends PlaneScript {
	private static final String STATE_GLIDING = "gliding";
	private static final String STATE_ROLLING = "rolling";
	/**
	 * Nose-up angle while gliding, degrees.
	 */
	private static final float GLIDE_ANGLE = 3;
	/**
	 * Braking on the runway and the speed it ends at, scaled units per second.
	 */
	private static final float BRAKING = 120;
	private static final float TAXI_SPEED = 80;

	private String myState = STATE_GLIDING;
	private float myLandWidth;
	private RsGaplessLoop mySoundLoop;

	public float left = 0;
	public float right = 100;
	public float yLand = 0;

	public PlaneLandingScript(PlanePart plane) {
		super(plane);
		myLandWidth = plane.getLandscape().getLand().getWidth();
	}

	protected void doStart() {
		myLastTimer = System.currentTimeMillis();
		myState = STATE_GLIDING;
		Actor2d actor = getActor();
		actor.setRotation(actor.xSpeed > 0 ? (float) (-GLIDE_ANGLE * Math.PI / 180) : (float) (GLIDE_ANGLE * Math.PI / 180));
		RsSoundManager soundManager = myPlane.getSoundManager();
		if (soundManager != null) {
			mySoundLoop = new RsGaplessLoop(soundManager, "yolib/jet1_loop.ogg");
			mySoundLoop.priority = 1;
			mySoundLoop.setPlay(isPlay());
			mySoundLoop.run(true);
		}
	}

	protected void doFinish() {
		if (mySoundLoop != null) {
			mySoundLoop.dispose();
			mySoundLoop = null;
		}
	}

	protected void doPlay(boolean value) {
		super.doPlay(value);
		if (mySoundLoop != null) {
			mySoundLoop.setPlay(value);
		}
	}

	protected void doTick(Event e) {
		float scale = myPlane.getVectorScale();
		Actor2d actor = getActor();
		long t1 = System.currentTimeMillis();
		float dt = (t1 - myLastTimer) / D.slowFactor;
		myLastTimer = t1;
		float x = actor.getX() + actor.xSpeed * dt / 1000;
		actor.setX(x);

		if (myState == STATE_GLIDING) {
			float y = actor.getY() + actor.ySpeed * dt / 1000;
			if (y >= yLand) {
				// touch down
				y = yLand;
				actor.ySpeed = 0;
				actor.setRotation(0);
				myState = STATE_ROLLING;
			}
			actor.setY(y);
		}
		else {
			float speed = Math.abs(actor.xSpeed);
			float minSpeed = TAXI_SPEED * scale;
			if (speed > minSpeed) {
				speed = Math.max(minSpeed, speed - BRAKING * scale * dt / 1000);
				actor.xSpeed = actor.xSpeed > 0 ? speed : -speed;
			}
		}

		if (mySoundLoop != null) {
			// Pan follows the plane across the land; the engines quieten once it is down.
			float pan = x / myLandWidth * 2 - 1;
			mySoundLoop.setPan(Math.min(1, Math.max(-1, pan)));
			mySoundLoop.setVolume(myState == STATE_GLIDING ? 0.6f : 0.3f);
		}

		if ((actor.xSpeed > 0 && x > right) || (actor.xSpeed < 0 && x < left)) {
			finish();
		}
	}
}
