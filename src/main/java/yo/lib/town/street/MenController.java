/*
 * Spawns and routes pedestrians. spawn and saturate build a route with randomiseRoute and run it
 * as a ManRouteScript. The route has a start (a street end, a spot on the sidewalk, or a doorway
 * followed by its doorstep), an optional crossing by avenue to another sidewalk, and an end. fill
 * also seats cafe guests through spawnManInChair. createMan is shared by every path and is also
 * used by other controllers. Free-entrance lookups scan myStreetLife.getLocations for each call.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import yo.lib.stage.model.YoStageModel;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.cafe.ManCafeScript;
import yo.lib.town.car.CarStreet;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManRouteScript;
import yo.lib.town.man.NewMan;
import yo.lib.town.man.moroz.Moroz;

/**
 * Brings people onto the sidewalks, each on a route: from a street end or out of a doorway, along
 * the sidewalk, now and then across to another sidewalk by an avenue, and off at a street end,
 * into a doorway or to a cafe chair. Around New Year, Ded Moroz or Santa Claus walks too.
 */
public class MenController extends StreetController {
	/**
	 * spawn does nothing while the street life counts this many Man actors.
	 */
	private static final int MAX_COUNT = 14;
	private static final float DOOR_START_CHANCE = 0.3f;
	private static final float CROSS_CHANCE = 0.4f;
	/**
	 * randomiseEnd splits one roll: below 0.25 it tries a doorway, from 0.25 to 0.45 a cafe chair,
	 * and otherwise, or when that try fails, it uses the street end.
	 */
	private static final float DOOR_END_CHANCE = 0.25f;
	private static final float CAFE_END_CHANCE = 0.2f;
	private static final float CAFE_FILL_CHANCE = 0.7f;
	private static final float MOROZ_CHANCE = 0.1f;
	private static final float BEAR_CHANCE = 0.01f;

	private ClassicCreatureFactory myFactory;

	public MenController(StreetLife streetLife) {
		super(streetLife);
	}

	public ClassicCreatureFactory getFactory() {
		// The factory is made on first use, so it needs the street life's creature context to be
		// ready by then.
		if (myFactory == null) myFactory = new ClassicCreatureFactory(myStreetLife.getCreatureContext());
		return myFactory;
	}

	@Override
	protected float getBaseDelayMs() {
		return 3000;
	}

	@Override
	protected int getBaseCount() {
		return 8;
	}

	/**
	 * Puts count walking people along the sidewalks at once.
	 */
	public void saturate(int count) {
		for (int i = 0; i < count; i++) {
			// Passing entrance = false means these men start anywhere along a sidewalk, never at a
			// doorway.
			startRoute(createMan(false), randomiseRoute(false));
		}
	}

	/**
	 * Also seats guests in the cafe, more in busy hours.
	 */
	@Override
	protected void fill() {
		super.fill();
		Cafe cafe = myStreetLife.getCafe();
		if (cafe == null) return;
		// For example, an activity of 0.5 gives a 0.35 chance for each further guest; the loop
		// stops at the first failed roll or when no chair is free.
		float chance = getActivity() * CAFE_FILL_CHANCE;
		CafeChairLocation chair;
		while ((chair = cafe.findFreeChair()) != null && Math.random() < chance) {
			spawnManInChair(chair);
		}
	}

	@Override
	public void spawn(boolean entrance) {
		if (myStreetLife.countActors(Man.class) >= MAX_COUNT) return;
		startRoute(createMan(false), randomiseRoute(entrance));
	}

	/**
	 * A new guest sits on the chair already.
	 */
	public void spawnManInChair(CafeChairLocation chair) {
		Man man = createMan(true);
		man.selectStreetLocation(chair);
		ManCafeScript script = new ManCafeScript(man, chair);
		// The man is already on the chair, put there by selectStreetLocation, so the cafe script
		// skips walking him there.
		script.seated = true;
		man.runScript(script);
	}

	/**
	 * A random free entrance of the street (a doorway or a cafe chair), or else the street end the
	 * direction leads to.
	 */
	public StreetLocation randomiseStreetEntrance(Street street, int direction) {
		ArrayList<EntranceLocation> free = findFreeEntrances(street);
		if (free.size() != 0) return free.get((int) (Math.random() * free.size()));
		return createEnd(street, direction);
	}

	/**
	 * A new man, dressed for the weather; he is taken off the street when he exits.
	 */
	Man createMan(boolean sit) {
		Man man;
		YoStageModel model = myStreetLife.getLandscape().getStageModel();
		// Only walkers can be Moroz, and only while garlands are shown, with a 10% chance; the
		// role is then split evenly between MOROZ and CLAUS.
		if (!sit && model.newYearMonitor.toShowGarlands() && Math.random() < MOROZ_CHANCE) {
			man = new Moroz(myStreetLife.getCreatureContext());
			man.role = Math.random() < 0.5 ? NewMan.MOROZ : NewMan.CLAUS;
			((Moroz) man).getParticleHost().particleManager = myStreetLife.getParticleManager();
		}
		else {
			man = getFactory().createMan("new_man");
			if (!sit && model.getFun() && Math.random() < BEAR_CHANCE) man.role = NewMan.BEAR;
		}
		// This is set before randomise so that the choice of clothes sees it.
		man.requireSit = sit;
		man.randomise();
		man.onExit.add(onCreatureExit);
		return man;
	}

	private void startRoute(Man man, ArrayList<StreetLocation> route) {
		man.runScript(new ManRouteScript(man, route));
	}

	private ArrayList<StreetLocation> randomiseRoute(boolean entrance) {
		StreetLocation start = randomiseSidewalkStart(entrance);
		Street street = (Street) start.road;
		int direction = start.direction;
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();

		// A doorway start is considered only for entrance spawns, with a 30% chance, and only
		// among doorways that are not busy.
		ArrayList<EntranceLocation> doors = entrance && Math.random() < DOOR_START_CHANCE ? findFreeDoorways(street) : null;
		float x;
		if (doors != null && doors.size() != 0) {
			EntranceLocation door = doors.get((int) (Math.random() * doors.size()));
			route.add(door);
			// the doorstep: where the man comes out, at a depth of the sidewalk
			StreetLocation step = new StreetLocation();
			step.road = street;
			step.z = street.randomiseZ();
			step.direction = direction;
			route.add(step);
			x = door.x;
		}
		else {
			// Going in direction 2 means towards larger x, so an entering man starts at x1; in the
			// other direction he starts at x2.
			x = entrance ? (direction == 2 ? street.x1 : street.x2) : start.x;
			route.add(start);
		}

		if (Math.random() < CROSS_CHANCE) {
			Avenue avenue = findAvenueAhead(street, x, direction);
			Street target = avenue == null ? null : findOtherSidewalk(avenue, street);
			if (target != null) {
				StreetLocation a = new StreetLocation();
				a.road = avenue;
				// He walks away (3) when the target sidewalk's z1 is greater than this street's
				// z1, and nearer (4) otherwise.
				a.direction = target.z1 > street.z1 ? 3 : 4;
				route.add(a);
				direction = Math.random() < 0.5 ? 1 : 2;
				StreetLocation s = new StreetLocation();
				s.road = target;
				s.direction = direction;
				route.add(s);
				street = target;
			}
		}

		// The end lies on the last street of the route and is reached in its final direction.
		route.add(randomiseEnd(street, direction));
		return route;
	}

	private StreetLocation randomiseEnd(Street street, int direction) {
		double r = Math.random();
		if (r < DOOR_END_CHANCE) {
			ArrayList<EntranceLocation> doors = findFreeDoorways(street);
			if (doors.size() != 0) return doors.get((int) (Math.random() * doors.size()));
		}
		else if (r < DOOR_END_CHANCE + CAFE_END_CHANCE) {
			Cafe cafe = myStreetLife.getCafe();
			CafeChairLocation chair = cafe == null ? null : cafe.findFreeChair();
			// A chair on another street is not used here; the route then ends at the street's end.
			if (chair != null && chair.road == street) return chair;
		}
		return createEnd(street, direction);
	}

	private StreetLocation createEnd(Street street, int direction) {
		StreetLocation end = new StreetLocation();
		end.road = street;
		end.anchor = 2;
		end.direction = direction;
		return end;
	}

	private Street findOtherSidewalk(Avenue avenue, Street street) {
		ArrayList<Street> result = new ArrayList<Street>();
		int n = avenue.streets.size();
		for (int i = 0; i < n; i++) {
			Street s = avenue.streets.get(i);
			// Candidates leave out the current street and car streets, so a man crosses only to
			// another sidewalk.
			if (s != street && !(s instanceof CarStreet)) result.add(s);
		}
		return result.size() == 0 ? null : result.get((int) (Math.random() * result.size()));
	}

	private Avenue findAvenueAhead(Street street, float x, int direction) {
		ArrayList<Avenue> result = new ArrayList<Avenue>();
		int n = street.avenues.size();
		for (int i = 0; i < n; i++) {
			Avenue a = street.avenues.get(i);
			// Each avenue is measured at the street's z1 in direction 3, which is x1 + w1/4 when
			// z1 is the avenue's own z1. For example, x1 = 100 and w1 = 40 give 110, which is
			// ahead of a man at x = 50 going in direction 2.
			float ax = a.getXForZ(street.z1, 3);
			if (direction == 2 ? ax > x : ax < x) result.add(a);
		}
		return result.size() == 0 ? null : result.get((int) (Math.random() * result.size()));
	}

	private ArrayList<EntranceLocation> findFreeEntrances(Street street) {
		ArrayList<EntranceLocation> result = new ArrayList<EntranceLocation>();
		ArrayList<StreetLocation> locations = myStreetLife.getLocations();
		int n = locations.size();
		for (int i = 0; i < n; i++) {
			StreetLocation l = locations.get(i);
			// Only entrances on this very street that are not busy count.
			if (l.road == street && l instanceof EntranceLocation && !((EntranceLocation) l).isBusy()) {
				result.add((EntranceLocation) l);
			}
		}
		return result;
	}

	private ArrayList<EntranceLocation> findFreeDoorways(Street street) {
		ArrayList<EntranceLocation> result = findFreeEntrances(street);
		// Removes from the end, so the indices still to be checked stay valid.
		for (int i = result.size() - 1; i >= 0; i--) {
			if (!(result.get(i) instanceof DoorwayLocation)) result.remove(i);
		}
		return result;
	}
}
