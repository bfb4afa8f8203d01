package rs.lib.astro;

/**
 * A place on the Earth in degrees: latitude north positive, longitude east positive.
 */
public class EarthPosition {

	private double myLatitude;
	private double myLongitude;

	public EarthPosition(double latitude, double longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public double getLatitude() {
		return myLatitude;
	}

	public double getLongitude() {
		return myLongitude;
	}
}
