package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What changed in a MomentModel since its last apply(): the time (moment), the location (its own
 * delta, null when it did not change), the weather picked, the sun and moon (astro), the day
 * (date or season).
 */
public class MomentModelDelta {
	public boolean all = false;
	public boolean weather = false;
	public boolean moment = false;
	public LocationDelta location;
	public boolean astro = false;
	public boolean day = false;
}
