package yo.lib.model.location;

/**
 * Location ids are GeoNames ids written with the "gn:" prefix; a bare number is the same id
 * without it.
 */
public class LocationUtil {
	private static final String GEONAMES_PREFIX = "gn:";

	/**
	 * "2643743" becomes "gn:2643743"; prefixed ids, virtual ids such as "#home" and null stay as
	 * they are.
	 */
	public static String normalizeId(String id) {
		if (id == null || id.length() == 0) return id;
		for (int i = 0; i < id.length(); i++) {
			if (!Character.isDigit(id.charAt(i))) return id;
		}
		return GEONAMES_PREFIX + id;
	}
}
