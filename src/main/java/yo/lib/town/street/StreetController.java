package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.town.car.CarStreet;
import yo.lib.town.creature.Creature;

/**
 * Brings one kind of actor onto the street: some at once when the street is shown (fill, on its
 * first tick on the stage), then one at a time, entering at a street end, after random delays
 * that grow as the street gets quiet at night (activity by local hour). Spawning runs on the stage
 * model's ticker while playing.
 */
public abstract class StreetController {
	/**
	 * Street activity through the day: at the hours of ACTIVITY_HOURS, linear in between.
	 */
	private static final float[] ACTIVITY_HOURS = {0, 5, 7, 8, 10, 17, 18, 21, 24};
	private static final float[] ACTIVITY = {0.1f, 0.1f, 0.6f, 1, 0.7f, 0.7f, 1, 0.4f, 0.1f};

	protected StreetLife myStreetLife;

	private boolean myIsAttached = false;
	private boolean myIsPlay = false;
	private boolean myIsFillPending = false;
	private float myNextSpawnMs = 0;
	private Ticker myTicker;

	/**
	 * Takes a creature that has exited off the street and disposes of it.
	 */
	protected EventListener onCreatureExit = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Creature c = (Creature) e.getTarget();
			c.onExit.remove(this);
			myStreetLife.removeActor(c);
			c.dispose();
		}
	};

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// actors are set up as they join the stage, so nothing comes before the street is on it
			if (myTicker == null || !myIsPlay || myStreetLife.getContentDob().stage == null) return;
			if (myIsFillPending) {
				myIsFillPending = false;
				fill();
			}
			myNextSpawnMs -= myTicker.lastDeltaMs;
			if (myNextSpawnMs > 0) return;
			myNextSpawnMs = randomiseDelay();
			spawn(true);
		}
	};

	public StreetController(StreetLife streetLife) {
		myStreetLife = streetLife;
	}

	public void attach() {
		if (myIsAttached) return;
		myIsAttached = true;
		myTicker = myStreetLife.getLandscape().getStageModel().ticker;
		myTicker.onTick.add(onTick);
		myNextSpawnMs = randomiseDelay();
		myIsFillPending = true;
	}

	public void detach() {
		if (!myIsAttached) return;
		myIsAttached = false;
		myTicker.onTick.remove(onTick);
		myTicker = null;
	}

	public void dispose() {
		detach();
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	/**
	 * Brings a new actor: entering at a street end (entrance), or anywhere along the street.
	 */
	public abstract void spawn(boolean entrance);

	/**
	 * The mean delay between two actors in the busiest hours, ms.
	 */
	protected abstract float getBaseDelayMs();

	/**
	 * How many actors are on the street at once in the busiest hours.
	 */
	protected abstract int getBaseCount();

	/**
	 * Puts actors along the street for the activity of the hour.
	 */
	protected void fill() {
		int count = Math.round(getBaseCount() * getActivity());
		for (int i = 0; i < count; i++) {
			spawn(false);
		}
	}

	/**
	 * 0.1 (night) to 1 (rush hours), by the stage's local hour.
	 */
	public float getActivity() {
		float hour = myStreetLife.getLandscape().getStageModel().moment.getLocalRealHour();
		for (int i = 1; i < ACTIVITY_HOURS.length; i++) {
			if (hour <= ACTIVITY_HOURS[i]) {
				float t = (hour - ACTIVITY_HOURS[i - 1]) / (ACTIVITY_HOURS[i] - ACTIVITY_HOURS[i - 1]);
				return ACTIVITY[i - 1] + (ACTIVITY[i] - ACTIVITY[i - 1]) * Math.max(0, t);
			}
		}
		return ACTIVITY[ACTIVITY.length - 1];
	}

	/**
	 * The streets people walk (not the car streets).
	 */
	protected ArrayList<Street> findSidewalks() {
		ArrayList<Street> result = new ArrayList<Street>();
		int n = myStreetLife.streets.size();
		for (int i = 0; i < n; i++) {
			Street s = myStreetLife.streets.get(i);
			if (!(s instanceof CarStreet)) result.add(s);
		}
		return result;
	}

	/**
	 * A place to start on a random sidewalk in a random direction: its end (entrance) or anywhere
	 * along it.
	 */
	protected StreetLocation randomiseSidewalkStart(boolean entrance) {
		ArrayList<Street> sidewalks = findSidewalks();
		Street street = sidewalks.get((int) (Math.random() * sidewalks.size()));
		StreetLocation start = new StreetLocation();
		start.road = street;
		start.direction = Math.random() < 0.5 ? 1 : 2;
		if (entrance) {
			start.anchor = 1;
		}
		else {
			start.x = street.x1 + (float) Math.random() * (street.x2 - street.x1);
		}
		return start;
	}

	private float randomiseDelay() {
		return getBaseDelayMs() / getActivity() * RandomUtil.range2(0.5f, 1.5f);
	}
}
