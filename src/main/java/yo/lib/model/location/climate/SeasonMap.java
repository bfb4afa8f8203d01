package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The seasons of a place over the year, from the server's season map: entries "MM.DD:seasonId"
 * joined by "/", in date order, such as "02.15:naked/04.01:spring/06.01:summer/09.15:autumn".
 * Each season lasts from its date to the next entry's date; the last one runs over the new year
 * up to the first entry.
 */
public class SeasonMap {
	public static final String SEASON_WINTER = "winter";
	public static final String SEASON_SPRING = "spring";
	public static final String SEASON_SUMMER = "summer";
	public static final String SEASON_AUTUMN = "autumn";
	/**
	 * month * 100 + day of each entry, months counted from 1.
	 */
	private ArrayList<Integer> myDayCodes = new ArrayList<Integer>();
	private ArrayList<String> mySeasonIds = new ArrayList<String>();

	/**
	 * Entries that do not read as "MM.DD:seasonId" are left out.
	 */
	public SeasonMap(String source) {
		if (source == null) return;
		String[] entries = source.split("/");
		for (String entry : entries) {
			int colon = entry.indexOf(':');
			int dot = entry.indexOf('.');
			if (colon == -1 || dot == -1 || dot > colon) continue;
			try {
				int month = Integer.parseInt(entry.substring(0, dot).trim());
				int day = Integer.parseInt(entry.substring(dot + 1, colon).trim());
				String seasonId = entry.substring(colon + 1).trim();
				if (seasonId.length() == 0) continue;
				myDayCodes.add(month * 100 + day);
				mySeasonIds.add(seasonId);
			} catch (NumberFormatException e) {
				// not an entry
			}
		}
	}

	/**
	 * The season on the day of the local date (read in the device's zone, as local dates are
	 * kept), null for an empty map.
	 */
	public String getSeasonId(Date localDate) {
		int n = myDayCodes.size();
		if (n == 0) return null;
		Calendar c = Calendar.getInstance();
		c.setTime(localDate);
		int code = (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
		// before the first entry the year's last season still lasts
		String seasonId = mySeasonIds.get(n - 1);
		for (int i = 0; i < n; i++) {
			if (myDayCodes.get(i) > code) break;
			seasonId = mySeasonIds.get(i);
		}
		return seasonId;
	}
}
