/*
 * Checks the sun calculator against known values for London at midsummer. Rise and set must fall
 * within three minutes of the expected times, the sun must stand high and due south at noon, and
 * it must be below the horizon at midnight.
 */
package rs.lib.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class SunMoonStateComputerTest {

	/**
	 * Latitude then longitude in degrees; London lies just west of zero, hence the negative
	 * longitude.
	 */
	private static final EarthPosition LONDON = new EarthPosition(51.5074, -0.1278);
	private static final long MINUTE_MS = 60000;

	@Test
	public void londonMidsummer() {
		SunMoonStateComputer computer = new SunMoonStateComputer();
		// setGmt fixes the instant that every later computation on this computer uses.
		computer.setGmt(gmt(2020, Calendar.JUNE, 21, 12, 0));

		RiseSetTime time = computer.computeSunRiseSetTime(LONDON, SunMoonStateComputer.SUNRISE_ELEVATION);
		// The delta, 3 * MINUTE_MS, allows three minutes either way.
		assertEquals(gmt(2020, Calendar.JUNE, 21, 3, 43).getTime(), time.rise.getTime(), 3 * MINUTE_MS);
		assertEquals(gmt(2020, Calendar.JUNE, 21, 20, 21).getTime(), time.set.getTime(), 3 * MINUTE_MS);

		// At local noon the sun stands 90 - 51.5 + 23.4 degrees high, due south.
		SkyPosition noon = computer.computeSunPosition(LONDON);
		assertEquals(61.9, noon.elevation, 0.3);
		assertEquals(180, noon.azimuth, 2);

		// Moving the instant to midnight reuses the same computer; the sun must then be below the
		// horizon.
		computer.setGmt(gmt(2020, Calendar.JUNE, 21, 0, 0));
		assertTrue(computer.computeSunPosition(LONDON).elevation < 0);
	}

	private static Date gmt(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so the instant falls exactly on the minute.
		c.clear();
		c.set(year, month, day, hour, minute);
		return c.getTime();
	}
}
