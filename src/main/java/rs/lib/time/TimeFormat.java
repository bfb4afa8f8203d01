package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A clock format made from a pattern such as "H:mm", "h:mm a" or "H:mm:ss": "H" is the 24-hour
 * clock, "h" the 12-hour one. It formats local dates (see TimeUtil), so the fields are read in the
 * device's zone.
 */
public class TimeFormat {
	private final String myPattern;
	private final boolean myIs24Clock;

	private TimeFormat(String pattern) {
		myPattern = pattern;
		myIs24Clock = pattern.indexOf('H') != -1;
	}

	public static TimeFormat parse(String pattern) {
		return new TimeFormat(pattern);
	}

	public boolean is24Clock() {
		return myIs24Clock;
	}

	/**
	 * The time in the pattern; seconds and the am/pm mark appear only where the pattern has them
	 * and the call asks for them. For "h:mm:ss a", format(date, false, true) gives "3:05 PM".
	 */
	public String format(Date date, boolean seconds, boolean ampm) {
		String pattern = myPattern;
		if (!seconds) pattern = pattern.replace(":ss", "");
		if (!ampm) pattern = pattern.replace("a", "").trim();
		return createFormat(pattern).format(date);
	}

	/**
	 * The hour alone on this clock: 15 or 3.
	 */
	public String rawHour(Date date) {
		return createFormat(myIs24Clock ? "H" : "h").format(date);
	}

	/**
	 * The am/pm mark of the date, such as "PM".
	 */
	public String ampm(Date date) {
		return createFormat("a").format(date);
	}

	private SimpleDateFormat createFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault());
	}
}
