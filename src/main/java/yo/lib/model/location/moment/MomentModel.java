package yo.lib.model.location.moment;

import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.Weather;

/**
 * A location seen at a moment: the moment (in the location's time zone), the weather of that
 * moment (picked by weatherController), the sun and moon (astro) and the day. It lives on the
 * location's thread and follows the location's and the moment's changes; its own changes batch
 * into a MomentModelDelta that apply() dispatches on onChange.
 */
public class MomentModel {
	public String name;
	public Location location;
	public Moment moment;
	public MomentDay day;
	public MomentAstro astro;
	/**
	 * Never null; a weather without data (have false) when there is none.
	 */
	public Weather weather;
	public MomentWeatherController weatherController;
	public Signal onChange = new Signal();
	private MomentModelDelta myDelta;

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((DeltaEvent)event).delta;
			MomentModelDelta md = requestDelta();
			md.location = delta;
			if (delta.all || delta.switched || delta.info || delta.weather != null) md.weather = true;
			// a new time zone changes the moment, which applies this model through onMomentChange
			reflectTimeZone();
			moment.apply();
			apply();
		}
	};

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			requestDelta().moment = true;
			apply();
		}
	};

	public MomentModel(Location location, String name) {
		this.name = name;
		this.location = location;
		moment = new Moment();
		day = new MomentDay(this);
		astro = new MomentAstro(this);
		weatherController = new MomentWeatherController(this);
		weatherController.update();
		reflectTimeZone();
		moment.apply();
		update();
		location.onChange.add(onLocationChange);
		moment.onChange.add(onMomentChange);
	}

	public void dispose() {
		location.onChange.remove(onLocationChange);
		moment.onChange.remove(onMomentChange);
	}

	public MomentModelDelta requestDelta() {
		if (myDelta == null) myDelta = new MomentModelDelta();
		return myDelta;
	}

	/**
	 * Makes the next apply() report everything as changed.
	 */
	public void invalidateAll() {
		requestDelta().all = true;
	}

	/**
	 * Brings the day, the sun and the weather up to the moment and dispatches the pending delta;
	 * nothing when none is pending. The delta is cleared before dispatch, so listeners that
	 * change the model start a new one.
	 */
	public void apply() {
		if (myDelta == null) return;
		MomentModelDelta delta = myDelta;
		if (update()) delta.day = true;
		delta.astro = true;
		if (weatherController.update()) delta.weather = true;
		myDelta = null;
		onChange.dispatch(new DeltaEvent("change", delta));
	}

	private boolean update() {
		boolean dayChanged = day.update();
		astro.update();
		return dayChanged;
	}

	private void reflectTimeZone() {
		LocationInfo info = location.getInfo();
		if (info == null) return;
		moment.setTimeZone(info.getTimeZone());
	}

	/**
	 * The sun is below the horizon (as at sunset and sunrise); false while the place is unknown.
	 */
	public boolean isNight() {
		if (astro.sunMoonState == null) return false;
		return astro.sunMoonState.sunPosition.elevation < SunMoonStateComputer.SUNRISE_ELEVATION;
	}
}
