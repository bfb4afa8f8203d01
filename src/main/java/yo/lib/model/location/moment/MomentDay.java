package yo.lib.model.location.moment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rs.lib.astro.RiseSetTime;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;

/**
 * The local day of the model's moment at its place: its date, season, notable dates, the hours
 * of human dark and the forecast's temperature range.
 */
public class MomentDay {
	private static final int NOTABLE_DATE_HALLOWEEN = 1;
	private static final int NOTABLE_DATE_VALENTINE = 2;
	/**
	 * Sun elevation (degrees) at the end of civil twilight, below which people need light.
	 */
	private static final double HUMAN_DARK_SUN_ELEVATION = -6;
	private static final long DAY_MS = 24 * 60 * 60 * 1000L;

	private MomentModel myModel;
	/**
	 * The start of the local day; replaced, never changed, when the day changes.
	 */
	private Date myDate;
	private String mySeasonId;
	private String myDebugSeasonId;
	private SunMoonStateComputer myComputer = new SunMoonStateComputer();

	MomentDay(MomentModel model) {
		myModel = model;
	}

	/**
	 * Takes the moment's day; true when the date or the season changed.
	 */
	boolean update() {
		Date date = myModel.moment.createLocalDate();
		boolean changed = myDate == null || myDate.getTime() != date.getTime();
		if (changed) myDate = date;
		String seasonId = findSeasonId();
		if (!RsUtil.equal(mySeasonId, seasonId)) {
			mySeasonId = seasonId;
			changed = true;
		}
		return changed;
	}

	/**
	 * A geo located home takes the season the user set for it, if any; otherwise the season map
	 * of the place decides.
	 */
	private String findSeasonId() {
		Location location = myModel.location;
		LocationInfo info = location.getInfo();
		if (info == null) return null;
		if (location.isGeoLocation()) {
			String seasonId = location.getGeoLocationInfo().getSeasonId();
			if (seasonId != null) return seasonId;
		}
		return info.getSeasonId(myDate);
	}

	/**
	 * The start of the local day, null until the model applied.
	 */
	public Date getDate() {
		return myDate;
	}

	public String getSeasonId() {
		if (myDebugSeasonId != null) return myDebugSeasonId;
		return mySeasonId;
	}

	/**
	 * A season that stands for the real one while set; null returns to the real one.
	 */
	public void setDebugSeasonId(String value) {
		if (RsUtil.equal(myDebugSeasonId, value)) return;
		myDebugSeasonId = value;
		myModel.requestDelta().day = true;
	}

	public boolean isWeekend() {
		return TimeUtil.isWeekend(myDate);
	}

	/**
	 * NOTABLE_DATE_HALLOWEEN (31 October) or NOTABLE_DATE_VALENTINE (14 February).
	 */
	public boolean isNotableDate(int id) {
		Calendar c = Calendar.getInstance();
		c.setTime(myDate);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		if (id == NOTABLE_DATE_HALLOWEEN) return month == Calendar.OCTOBER && day == 31;
		if (id == NOTABLE_DATE_VALENTINE) return month == Calendar.FEBRUARY && day == 14;
		return false;
	}

	/**
	 * GMT times when the sun goes below (set) and comes back above (rise) the human dark
	 * elevation around the day's noon; null when the place is not known.
	 */
	public RiseSetTime getSunHumanDarkTime() {
		LocationInfo info = myModel.location.getInfo();
		if (info == null) return null;
		Date noonGmt = TimeUtil.toGmt(new Date(myDate.getTime() + DAY_MS / 2), info.getTimeZone());
		myComputer.setGmt(noonGmt);
		return myComputer.computeSunRiseSetTime(info.getEarthPosition(), HUMAN_DARK_SUN_ELEVATION);
	}

	/**
	 * The lowest and highest forecast temperature of the day, with their local times (within the
	 * day); null when the forecast has no interval in the day.
	 */
	public TemperaturePointRange getTemperatureRange() {
		float timeZone = myModel.moment.getTimeZone();
		long dayStart = myDate.getTime();
		long dayEnd = dayStart + DAY_MS;
		ArrayList<WeatherPoint> points = myModel.location.weather.forecast.forecastPoints;
		TemperaturePointRange.TemperaturePoint min = null;
		TemperaturePointRange.TemperaturePoint max = null;
		int n = points.size();
		for (int i = 0; i < n; i++) {
			WeatherPoint point = points.get(i);
			long start = point.getStart().getTime() + (long) (timeZone * 3600000L);
			long end = point.getEnd().getTime() + (long) (timeZone * 3600000L);
			if (end <= dayStart || start >= dayEnd) continue;
			if (!point.getWeather().temperature.isProvided()) continue;
			float t = point.getWeather().temperature.getValue();
			Date time = new Date(Math.max(start, dayStart));
			if (min == null || t < min.number) min = new TemperaturePointRange.TemperaturePoint(time, t);
			if (max == null || t > max.number) max = new TemperaturePointRange.TemperaturePoint(time, t);
		}
		if (min == null) return null;
		return new TemperaturePointRange(min, max);
	}
}
