package rs.lib.astro;

import java.util.Date;

/**
 * GMT times when a body crosses an elevation upwards (rise) and downwards (set) within one day.
 * A null time means it does not cross that elevation that day (it stays above or below it).
 */
public class RiseSetTime {

	public Date rise;
	public Date set;

	public RiseSetTime(Date rise, Date set) {
		this.rise = rise;
		this.set = set;
	}
}
