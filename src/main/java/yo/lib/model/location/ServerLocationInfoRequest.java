package yo.lib.model.location;

/**
 * What ServerLocationInfoLoadTask asks the server for: a location by id ("auto" lets the server
 * find it from the caller's address), or, with a null id, the place at the coordinates.
 */
public class ServerLocationInfoRequest {
	private String myId;
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	private boolean myIsForceUpdate = false;

	public ServerLocationInfoRequest(String id) {
		myId = id;
	}

	public String getId() {
		return myId;
	}

	public void setCoordinates(float latitude, float longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public boolean haveCoordinates() {
		return !Float.isNaN(myLatitude) && !Float.isNaN(myLongitude);
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}

	/**
	 * Asks the server to bypass its cache.
	 */
	public void setForceUpdate(boolean value) {
		myIsForceUpdate = value;
	}

	public boolean isForceUpdate() {
		return myIsForceUpdate;
	}
}
