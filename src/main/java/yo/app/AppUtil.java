package yo.app;

import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitManager;

/**
 * Texts that several settings screens show alike.
 */
public class AppUtil {

	/**
	 * The name of the selected unit system in the user's language, e.g. "Metric".
	 */
	public static String formatUnitSystemSummary() {
		return RsLocale.get(UnitManager.geti().getUnitSystem().getName());
	}
}
