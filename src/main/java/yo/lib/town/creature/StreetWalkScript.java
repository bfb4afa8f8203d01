package yo.lib.town.creature;

import rs.lib.actor.Actor2dEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.town.street.Street;

/**
 * Walks a creature along a street in its direction, at its xSpeed (pixels per second), with its
 * profile walking animation, on the creature's own ticks. It finishes at the target: x when one
 * is set, the street end it leaves by with target anchor 2. Without a target it walks off the
 * street, and then, with autoExit, reports the creature exited.
 */
public class StreetWalkScript extends Script {
	/**
	 * How far past the street ends a creature walks before it has left.
	 */
	private static final float EXIT_MARGIN = 150;

	public boolean autoExit = true;
	public boolean checkTargetOnTick = false;
	/**
	 * False leaves the body as it is (a rider's).
	 */
	public boolean animate = true;

	private Creature myCreature;
	private Street myStreet;
	private float myTargetX = Float.NaN;
	private int myTargetAnchor = 0;

	private EventListener onCreatureTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (myIsRunning && myIsPlay) tick(((Actor2dEvent) e).delta);
		}
	};

	public StreetWalkScript(Creature creature, Street street) {
		myCreature = creature;
		myStreet = street;
	}

	/**
	 * The x past the street end a creature walking in its direction enters by (entering) or
	 * leaves by.
	 */
	public static float findEdgeX(Street street, Creature creature, boolean entering) {
		float margin = EXIT_MARGIN * creature.vectorScale;
		boolean left = (creature.getDirection() == 1) != entering;
		return left ? street.x1 - margin : street.x2 + margin;
	}

	public void setTargetX(float value) {
		myTargetX = value;
	}

	public void setTargetAnchor(int value) {
		myTargetAnchor = value;
	}

	@Override
	protected void doStart() {
		Creature c = myCreature;
		float x = c.getScreenX();
		if (!Float.isNaN(myTargetX) && myTargetX != x) {
			c.setDirection(myTargetX < x ? 1 : 2);
		}
		else if (c.getDirection() != 1 && c.getDirection() != 2) {
			c.setDirection(Math.random() < 0.5 ? 1 : 2);
		}
		c.updateXSpeed();
		if (animate) {
			ArmatureBody body = c.getBody();
			body.selectArmature(ArmatureBody.PROFILE);
			body.getCurrentArmature().getAnimation().gotoAndPlay(ArmatureBody.WALK_ANIMATION);
		}
		c.onTick.add(onCreatureTick);
	}

	@Override
	protected void doFinish() {
		myCreature.onTick.remove(onCreatureTick);
	}

	private void tick(float deltaMs) {
		Creature c = myCreature;
		float sign = c.getDirection() == 1 ? -1 : 1;
		float x = c.getScreenX() + c.xSpeed * deltaMs / 1000;
		c.setScreenX(x);

		float target = myTargetX;
		if (myTargetAnchor == 2) target = findEdgeX(myStreet, c, false);
		if (!Float.isNaN(target) && (checkTargetOnTick || myTargetAnchor == 2) && (x - target) * sign >= 0) {
			c.setScreenX(target);
			finish();
			return;
		}

		boolean out = (x - findEdgeX(myStreet, c, false)) * sign > 0;
		if (out && Float.isNaN(target)) {
			finish();
			if (autoExit) c.exited();
		}
	}
}
