package yo.lib.town.cafe;

import yo.lib.town.man.Man;
import yo.lib.town.man.ManAvenueWalkScript;
import yo.lib.town.man.ManScript;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Street;

/**
 * A chair of the cafe as a place of the street map: a man leaves the street at x and steps in to
 * the chair's depth z, and sits with his seat at (seatX, seatY) on the screen, facing direction
 * (1 left, 2 right). Busy while someone sits on it or is heading for it.
 */
public class CafeChairLocation extends EntranceLocation {
	public Cafe cafe;
	public CafeTable table;
	public float seatX;
	public float seatY;
	public int seatDirection;

	private ManCafeScript myVisit;

	public CafeChairLocation(String name, Street street, float x, float z, float seatX, float seatY, int direction) {
		super(name, street);
		this.x = x;
		this.z = z;
		this.seatX = seatX;
		this.seatY = seatY;
		seatDirection = direction;
	}

	/**
	 * A visit whose man is gone leaves the chair free.
	 */
	@Override
	public boolean isBusy() {
		return myVisit != null && myVisit.isRunning() && !myVisit.getMan().isDisposed();
	}

	/**
	 * The visit of the man who sits on the chair or heads for it, or null.
	 */
	public ManCafeScript getVisit() {
		return isBusy() ? myVisit : null;
	}

	void setVisit(ManCafeScript visit) {
		myVisit = visit;
	}

	@Override
	public ManScript createEnterScript(Man man) {
		return new ManCafeScript(man, this);
	}

	/**
	 * The man gets up and steps out to the depth z.
	 */
	@Override
	public ManScript createExitScript(Man man, float z) {
		man.setDirection(4);
		ManAvenueWalkScript script = new ManAvenueWalkScript(man, new Avenue(x, x, 0, 0, this.z, z));
		script.setTargetZ(z);
		script.setTargetX(x);
		script.checkTargetOnTick = true;
		return script;
	}
}
