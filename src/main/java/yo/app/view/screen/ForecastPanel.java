/*
 * Rebuilds a row of day buttons from the moment model's forecast whenever the model reports a
 * change of day, weather or location, or the day limit changes. update() steps day by day from
 * today's date, gathers the forecast points that overlap each day, and stops at the first day with
 * none. Buttons are created on demand and reused by index, and the surplus ones are hidden, which
 * the row skips in layout. doLayout() centres the row over a translucent background, leaving the
 * corner squares above it uncovered when the top is round.
 */
package yo.app.view.screen;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.RsFlowContainer;
import rs.lib.controls.layout.FlowLayout;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Sprite;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;

import yo.lib.YoLibrary;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;

/**
 * The forecast's days in a row, from today: each day's short name, its weather icon (of its first forecast
 * interval) and its highest and lowest temperature. Only days the forecast covers are shown, at most the day count
 * limit after today when that is not negative. A tap on a day dispatches onDaySelect with the day's local date.
 */
public class ForecastPanel extends RsControl {
	/**
	 * A fixed 24 hours; each day starts this many milliseconds after the previous one.
	 */
	private static final long DAY_MS = 24 * 60 * 60 * 1000L;
	/**
	 * Today plus six more days.
	 */
	private static final int MAX_DAY_COUNT = 7;
	// sizes in dp
	private static final float ROUND_RADIUS = 8;

	public Signal onDaySelect = new Signal();

	private MomentModel myMomentModel;
	private Quad myBackground;
	private Quad myTopBackground;
	private RsFlowContainer myRow;
	/**
	 * Parallel to myDays: myDays.get(i) is the date on button i. myDays holds only the shown days,
	 * and there may be more buttons than that.
	 */
	private final ArrayList<RsButton> myDayButtons = new ArrayList<RsButton>();
	private final ArrayList<Date> myDays = new ArrayList<Date>();
	private boolean myIsRoundTop = false;
	/**
	 * Kept so that buttons created later get the same interactivity.
	 */
	private boolean myIsInteractive = true;
	/**
	 * -1, like any negative value, means no limit.
	 */
	private int myDayCountLimit = -1;

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) e).delta;
			// Other deltas cannot change what the row shows, so they skip the rebuild.
			if (delta.all || delta.day || delta.weather || delta.location != null) update();
		}
	};

	private EventListener onDayAction = new EventListener() {
		@Override
		public void onEvent(Event e) {
			int i = myDayButtons.indexOf(e.getTarget());
			// A copy, so a listener that changes the date cannot change the stored day.
			if (i != -1) onDaySelect.dispatch(new Date(myDays.get(i).getTime()));
		}
	};

	public ForecastPanel(MomentModel momentModel) {
		myMomentModel = momentModel;
		name = "forecastPanel";
		setFocusable(true);
	}

	@Override
	protected void doInit() {
		myBackground = new Quad();
		myBackground.setColor(0x000000);
		myBackground.setAlpha(0.3f);
		addChild(myBackground);
		myTopBackground = new Quad();
		myTopBackground.setColor(0x000000);
		myTopBackground.setAlpha(0.3f);
		addChild(myTopBackground);
		HorizontalLayout layout = new HorizontalLayout();
		layout.setVerticalAlign(FlowLayout.MIDDLE);
		myRow = new RsFlowContainer(layout);
		myRow.setSkipInvisible(true);
		addChild(myRow);
		myMomentModel.onChange.add(onMomentModelChange);
		// Before doInit() myRow is null and update() returns early, so setDayCountLimit() on an
		// uninitialised panel only stores the limit.
		update();
	}

	@Override
	protected void doDispose() {
		myMomentModel.onChange.remove(onMomentModelChange);
	}

	/**
	 * Rounds the panel's top corners, as where it is the first thing under the screen's edge.
	 */
	public void setRoundTop(boolean value) {
		if (myIsRoundTop == value) return;
		myIsRoundTop = value;
		invalidate();
	}

	/**
	 * Days after today that may show; negative for no limit.
	 */
	public void setDayCountLimit(int value) {
		if (myDayCountLimit == value) return;
		myDayCountLimit = value;
		update();
	}

	@Override
	public void setInteractive(boolean value) {
		super.setInteractive(value);
		myIsInteractive = value;
		for (RsButton b : myDayButtons) {
			b.setInteractive(value);
		}
	}

	private void update() {
		if (myRow == null) return;
		float timeZone = myMomentModel.moment.getTimeZone();
		long todayMs = myMomentModel.moment.requestTodayDate().getTime();
		ArrayList<WeatherPoint> points = myMomentModel.location.weather.forecast.forecastPoints;
		String lang = RsLocale.getLocaleLang(RsLocale.getLocale());
		myDays.clear();
		// Limit 2 gives min(7, 3) = 3 days (today and two more), limit 0 gives today alone, and a
		// negative limit gives 7.
		int n = myDayCountLimit < 0 ? MAX_DAY_COUNT : Math.min(MAX_DAY_COUNT, myDayCountLimit + 1);
		for (int day = 0; day < n; day++) {
			long dayStart = todayMs + day * DAY_MS;
			Weather first = null;
			float min = Float.NaN;
			float max = Float.NaN;
			for (WeatherPoint point : points) {
				// Point times are shifted by the time zone in hours, which may be fractional (5.5
				// adds 19,800,000 ms), before they are compared with dayStart.
				long start = point.getStart().getTime() + (long) (timeZone * 3600000L);
				long end = point.getEnd().getTime() + (long) (timeZone * 3600000L);
				// A point counts when it overlaps any part of the day, so a point spanning
				// midnight counts for both days; one ending exactly at dayStart does not.
				if (end <= dayStart || start >= dayStart + DAY_MS) continue;
				Weather weather = point.getWeather();
				// The icon comes from the first overlapping point in list order, even if that
				// point has no temperature.
				if (first == null) first = weather;
				// min and max are always set together, so when max is NaN no point gave a
				// temperature and the text shows the date alone.
				if (!weather.temperature.isProvided()) continue;
				float t = weather.temperature.getValue();
				if (Float.isNaN(min) || t < min) min = t;
				if (Float.isNaN(max) || t > max) max = t;
			}
			// A day with no points ends the row, so later days are not shown even if the forecast
			// covers them.
			if (first == null) break;
			Date date = new Date(dayStart);
			// The index is taken before the add, so button i and myDays.get(i) stay aligned.
			RsButton b = requestDayButton(myDays.size());
			myDays.add(date);
			String text = TimeUtil.formatDateShort(date, lang);
			if (!Float.isNaN(max)) text += " " + formatTemperature(max) + "/" + formatTemperature(min);
			b.setText(text);
			int index = YoLibrary.getThreadInstance().getWeatherIconPicker().pickForDayTime(first, false);
			// An unsupported weather leaves the button without an icon.
			b.setDefaultIcon(index == WeatherIcon.UNSUPPORTED ? null : YoLibrary.getThreadInstance().uiAtlas.createImage(WeatherIcon.getName(index)));
			b.setVisible(true);
		}
		// Hides the buttons left over from an earlier, longer forecast.
		for (int i = myDays.size(); i < myDayButtons.size(); i++) {
			myDayButtons.get(i).setVisible(false);
		}
		myRow.invalidate();
		invalidate();
	}

	private static String formatTemperature(float value) {
		return UnitManager.geti().formatAspect("temperature", value, false) + "\u00B0";
	}

	private RsButton requestDayButton(int index) {
		if (index < myDayButtons.size()) return myDayButtons.get(index);
		RsButton b = new RsButton();
		b.name = "forecastDay";
		b.setAlphaSchemeId("alpha");
		b.setColorSchemeId("color");
		b.fontStyle = stage.getUiManager().theme.getSmallFontStyle();
		b.setInteractive(myIsInteractive);
		b.onAction.add(onDayAction);
		b.init();
		myDayButtons.add(b);
		myRow.addChild(b);
		return b;
	}

	@Override
	protected void doLayout() {
		if (myRow == null) return;
		float dpiScale = stage.getUiManager().dpiScale;
		// NaN means no explicit width, and the panel then spans the stage.
		float width = Float.isNaN(myExplicitWidth) ? stage.getWidth() : myExplicitWidth;
		myRow.validate();
		float radius = myIsRoundTop ? ROUND_RADIUS * dpiScale : 0;
		// Without an explicit height, the panel is the row's height plus the strip reserved for a
		// round top.
		float height = Float.isNaN(myExplicitHeight) ? myRow.getHeight() + radius : myExplicitHeight;
		// Floored to whole pixels: a width of 1080 and a row of 700 give x = 190.
		myRow.setX((float) Math.floor((width - myRow.getWidth()) / 2));
		myRow.setY(radius);
		// a round top: the top strip is narrower by the corners' radius
		myTopBackground.setVisible(myIsRoundTop);
		myTopBackground.setX(radius);
		myTopBackground.setY(0);
		// The max(0, …) keeps the size non-negative when the panel is narrower than both corners.
		myTopBackground.setSize(Math.max(0, width - 2 * radius), radius);
		myBackground.setX(0);
		myBackground.setY(radius);
		myBackground.setSize(width, Math.max(0, height - radius));
		setLayoutSize(width, height);
	}
}
