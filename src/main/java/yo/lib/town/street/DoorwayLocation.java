package yo.lib.town.street;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.town.car.CarStreet;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.house.Door;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManAvenueWalkScript;
import yo.lib.town.man.ManScript;

/**
 * The doorway of a house on a sidewalk: at the door's x, on the sidewalk's far edge (next to the
 * house). People go in by walking to it, and then through the opened door, fading away, and come
 * out the other way; the door closes behind them. carStreet is the street running past, whose
 * vehicles may stop at the doorway.
 */
public class DoorwayLocation extends EntranceLocation {
	/**
	 * The door is at least this far behind the sidewalk (vector units of depth).
	 */
	private static final float MIN_DOOR_DEPTH = 5;

	public Door door;
	public CarStreet carStreet;

	private PassScript myScript;

	public DoorwayLocation(Door door, String name, Street sidewalk, CarStreet carStreet) {
		super(name, sidewalk);
		this.door = door;
		this.carStreet = carStreet;
		x = door.enterScreenPoint.x;
		z = sidewalk.z2;
	}

	/**
	 * Someone is going in or coming out.
	 */
	@Override
	public boolean isBusy() {
		return myScript != null && myScript.isGoing();
	}

	@Override
	public ManScript createEnterScript(Man man) {
		return new PassScript(man, true, z);
	}

	@Override
	public ManScript createExitScript(Man man, float z) {
		return new PassScript(man, false, z);
	}

	/**
	 * The depth of the door: where the man's projector puts its enter point.
	 */
	private float getDoorZ(Man man) {
		float doorZ = man.getProjector().getZForScreenY(door.enterScreenPoint.y);
		return Math.max(z + MIN_DOOR_DEPTH * man.getLandscape().getVectorScale(), doorZ);
	}

	/**
	 * Going in (enter) or coming out through the door.
	 */
	private class PassScript extends ManScript {
		private boolean myIsEnter;
		private float myStreetZ;
		private ManAvenueWalkScript myStep;
		private float myStepLength;
		private boolean myIsDoorOpened = false;
		/**
		 * Where the man passes: within the door's enter radius of its x.
		 */
		private float myX;

		private EventListener onWalkFinish = new EventListener() {
			@Override
			public void onEvent(Event e) {
				Script s = ((ScriptEvent) e).script;
				s.onFinishSignal.remove(this);
				if (s.isCancelled() || !myIsRunning) return;
				step(myMan.getZ(), getDoorZ(myMan), 3);
			}
		};

		private EventListener onStepFinish = new EventListener() {
			@Override
			public void onEvent(Event e) {
				Script s = ((ScriptEvent) e).script;
				s.onFinishSignal.remove(this);
				if (s.isCancelled() || !myIsRunning) return;
				finish();
			}
		};

		public PassScript(Man man, boolean enter, float streetZ) {
			super(man);
			myIsEnter = enter;
			myStreetZ = streetZ;
		}

		boolean isGoing() {
			return myIsRunning && !myMan.isDisposed();
		}

		@Override
		protected void doStart() {
			myScript = this;
			myX = x + (float) (Math.random() * 2 - 1) * door.enterRadius * myMan.getLandscape().getVectorScale();
			if (myIsEnter) {
				StreetWalkScript walk = new StreetWalkScript(myMan, (Street) road);
				walk.autoExit = false;
				walk.setTargetX(myX);
				walk.checkTargetOnTick = true;
				walk.onFinishSignal.add(onWalkFinish);
				runSubScript(walk);
				return;
			}
			myMan.setScreenX(myX);
			myMan.setAlpha(0);
			step(getDoorZ(myMan), myStreetZ, 4);
		}

		@Override
		protected void doFinish() {
			if (myIsDoorOpened) setDoorOpened(false);
			myMan.setAlpha(1);
			if (myScript == this) myScript = null;
			if (myIsEnter && !myIsCancelled && !myMan.isDisposed()) myMan.exited();
		}

		@Override
		protected void doTick(float deltaMs) {
			if (myStep == null || myStepLength == 0) return;
			// fades out going in and in coming out, by the part of the step walked
			float doorZ = getDoorZ(myMan);
			float t = Math.abs(myMan.getZ() - doorZ) / myStepLength;
			myMan.setAlpha(Math.max(0, Math.min(1, t)));
		}

		private void setDoorOpened(boolean value) {
			myIsDoorOpened = value;
			door.setBusy(value);
			if (door.isAttached()) door.setOpened(value);
		}

		private void step(float fromZ, float toZ, int direction) {
			setDoorOpened(true);
			myMan.setDirection(direction);
			myMan.setZ(fromZ);
			myStepLength = Math.abs(toZ - fromZ);
			myStep = new ManAvenueWalkScript(myMan, new Avenue(myX, myX, 0, 0, fromZ, toZ));
			myStep.setTargetZ(toZ);
			myStep.setTargetX(myX);
			myStep.checkTargetOnTick = true;
			myStep.onFinishSignal.add(onStepFinish);
			runSubScript(myStep);
		}
	}
}
