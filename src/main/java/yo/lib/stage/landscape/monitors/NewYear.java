package yo.lib.stage.landscape.monitors;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Days of the year (month and day count, the year does not) that bound the New Year season,
 * compared with TimeUtil.compareDatesSlow.
 */
public class NewYear {
	/**
	 * From this day on the decorations go up.
	 */
	public static final Date CHRISTMAS_START = createDay(Calendar.DECEMBER, 20);
	/**
	 * Until this day the garlands stay.
	 */
	public static final Date NY_END = createDay(Calendar.JANUARY, 14);
	/**
	 * Until this day a snowman may stand, while the season is still winter.
	 */
	public static final Date AVERAGE_SUMMER_START = createDay(Calendar.JUNE, 1);

	private static Date createDay(int month, int day) {
		Calendar c = new GregorianCalendar();
		c.clear();
		c.set(2000, month, day);
		return c.getTime();
	}
}
