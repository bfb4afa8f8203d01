package rs.lib.time;

import java.util.Date;

/**
 * The span of time from start up to, but not including, end.
 */
public class DateRange {
	public Date start;
	public Date end;

	public DateRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}

	public boolean isInside(Date date) {
		return date.getTime() >= start.getTime() && date.getTime() < end.getTime();
	}
}
