package yo.lib.model.location;

/**
 * What changed in a LocationInfo (or GeoLocationInfo) since its last apply(): "server" when only
 * the server part (providers, station) changed.
 */
public class LocationInfoDelta {
	public boolean all = false;
	public boolean server = false;
}
