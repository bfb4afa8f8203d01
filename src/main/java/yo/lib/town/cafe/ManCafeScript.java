/*
 * The phases are numbered in run order, and nextPhase steps through them by incrementing. Each
 * walking phase is a sub-script whose finish listener advances the visit; SIT alone is timed in
 * doTick. The chair holds this visit from the start, which makes it busy for others, and doFinish
 * clears it only while the chair still names this visit.
 */
package yo.lib.town.cafe;

import dragonBones.Armature;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.util.RandomUtil;

import yo.lib.town.creature.ArmatureBody;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManAvenueWalkScript;
import yo.lib.town.man.ManScript;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.Street;

/**
 * A visit to the cafe: the man walks along the street to the chair, steps in, sits for a while
 * (raising a toast now and then, and when tapped, which his table companion joins), gets up,
 * steps out and walks off the street; then he has exited. With seated, it begins with him sitting.
 */
public class ManCafeScript extends ManScript {
	public static final String TOAST_ANIMATION = "toast";

	/**
	 * Bounds passed to RandomUtil.range2 in sit() for the sitting time.
	 */
	private static final float SIT_MIN_MS = 30000;
	private static final float SIT_MAX_MS = 120000;
	/**
	 * Per tick the chance is deltaMs times this. A 16 ms tick gives 0.0004, about one toast every
	 * 40 s on average.
	 */
	private static final float TOAST_CHANCE_PER_MS = 1 / 40000f;

	/**
	 * These must stay consecutive, because nextPhase moves on with myPhase++.
	 */
	private static final int WALK_IN = 0;
	private static final int STEP_IN = 1;
	private static final int SIT = 2;
	private static final int STEP_OUT = 3;
	private static final int WALK_OUT = 4;

	private static final String SIT_ARMATURE = "Sit";

	/**
	 * The visit begins with the man on the chair.
	 */
	public boolean seated = false;

	private CafeChairLocation myChair;
	private int myPhase = WALK_IN;
	private float mySitMs;

	private EventListener onSubScriptFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Script s = ((ScriptEvent) e).script;
			// Detaches itself so a finished sub-script cannot advance the visit twice. A cancelled
			// step, or a visit that is no longer running, does not advance.
			s.onFinishSignal.remove(this);
			if (s.isCancelled() || !myIsRunning) return;
			nextPhase();
		}
	};

	public ManCafeScript(Man man, CafeChairLocation chair) {
		super(man);
		myChair = chair;
	}


	public Man getMan() {
		return myMan;
	}

	public boolean isSitting() {
		return myIsRunning && myPhase == SIT && !myMan.isDisposed();
	}

	/**
	 * The man raises a toast if he sits, and so does the other guest at his table.
	 */
	public void requestToast() {
		if (!isSitting()) return;
		toast();
		CafeTable table = myChair.table;
		if (table == null) return;
		int n = table.chairs.size();
		for (int i = 0; i < n; i++) {
			ManCafeScript visit = table.chairs.get(i).getVisit();
			if (visit != null && visit != this && visit.isSitting()) visit.toast();
		}
	}

	@Override
	protected void doStart() {
		myChair.setVisit(this);
		// Skips walking and stepping; when sitting time runs out, nextPhase goes straight to
		// STEP_OUT.
		if (seated) {
			myPhase = SIT;
			sit();
			return;
		}
		myPhase = WALK_IN;
		StreetWalkScript walk = new StreetWalkScript(myMan, (Street) myChair.road);
		walk.autoExit = false;
		walk.setTargetX(myChair.x);
		walk.checkTargetOnTick = true;
		runPhase(walk);
	}

	@Override
	protected void doFinish() {
		// The man is marked exited only on a normal finish of a live man, and only after the final
		// phase.
		if (myChair.getVisit() == this) myChair.setVisit(null);
		if (!myIsCancelled && !myMan.isDisposed()) myMan.exited();
	}

	@Override
	protected void doTick(float deltaMs) {
		if (myPhase != SIT) return;
		mySitMs -= deltaMs;
		// Sitting time used up: the man gets up and steps out.
		if (mySitMs <= 0) {
			nextPhase();
			return;
		}
		if (Math.random() < deltaMs * TOAST_CHANCE_PER_MS) requestToast();
	}

	private void nextPhase() {
		myPhase++;
		if (myPhase == STEP_IN) {
			// Steps from his current depth to the chair's depth, facing 3.
			runPhase(createStep(myMan.getZ(), myChair.z, 3));
		}
		else if (myPhase == SIT) {
			sit();
		}
		else if (myPhase == STEP_OUT) {
			Street street = (Street) myChair.road;
			// Steps out to a random depth of the street, facing 4.
			runPhase(createStep(myChair.z, street.randomiseZ(), 4));
		}
		else if (myPhase == WALK_OUT) {
			StreetWalkScript walk = new StreetWalkScript(myMan, (Street) myChair.road);
			walk.autoExit = false;
			walk.setTargetAnchor(2);
			myMan.setDirection(Math.random() < 0.5 ? 1 : 2);
			runPhase(walk);
		}
		else {
			finish();
		}
	}

	private ManAvenueWalkScript createStep(float fromZ, float toZ, int direction) {
		myMan.setDirection(direction);
		// Puts the man at the chair's x, so the step moves him only in depth.
		myMan.setScreenX(myChair.x);
		ManAvenueWalkScript step = new ManAvenueWalkScript(myMan, new Avenue(myChair.x, myChair.x, 0, 0, fromZ, toZ));
		step.setTargetZ(toZ);
		step.setTargetX(myChair.x);
		step.checkTargetOnTick = true;
		return step;
	}

	private void runPhase(Script script) {
		script.onFinishSignal.add(onSubScriptFinish);
		runSubScript(script);
	}

	private void sit() {
		myMan.setDirection(myChair.seatDirection);
		myMan.setZ(myChair.z);
		myMan.setScreenX(myChair.seatX);
		myMan.setY(myChair.seatY);
		Armature armature = myMan.getBody().selectArmature(SIT_ARMATURE);
		armature.getAnimation().gotoAndStop(ArmatureBody.DEFAULT_ANIMATION);
		mySitMs = RandomUtil.range2(SIT_MIN_MS, SIT_MAX_MS);
	}

	private void toast() {
		Armature armature = myMan.getBody().getCurrentArmature();
		// Plays only on the armature already selected, normally the sitting one chosen by sit().
		if (armature != null) armature.getAnimation().gotoAndPlay(TOAST_ANIMATION);
	}
}
