/*
 * Checks the time helpers in three groups. ISO text is read and written as GMT, and an offset is
 * resolved to the same instant. Day deltas count calendar days. A Moment converts between GMT and
 * the local time of its zone.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class TimeUtilTest {

	@Test
	public void isoTextIsGmt() {
		Date time = TimeUtil.parseIsoDateAndTime("2015-05-10T09:15:00Z");
		// 1431249300000 ms is 16565 days of 86400 s plus 33300 s, that is 9 h 15 min into
		// 2015-05-10 GMT.
		assertEquals(1431249300000L, TimeUtil.wallMs(time));
		assertEquals("2015-05-10T09:15:00Z", TimeUtil.formatIsoDateAndTime(time));
		// the same instant written with a zone offset
		assertEquals(time, TimeUtil.parseIsoDateAndTime("2015-05-10T14:45:00+05:30"));

		Date date = TimeUtil.parseIsoDate("2015-05-10");
		assertEquals("2015-05-10", TimeUtil.formatIsoDate(date));
		// A bare date parses to midnight GMT, so its real hour is 0.
		assertEquals(0, TimeUtil.getRealHour(date), 0);
		assertNull(TimeUtil.parseIsoDate(null));
		// Month 13 gives null rather than rolling over into the next year.
		assertNull(TimeUtil.parseIsoDateAndTime("2015-13-10T09:15:00Z"));
	}

	@Test
	public void dayDeltaCountsCalendarDays() {
		Date lateEvening = TimeUtil.parseIsoDateAndTime("2015-05-10T23:59:00Z");
		// Midnight to 23:59 of the same day is 0, since the delta counts calendar days and not
		// 24-hour spans.
		assertEquals(0, TimeUtil.getDayDelta(TimeUtil.parseIsoDate("2015-05-10"), lateEvening));
		assertEquals(1, TimeUtil.getDayDelta(lateEvening, TimeUtil.parseIsoDateAndTime("2015-05-11T00:01:00Z")));
		// From May 10 back to April 9 is the 21 days left in April plus 10, negative because the
		// second date is earlier.
		assertEquals(-31, TimeUtil.getDayDelta(lateEvening, TimeUtil.parseIsoDate("2015-04-09")));
	}

	@Test
	public void momentHoldsLocalTimeOfItsZone() {
		Moment moment = new Moment();
		moment.setTimeZone(5.5f);
		moment.setGmt(TimeUtil.parseIsoDateAndTime("2015-05-10T20:00:00Z"));
		// The setters only stage values; apply() must run before the local time is read.
		moment.apply();
		// 20:00 GMT is 01:30 of the next day at GMT+5:30
		assertEquals(1.5f, moment.getLocalRealHour(), 0);
		assertEquals("2015-05-11", TimeUtil.formatIsoDate(moment.createLocalDate()));

		moment.setLocalTime(TimeUtil.parseIsoDateAndTime("2015-05-10T09:15:00Z"));
		moment.apply();
		assertEquals(9.25f, moment.getLocalRealHour(), 0);
		// Local 09:15 at GMT+5:30 is 09:15 minus 5 h 30 min, so 03:45 GMT; 9.25 above is 9 +
		// 15/60.
		assertEquals("2015-05-10T03:45:00Z", TimeUtil.formatIsoDateAndTime(moment.requestGmt()));
	}
}
