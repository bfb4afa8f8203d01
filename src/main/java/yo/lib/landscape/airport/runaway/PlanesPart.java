/*
 * Spawns and removes the airport's planes on two random timers. The flight timer picks a take-off
 * or a landing at random, and a flight's finish callback disposes the plane and schedules the next
 * one, so at most one timed flight is under way. The taxi timer reschedules itself on each tick,
 * independent of flights. Planes are added to a take-off child part or a taxi child part and get
 * unique actor names from a static counter. Attach, detach and play state start, stop and
 * reschedule both timers. The plane sprites come from a preload task on the landscape's "planes"
 * texture directory, which doDispose cancels and releases.
 */
package yo.lib.landscape.airport.runaway;

import rs.lib.D;
import rs.lib.actor.Actor2d;
import rs.lib.actor.ActorHorizontalRunScript;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.sound.RsSoundPool;
import rs.lib.task.CompositeTask;
import rs.lib.texture.SimpleSpriteTreeLoadTask;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeLoadTask;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;

public class PlanesPart extends LandscapePart {
	/**
	 * Runway and taxiway heights are in unscaled units and are multiplied by the vector scale
	 * where they are used; the taxiway is 13 units above the runway.
	 */
	private static final float RUNAWAY_Y = 18;
	private static final float TAXI_WAY_Y = RUNAWAY_Y - 13;
	public static final String[] PLANE_SYMBOL_NAMES = {"Aerobus1", "Aerobus2", "Aerobus3", "Boing1"};
	/**
	 * Static, so actor names stay unique across every PlanesPart instance.
	 */
	private static long ourCounter = 0L;
	private static final float FPS = 100;
	public static boolean DEBUG_BAN_SPAWN = false;

	private SpriteTreeLoadTask myPreloadTask;
	private RsSoundPool mySoundPool;
	
	private EventListener tickSpawnFlight = new EventListener () {
		public void onEvent (Event e) {
			spawnFlight();
		}
	};
	
	private Runnable spawnTakeoff = new Runnable () {
		public void run () {
			PlanesPart part = PlanesPart.this;
			// The flight is marked active only when a plane could be created, so a failed spawn
			// leaves the flight flag untouched.
			PlanePart plane = part.addRandomPlane(part.myTakeOffPart);
			if (plane != null) {
				part.myIsFlightActive = true;
				part.takeOff(plane);
			}
		}
	};
	
	private Script.Callback onTakeoffFinish = new Script.Callback () {
		public void onEvent (Script script) {
			// on the end of take off the plane disappears
			((PlaneScript)script).getPlane().dispose();
			// Clearing the flag before scheduling lets doPlay resume the flight timer again after
			// a pause.
			myIsFlightActive = false;
			// schedule next plane
			scheduleSpawnFlight();
		}
	};

	private Runnable spawnLanding = new Runnable () {
		public void run () {
			PlanesPart part = PlanesPart.this;
			// Landings use the take-off child part too, so they share its layer with departing
			// planes.
			PlanePart plane = part.addRandomPlane(part.myTakeOffPart);
			if (plane != null) {
				part.myIsFlightActive = true;
				Actor2d actor = plane.getActor();
				boolean isLeftDir =  toFlyLeft();
				actor.setScaleX(-1);
				actor.setX(-actor.getWidth() / 2);
				
				// The plane starts between 50 and 120 scaled units above the runway line and
				// descends at 56 per second.
				actor.setY((float)(
					RUNAWAY_Y - 
					(50 + Math.random() * 70) * part.getVectorScale()
				));
				
				actor.setFlipX(isLeftDir);
				
				// A small plane gets 1.5 × 250 × 0.7 = 262.5, any other plane 2 × 250 × 0.7 = 350,
				// then both are scaled.
				float xVel = (plane.isSmall() ? 1.5f : 2) * 250 * 0.7f * part.getVectorScale();
				float yVel = 56 * part.getVectorScale();
				actor.xSpeed = xVel;
				actor.ySpeed = yVel;

				if (isLeftDir) {
					actor.setX(part.myLandscape.getLand().getWidth() + actor.getWidth() / 2);
					actor.xSpeed = -actor.xSpeed;
				}
				
				PlaneLandingScript script = new PlaneLandingScript(plane);
				script.getTimer().setDelay(10);
				// The left bound reaches 200 scaled units past the plane's half width, beyond the
				// left edge.
				script.left = -actor.getWidth() / 2 - 200 * part.getVectorScale();
				float width = part.myLandscape.getLand().getWidth();
				script.right = width + actor.getWidth() / 2;
				script.yLand = RUNAWAY_Y * part.getVectorScale();
				script.onFinishCallback = part.onLandingFinish;
				
				plane.runScript(script);
			}
		}
	};

	private Script.Callback onLandingFinish = new Script.Callback () {
		public void onEvent (Script script) {
			// on the end of landing the plane disappears
			((PlaneScript)script).getPlane().dispose();
			myIsFlightActive = false;
			// schedule next plane
			scheduleSpawnFlight();
		}
	};
	
	private EventListener tickSpawnTaxi = new EventListener () {
		public void onEvent (Event e) {
			// Each taxi tick spawns a plane and reschedules at once, unlike flights, which wait
			// for their finish callback.
			callSpawnFunction(spawnTaxi);
			scheduleSpawnTaxi();
		}		
	};
	
	private Runnable spawnTaxi = new Runnable () {
		public void run () {
			PlanesPart part = PlanesPart.this;
			PlanePart plane = part.addRandomPlane(part.myTaxiPart);
			if (plane != null) {
				Actor2d actor = plane.getActor();

				// Taxiing planes are drawn at two thirds size; the negative scaleX mirrors them as
				// the full-size planes are mirrored.
				actor.setScaleX(-2 / 3.0f);
				actor.setScaleY(2 / 3.0f);

				boolean isRight = Math.random() < 0.5;

				// Taxi planes start and end 100 scaled units beyond the land's edges; the same
				// distance is used as the sound fade width.
				float missWidth = 100 * part.getVectorScale();
				float left = -actor.getWidth() / 2 - missWidth;
				float right = part.myLandscape.getLand().getWidth() + actor.getWidth() / 2 + missWidth;
				
				ActorHorizontalRunScript script = new ActorHorizontalRunScript(actor);
				script.left = left;
				script.right = right;
				script.soundScreenWidth = part.myLandscape.getLand().getWidth();
				script.soundFadeDistance = missWidth;
				
				actor.setX(left);
				actor.xSpeed = 80 * part.getVectorScale();
				
				if (isRight) {
					actor.setX(right);
					actor.xSpeed = -actor.xSpeed;
				}
				actor.setY(TAXI_WAY_Y * part.getVectorScale());
				actor.setFlipX(isRight);
				
				script.onFinishCallback = part.onTaxiFinish;
				
				plane.runScript(script);
			}
		}
	};
	
	private Script.Callback onTaxiFinish = new Script.Callback () {
		public void onEvent (Script script) {
			Actor2d actor = ((ActorHorizontalRunScript)script).getActor();
			// Gets the plane back from the actor's data field, so it needs the PlanePart to be
			// stored there.
			PlanePart plane = (PlanePart)actor.data;
			plane.dispose();
		}
	};

	private int mySpawnIndex = 0;
	private boolean myIsFirstSpawn = true;
	private boolean myIsFlightActive = false;

	@Override
	protected void doContributePreloadTask (CompositeTask task, YoStage stage) {
		// Sprites are loaded from the landscape's texture directory plus "/planes".
		String dir = myLandscape.getTextureDir() + "/" + "planes";
		myPreloadTask = new SimpleSpriteTreeLoadTask(stage.getRenderer(), dir);
		task.add(myPreloadTask);
	}

	private Timer mySpawnFlightTimer = new Timer(1000, 1);
	private Timer mySpawnTaxiTimer = new Timer(1000, 1);
	private LandscapePart myTaxiPart;
	private LandscapePart myTakeOffPart;
	
	public PlanesPart(String name, String textureId) {
		super(name, textureId);

		myTaxiPart = new LandscapePart("taxi_mc");
		add(myTaxiPart);
		
		myTakeOffPart = new LandscapePart("take_off");
		add(myTakeOffPart);
	}
	
	@Override
	protected void doInit () {
		if (getSoundManager() != null) {
			mySoundPool = new RsSoundPool(getSoundManager());
		}
	}

	@Override
	protected void doDispose() {
		if (mySoundPool != null) {
			mySoundPool.dispose();
		}
		if (myPreloadTask != null) {
			// A still-running load is cancelled before its sprite tree is disposed.
			if (myPreloadTask.isRunning()) {
				myPreloadTask.cancel();
			}
			SpriteTree tree = myPreloadTask.getSpriteTree();
			if (tree != null) {
				tree.dispose();
			}
			myPreloadTask = null;
		}
	}

	@Override
	protected void doStart () {
	}

	@Override
	protected void doAttach() {
		// Counters and flags are reset on every attach, so the first flight after attaching again
		// comes after 1 second.
		myIsFirstSpawn = true;
		mySpawnIndex = 0;
		myIsFlightActive = false;
		if (isPlay()) {
			scheduleSpawnFlight();
			scheduleSpawnTaxi();
		}
		// Listeners are added on each attach and removed in doDetach, which keeps one listener per
		// timer.
		mySpawnFlightTimer.onTick.add(tickSpawnFlight);
		mySpawnTaxiTimer.onTick.add(tickSpawnTaxi);
	}

	@Override
	protected void doDetach () {
		mySpawnFlightTimer.onTick.remove(tickSpawnFlight);
		mySpawnTaxiTimer.onTick.remove(tickSpawnTaxi);
		mySpawnFlightTimer.stop();
		mySpawnTaxiTimer.stop();
	}

	@Override
	protected void doPlay(boolean play) {
		if (mySoundPool != null) {
			mySoundPool.setPlay(play);
		}
		// Resuming reschedules the taxi timer, and the flight timer when no flight is under way,
		// with fresh random delays.
		if (!play) {
			mySpawnFlightTimer.stop();
			mySpawnTaxiTimer.stop();
		}
		else {
			if (!myIsFlightActive) {
				scheduleSpawnFlight();
			}
			scheduleSpawnTaxi();
		}
	}

	@Override
	protected boolean doSpecialEvent(String command) {
		boolean done = true;
		
		// Debug commands: "q", "w" and "e" spawn a take-off, a landing and a taxi at once, without
		// checking for an active flight; any other command returns false as not handled.
		if (RsUtil.equal(command, "q")) {
			callSpawnFunction(spawnTakeoff);
		}
		else if (RsUtil.equal(command, "w")) {
			callSpawnFunction(spawnLanding);
		}
		else if (RsUtil.equal(command, "e")) {
			callSpawnFunction(spawnTaxi);
		}
		else {
			done = false;
		}
		return done;
	}
	
	private void spawnFlight () {
		// mySpawnIndex counts flight ticks only; once it is above 5, both the flight and taxi
		// delays change to 20 to 60 seconds.
		mySpawnIndex++;
		if (Math.random() < 0.5) {
			callSpawnFunction(spawnTakeoff);
		}
		else {
			callSpawnFunction(spawnLanding);
		}
	}
	
	private boolean toFlyLeft () {
		// A positive 2D wind speed makes planes move leftward.
		return stageModel.getWindSpeed2d() > 0;
	}

	private PlanePart addRandomPlane (LandscapePart part) {
		// Picks one of the four symbol names with equal chance.
		int n = (int)Math.floor(Math.random() * PLANE_SYMBOL_NAMES.length);
		return addPlane(part, PLANE_SYMBOL_NAMES[n]);
	}
	
	public void debugTakeOff () {
		String name = PLANE_SYMBOL_NAMES[0];
		// Unlike the random spawns, this does not check for a null plane.
		PlanePart plane = addPlane(myTakeOffPart, name);
		Actor2d actor = plane.getActor();
		actor.setScaleX(-1);
		actor.setX(400 * getVectorScale());
		actor.setY(RUNAWAY_Y * getVectorScale());
		actor.xSpeed = 17.5f * 34 * getVectorScale();
		actor.ySpeed = 0;
		PlaneTakeoffScript script = new PlaneTakeoffScript(plane);
		// A take-off radius of -400 makes the plane leave the ground early.
		script.setTakeoffRadius(-400);
		script.getTimer().setDelay(10);
		script.left = - actor.getWidth() / 2;
		float width = myLandscape.getLand().getWidth();
		script.right = width + actor.getWidth() / 2;
		script.takeoffDistance = 200 * getVectorScale();
		script.onFinishCallback = onTakeoffFinish;
		plane.runScript(script);
	}
	
	private void takeOff (PlanePart plane) {
		Actor2d actor = plane.getActor();
		boolean isLeftDir =  toFlyLeft();
		actor.setScaleX(-1);
		actor.setX(-actor.getWidth() / 2);
		actor.setY(RUNAWAY_Y * getVectorScale());
		actor.setFlipX(isLeftDir);
		// 17.5 × 34 = 595 units per second, scaled, and made negative for leftward flight.
		actor.xSpeed = 17.5f * 34 * getVectorScale();
		actor.ySpeed = 0;
		if (isLeftDir) {
			actor.setX(myLandscape.getLand().getWidth() + actor.getWidth() / 2);
			actor.xSpeed = -actor.xSpeed;
		}

		PlaneTakeoffScript script = new PlaneTakeoffScript(plane);
		script.getTimer().setDelay(10);
		script.left = - actor.getWidth() / 2;
		float width = myLandscape.getLand().getWidth();
		script.right = width + actor.getWidth() / 2;
		script.takeoffDistance = 400 * getVectorScale();
		script.onFinishCallback = onTakeoffFinish;
		plane.runScript(script);
	}

	private void scheduleSpawnFlight () {
		// No flights are spawned while spawning is banned, during screen shooting or during video
		// capture.
		if (DEBUG_BAN_SPAWN || D.SCREEN_SHOOTING || D.VIDEO_CAPTURE) {
			return;
		}
		// A normal delay comes from RandomUtil.range2(5000, 20000) milliseconds. After more than
		// five flights it comes from range2(20000, 60000). The first call after attach uses 1
		// second instead.
		long delay = (long)RandomUtil.range2(5000, 20000);
		if (mySpawnIndex > 5) {
			delay = (long)RandomUtil.range2(20000, 60000);
		}
		if (myIsFirstSpawn) {
			myIsFirstSpawn = false;
			delay = 1000;
		}
		mySpawnFlightTimer.setDelay(delay);
		mySpawnFlightTimer.start();
	}

	private void scheduleSpawnTaxi () {
		// Taxi spawns are banned for the debug flag and screen shooting but still happen during
		// video capture.
		if (DEBUG_BAN_SPAWN || D.SCREEN_SHOOTING) {
			return;
		}
		long delay = (long)RandomUtil.range2(30000, 120000);
		if (mySpawnIndex > 5) {
			delay = (long)RandomUtil.range2(20000, 60000);
		}
		mySpawnTaxiTimer.setDelay(delay);
		mySpawnTaxiTimer.start();
	}

	public PlanePart addPlane(LandscapePart part, String symbolName) {
		String actorName = "plane"  + ourCounter++ + "_mc";
		PlanePart plane = new PlanePart(symbolName);
		part.add(plane);
		Actor2d planeActor = plane.getActor();
		// A plane without an actor, for example when its symbol cannot be built, is removed again
		// and null is returned; random callers skip it.
		if (planeActor == null) {
			part.remove(plane);
			plane = null;
		}
		else {
			planeActor.name = actorName;
		}
		return plane;
	}

	private void callSpawnFunction(Runnable runnable) {
		runnable.run();
	}
	
	public SpriteTree getSpriteTree() {
		// Returns null until doContributePreloadTask has run, and after doDispose.
		return myPreloadTask == null ? null : myPreloadTask.getSpriteTree();
	}
	
	public LandscapePart getTakeOffPart() {
		return myTakeOffPart;
	}
	
	public RsSoundPool getSoundPool() {
		return mySoundPool;
	}
}
