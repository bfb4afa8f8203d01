package yo.lib.model.location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Every LocationInfo the program knows, by normalized id. Shared by all threads.
 */
public class LocationInfoCollection {
	private static LocationInfoCollection ourInstance;

	public static synchronized LocationInfoCollection geti() {
		if (ourInstance == null) ourInstance = new LocationInfoCollection();
		return ourInstance;
	}

	private HashMap<String, LocationInfo> myMap = new HashMap<String, LocationInfo>();

	/**
	 * Null for a null id or an id never put.
	 */
	public synchronized LocationInfo get(String id) {
		if (id == null) return null;
		return myMap.get(LocationUtil.normalizeId(id));
	}

	/**
	 * Replaces an info of the same id.
	 */
	public synchronized void put(LocationInfo info) {
		String id = LocationUtil.normalizeId(info.getId());
		if (id == null) throw new RuntimeException("LocationInfo id is null");
		myMap.put(id, info);
	}

	/**
	 * A copy of the ids, free to change.
	 */
	public synchronized Set<String> cloneCollectedIds() {
		return new HashSet<String>(myMap.keySet());
	}
}
