package yo.lib.stage.landscape;

import java.util.HashMap;

/**
 * Every LandscapeInfo the program knows, by id: the built-in landscapes and the photo landscapes
 * opened so far. Shared by all threads.
 */
public class LandscapeInfoCollection {
	private static LandscapeInfoCollection ourInstance;

	public static synchronized LandscapeInfoCollection geti() {
		if (ourInstance == null) ourInstance = new LandscapeInfoCollection();
		return ourInstance;
	}

	private HashMap<String, LandscapeInfo> myMap = new HashMap<String, LandscapeInfo>();

	/**
	 * Null for a null id or an id never put.
	 */
	public synchronized LandscapeInfo get(String id) {
		if (id == null) return null;
		return myMap.get(id);
	}

	/**
	 * Replaces an info of the same id.
	 */
	public synchronized void put(LandscapeInfo info) {
		String id = info.getId();
		if (id == null) throw new RuntimeException("LandscapeInfo id is null");
		myMap.put(id, info);
	}
}
