package rs.lib.time;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The time shown for a place: either live, following the clock of TimeUtil.createGmt, or a set
 * instant. Local dates are in the place's time zone (hours), as TimeUtil describes. Setters only
 * mark the moment changed; apply() then dispatches onChange.
 */
public class Moment {
	/**
	 * A day picked as a whole (setLocalDay) is shown at 15:00, the afternoon hour at which the
	 * forecast widget samples its day tiles.
	 */
	private static final float DAY_REAL_HOUR = 15;

	public Signal onChange = new Signal();

	private float myTimeZone = 0;
	private boolean myIsLive = true;
	/**
	 * The set instant; while live, the instant of the last request.
	 */
	private Date myGmt = TimeUtil.createGmt();
	private Date myLocalTime = new Date();
	/**
	 * "day" when a whole day was picked, otherwise null.
	 */
	private String myDayPart = null;
	private boolean myIsInvalid = false;

	public Moment() {
		update();
	}

	public void apply() {
		if (!myIsInvalid) return;
		myIsInvalid = false;
		update();
		onChange.dispatch(new Event("change"));
	}

	/**
	 * Makes the next apply() dispatch onChange even when nothing was set.
	 */
	public void invalidateAll() {
		myIsInvalid = true;
	}

	/**
	 * The place's time zone in hours, 5.5 for GMT+5:30.
	 */
	public float getTimeZone() {
		return myTimeZone;
	}

	public void setTimeZone(float timeZone) {
		if (myTimeZone == timeZone) return;
		myTimeZone = timeZone;
		myIsInvalid = true;
	}

	public void goLive() {
		myIsLive = true;
		myDayPart = null;
		myIsInvalid = true;
	}

	public boolean isLive() {
		return myIsLive;
	}

	public void setGmt(Date gmt) {
		myIsLive = false;
		myDayPart = null;
		myGmt.setTime(gmt.getTime());
		myIsInvalid = true;
	}

	public void setLocalTime(Date localTime) {
		setGmt(TimeUtil.toGmt(TimeUtil.clone(localTime), myTimeZone));
	}

	/**
	 * Picks the whole day of the local date; see DAY_REAL_HOUR.
	 */
	public void setLocalDay(Date localDate) {
		Date time = TimeUtil.clone(localDate);
		TimeUtil.setRealHour(time, DAY_REAL_HOUR);
		setLocalTime(time);
		myDayPart = "day";
	}

	/**
	 * Sets the local time of day in hours on the current local day, and applies at once.
	 */
	public void setLocalRealHour(float realHour) {
		Date time = createLocalTime();
		TimeUtil.setRealHour(time, realHour);
		setLocalTime(time);
		apply();
	}

	public float getLocalRealHour() {
		return TimeUtil.getRealHour(requestLocalTime());
	}

	/**
	 * Null for a live moment or a set time, "day" for a day picked as a whole.
	 */
	public String getDayPart() {
		return myDayPart;
	}

	/**
	 * The GMT instant, brought up to now first when live. The returned date belongs to the
	 * moment and must not be changed.
	 */
	public Date requestGmt() {
		update();
		return myGmt;
	}

	/**
	 * The local time, brought up to now first when live. The returned date belongs to the moment
	 * and must not be changed.
	 */
	public Date requestLocalTime() {
		update();
		return myLocalTime;
	}

	/**
	 * The local time of the last apply or request. The returned date belongs to the moment and
	 * must not be changed.
	 */
	public Date getLocalTime() {
		return myLocalTime;
	}

	public long getLocalTimeMs() {
		return myLocalTime.getTime();
	}

	public Date createLocalTime() {
		return TimeUtil.clone(requestLocalTime());
	}

	/**
	 * The start of the local day.
	 */
	public Date createLocalDate() {
		return new Date(TimeUtil.getDateMs(requestLocalTime()));
	}

	/**
	 * The start of today's local day at the place.
	 */
	public Date requestTodayDate() {
		return new Date(TimeUtil.getDateMs(TimeUtil.createLocalTime(myTimeZone)));
	}

	/**
	 * Live, or a set time on today's local day.
	 */
	public boolean isToday() {
		return myIsLive || findIsToday();
	}

	public boolean findIsToday() {
		return TimeUtil.getDayDelta(TimeUtil.createLocalTime(myTimeZone), requestLocalTime()) == 0;
	}

	public boolean findIsTomorrow() {
		return TimeUtil.getDayDelta(TimeUtil.createLocalTime(myTimeZone), requestLocalTime()) == 1;
	}

	/**
	 * Takes the zone, the time and the day part of another moment, and applies.
	 */
	public void assign(Moment moment) {
		myTimeZone = moment.myTimeZone;
		myIsLive = moment.myIsLive;
		myGmt.setTime(moment.myGmt.getTime());
		myDayPart = moment.myDayPart;
		myIsInvalid = true;
		apply();
	}

	private void update() {
		if (myIsLive) myGmt.setTime(TimeUtil.createGmt().getTime());
		myLocalTime.setTime(myGmt.getTime() + (long) (myTimeZone * TimeUtil.HOUR_MS));
	}
}
