package yo.lib.landscape;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.SkyLandscape;

/**
 * The landscapes built into the program, by id. Each one's class is looked up by name, so a
 * landscape whose class the build does not hold is left out: createInfo gives null for it. Those
 * whose art the build lacks are placeholders: PlaceholderLandscape shows the land in their folder.
 */
public class NativeLandscapes {

	public static class Item {
		public final String id;
		public final String name;
		public final String className;

		public Item(String id, String name, String className) {
			this.id = id;
			this.name = name;
			this.className = className;
		}
	}

	private static final String PLACEHOLDER = PlaceholderLandscape.class.getName();

	public static final Item[] ALL = new Item[] {
			new Item(LandscapeInfo.NATIVE_ID_PREFIX + "americana", "Americana", "yo.lib.landscape.americana.AmericanaLandscape"),
			new Item(LandscapeInfo.NATIVE_ID_PREFIX + "airport", "Airport", "yo.lib.landscape.airport.AirportLandscape"),
			new Item(LandscapeInfo.NATIVE_ID_PREFIX + "village", "Village", PLACEHOLDER),
			new Item(LandscapeInfo.NATIVE_ID_PREFIX + "town", "Town", PLACEHOLDER),
			new Item(LandscapeInfo.NATIVE_ID_PREFIX + "valley", "Valley", PLACEHOLDER),
			new Item(LandscapeInfo.NATIVE_ID_PREFIX + "oriental", "Oriental", PLACEHOLDER),
			new Item(LandscapeInfo.NATIVE_ID_PREFIX + "seaside", "Seaside", PLACEHOLDER),
			new Item(SkyLandscape.ID, "Sky", SkyLandscape.class.getName())
	};

	public static final String[] IDS = createIds();

	/**
	 * The info of a built-in landscape, its files in the asset folder "&lt;rootDir&gt;/&lt;id
	 * without the native prefix&gt;", e.g. "landscape/airport"; null when its class is not in the
	 * build.
	 */
	@SuppressWarnings("unchecked")
	public static LandscapeInfo createInfo(String rootDir, Item item) {
		Class<?> c;
		try {
			c = Class.forName(item.className);
		}
		catch (ClassNotFoundException e) {
			return null;
		}
		LandscapeInfo info = new LandscapeInfo();
		info.setId(item.id);
		info.setName(item.name);
		info.setDirUrl(rootDir + "/" + item.id.substring(LandscapeInfo.NATIVE_ID_PREFIX.length()));
		info.setLandscapeClass((Class<Landscape>) c);
		return info;
	}

	private static String[] createIds() {
		String[] ids = new String[ALL.length];
		for (int i = 0; i < ALL.length; i++) {
			ids[i] = ALL[i].id;
		}
		return ids;
	}
}
