/*
 * Shows a moment model on two side-by-side pages and keeps them current. doInit builds the labels,
 * puts both pages in one container that a horizontal swipe controller moves, subscribes to the
 * model, and fills the labels once before marking itself initialized and dispatching afterInit.
 * Each model change reruns update, which rewrites every row from the model and hides rows whose
 * value is absent. doDispose detaches only after doInit has run, since the swipe controller exists
 * only from then on. Subclasses lay the pages out through myPages, myPagesContainer and the
 * margin.
 */
package yo.lib.ui.inspector;

import java.util.Date;

import rs.lib.RsSystemContext;
import rs.lib.astro.RiseSetTime;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.VerticalLayout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.font.FontStyle;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;
import rs.lib.ui.SwipeController;
import rs.lib.unit.UnitManager;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.ui.HudLabel;

/**
 * The full view of the moment: its local time, the weather (temperature, sky, feels like, wind,
 * chance of precipitation) on the first page, the sun's rise and set and the weather's update time
 * on the second. The pages lie side by side and a horizontal swipe turns them; subclasses lay them
 * out for their device. The content is built when the inspector comes onto a stage, then afterInit
 * is dispatched.
 */
public abstract class Inspector extends RsControl {
	/**
	 * Computed in long: 3,600,000 ms per hour, so DAY_MS is 86,400,000.
	 */
	private static final long HOUR_MS = 60 * 60 * 1000L;
	private static final long DAY_MS = 24 * HOUR_MS;

	public Signal afterInit = new Signal();

	protected MomentModel myMomentModel;
	protected SwipeController mySwipeController;
	/**
	 * The pages, in the order the swipe turns them; their parent is myPagesContainer.
	 */
	protected RsFlowContainer[] myPages;
	protected DisplayObjectContainer myPagesContainer;
	/**
	 * Read by subclass layouts; changed only through setStageHorizontalMargin, which invalidates.
	 */
	protected float myStageHorizontalMargin = 0;

	/**
	 * Set at the end of doInit; guards doDispose, whose listeners and swipe controller exist only
	 * after doInit.
	 */
	private boolean myIsInitialized = false;
	private RsButton myTimeLabel;
	private RsButton myTemperatureLabel;
	private RsButton myDescriptionLabel;
	private RsButton myFeelsLikeLabel;
	private RsButton myWindLabel;
	private RsButton myPrecipitationLabel;
	private RsButton mySunriseLabel;
	private RsButton mySunsetLabel;
	private RsButton myUpdateTimeLabel;
	private SunMoonStateComputer mySunComputer = new SunMoonStateComputer();

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	private EventListener onSwipeScroll = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Moving the whole container by the scroll offset brings the current page into view.
			myPagesContainer.setX(mySwipeController.getScrollX());
		}
	};

	public Inspector(MomentModel momentModel) {
		myMomentModel = momentModel;
		name = "inspector";
	}

	@Override
	protected void doInit() {
		// Reads the stage, so doInit relies on the control already being on a stage.
		FontStyle medium = stage.getUiManager().theme.getMediumFontStyle();
		FontStyle small = stage.getUiManager().theme.getSmallFontStyle();

		RsFlowContainer weatherPage = createPage();
		myTimeLabel = addLabel(weatherPage, medium);
		myTemperatureLabel = addLabel(weatherPage, medium);
		myDescriptionLabel = addLabel(weatherPage, small);
		myFeelsLikeLabel = addLabel(weatherPage, small);
		myWindLabel = addLabel(weatherPage, small);
		myPrecipitationLabel = addLabel(weatherPage, small);

		RsFlowContainer sunPage = createPage();
		mySunriseLabel = addLabel(sunPage, small);
		mySunsetLabel = addLabel(sunPage, small);
		myUpdateTimeLabel = addLabel(sunPage, small);

		// The array order is the swipe order: the weather page is cell 0 and the sun page cell 1.
		myPages = new RsFlowContainer[] {weatherPage, sunPage};
		myPagesContainer = new DisplayObjectContainer();
		myPagesContainer.addChild(weatherPage);
		myPagesContainer.addChild(sunPage);
		addChild(myPagesContainer);

		mySwipeController = new SwipeController();
		mySwipeController.setOrientation("horizontal");
		// One page per visible cell, as many cells as pages; the cell width is left to the
		// subclass layout.
		mySwipeController.setPageCellCount(1);
		mySwipeController.setCellCount(myPages.length);
		mySwipeController.onScrollX.add(onSwipeScroll);
		mySwipeController.startTouchListening(this);

		// Subscribe first, then fill the labels, so afterInit listeners find text set and
		// isInitialized already true.
		myMomentModel.onChange.add(onMomentModelChange);
		update();
		myIsInitialized = true;
		afterInit.dispatch(null);
	}

	@Override
	protected void doDispose() {
		if (myIsInitialized) {
			myMomentModel.onChange.remove(onMomentModelChange);
			mySwipeController.onScrollX.remove(onSwipeScroll);
			mySwipeController.stopTouchListening();
		}
	}

	public boolean isInitialized() {
		return myIsInitialized;
	}

	public SwipeController getSwipeController() {
		return mySwipeController;
	}

	/**
	 * The gap between the screen's side and the text, in pixels.
	 */
	public void setStageHorizontalMargin(float value) {
		// An unchanged value skips the relayout.
		if (myStageHorizontalMargin == value) return;
		myStageHorizontalMargin = value;
		invalidate();
	}

	private RsFlowContainer createPage() {
		RsFlowContainer page = new RsFlowContainer(new VerticalLayout());
		// rows without a value take no place
		page.setSkipInvisible(true);
		return page;
	}

	private RsButton addLabel(RsFlowContainer page, FontStyle style) {
		RsButton label = HudLabel.create(style);
		page.addChild(label);
		return label;
	}

	private void update() {
		TimeFormat timeFormat = RsSystemContext.geti().getTimeFormat();
		Date localTime = myMomentModel.moment.requestLocalTime();
		String lang = RsLocale.getLocaleLang(RsLocale.getLocale());
		myTimeLabel.setText(timeFormat.format(localTime, false, true) + ", " + TimeUtil.formatDateShort(localTime, lang));

		Weather weather = myMomentModel.weather;
		myTemperatureLabel.setText(WeatherUtil.formatTemperature(weather, true, true));

		// A null description hides the row; otherwise it is translated through
		// SkyDescriptionLocale.
		String description = weather.sky.description.getValue();
		setRow(myDescriptionLabel, description == null ? null : SkyDescriptionLocale.get(description));

		String feelsLike = null;
		if (weather.feelsLikeTemperature.isProvided()) {
			feelsLike = RsLocale.get("Feels like") + " " + UnitManager.geti().formatAspect("temperature", weather.feelsLikeTemperature.getValue(), true);
		}
		setRow(myFeelsLikeLabel, feelsLike);

		setRow(myWindLabel, formatWind(weather.wind));

		String precipitation = null;
		float chance = weather.sky.precipitation.probability;
		// NaN means unknown and hides the row; a probability of 0.35 gives round(35.0) = 35, so
		// "35%".
		if (!Float.isNaN(chance)) {
			precipitation = RsLocale.get("Chance of precipitation") + " " + Math.round(chance * 100) + "%";
		}
		setRow(myPrecipitationLabel, precipitation);

		RiseSetTime sun = findSunRiseSetTime();
		// A missing result or a missing rise or set time hides just that row.
		setRow(mySunriseLabel, sun == null || sun.rise == null ? null : RsLocale.get("Sunrise") + " " + formatLocalTime(sun.rise, timeFormat));
		setRow(mySunsetLabel, sun == null || sun.set == null ? null : RsLocale.get("Sunset") + " " + formatLocalTime(sun.set, timeFormat));
		setRow(myUpdateTimeLabel, weather.have ? WeatherUtil.formatUpdateTime(weather) : null);

		// Pages are invalidated so changed label sizes and hidden rows reflow, then the inspector
		// itself.
		for (RsFlowContainer page : myPages) {
			page.invalidateAll();
		}
		invalidate();
	}

	/**
	 * A null text hides the label and leaves its old text; with setSkipInvisible the hidden row
	 * takes no space.
	 */
	private void setRow(RsButton label, String text) {
		label.setVisible(text != null);
		if (text != null) label.setText(text);
	}

	/**
	 * "Wind NE 5 m/s, gusts 9 m/s"; null when the speed is unknown.
	 */
	private String formatWind(Wind wind) {
		// Without a speed the whole row is hidden, even when gusts are known.
		if (!wind.speed.isProvided()) return null;
		UnitManager um = UnitManager.geti();
		String text = RsLocale.get("Wind");
		// A variable direction is left out rather than shown.
		if (wind.direction.isProvided() && !wind.direction.variable) {
			text += " " + WeatherUtil.formatWindDirection(wind.direction.getValue(), true, false);
		}
		text += " " + um.formatAspect("wind_speed", wind.speed.getValue(), true);
		if (wind.gustsSpeed.isProvided()) {
			text += ", " + RsLocale.get("gusts") + " " + um.formatAspect("wind_speed", wind.gustsSpeed.getValue(), true);
		}
		return text;
	}

	/**
	 * Sunrise and sunset (GMT) of the moment's local day; null while the place is unknown.
	 */
	private RiseSetTime findSunRiseSetTime() {
		LocationInfo info = myMomentModel.location.getInfo();
		Date day = myMomentModel.day.getDate();
		// Either the location info or the day still missing yields null, which hides both sun
		// rows.
		if (info == null || day == null) return null;
		// Midnight of the day plus half a day is local noon, converted to GMT with the location's
		// time zone, so the computation is anchored inside that day rather than at its edge.
		mySunComputer.setGmt(TimeUtil.toGmt(new Date(day.getTime() + DAY_MS / 2), info.getTimeZone()));
		return mySunComputer.computeSunRiseSetTime(info.getEarthPosition(), SunMoonStateComputer.SUNRISE_ELEVATION);
	}

	private String formatLocalTime(Date gmt, TimeFormat timeFormat) {
		// Turns a GMT time into local time with the moment's zone in hours: 5.5 adds 19,800,000 ms
		// before formatting.
		Date local = new Date(gmt.getTime() + (long) (myMomentModel.moment.getTimeZone() * HOUR_MS));
		return timeFormat.format(local, false, true);
	}
}
