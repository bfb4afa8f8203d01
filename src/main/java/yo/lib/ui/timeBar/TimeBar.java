/*
 * Draws one local day of a moment model as a horizontal strip. doInit builds textures from the UI
 * atlas, one hour label every HOUR_STEP hours and the cursor, then subscribes to the model.
 * update, run at init and on each change, computes the cursor hour and picks icons for forecast
 * intervals that overlap the day, storing each icon's hour in myIconHours at the same index as in
 * myIcons. doLayout then maps hours to x positions with findX; icons are reused by index and
 * surplus ones disposed.
 */
package yo.lib.ui.timeBar;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.RsSystemContext;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Texture;
import rs.lib.texture.TextureAtlas;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;
import rs.lib.util.RsUtil;

import yo.lib.YoLibrary;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.lib.ui.HudLabel;

/**
 * The hours of the moment's local day from left to right: a weather icon where the forecast's
 * weather changes within the day, the hours every HOUR_STEP under them, and the cursor at the
 * moment's time. The icons come from the UI atlas, by WeatherIcon's frame names.
 */
public class TimeBar extends RsControl {
	/**
	 * 24 / 3 gives eight labels, at hours 0, 3, ... 21.
	 */
	private static final int HOUR_STEP = 3;
	private static final long HOUR_MS = 60 * 60 * 1000L;
	private static final long DAY_MS = 24 * HOUR_MS;
	// sizes in dp
	private static final float ICON_SIZE = 32;
	/**
	 * Multiplied by the stage's dpiScale in layout, like the other dp sizes.
	 */
	private static final float SIDE_MARGIN = 16;
	private static final float CURSOR_WIDTH = 2;

	private MomentModel myMomentModel;
	private Texture[] myIconTextures;
	private DisplayObjectContainer myIconLayer;
	/**
	 * myIcons and myIconHours run in parallel: entry i of each describes the same icon.
	 */
	private final ArrayList<WeatherIcon> myIcons = new ArrayList<WeatherIcon>();
	private final ArrayList<Float> myIconHours = new ArrayList<Float>();
	private final ArrayList<RsButton> myHourLabels = new ArrayList<RsButton>();
	private TimeBarCursor myCursor;
	/**
	 * Fractional local hour, e.g. 14:30 gives 14.5.
	 */
	private float myCursorHour = 0;
	private SunMoonStateComputer mySunComputer = new SunMoonStateComputer();

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public TimeBar(MomentModel momentModel) {
		myMomentModel = momentModel;
		name = "timeBar";
		myCursor = new TimeBarCursor();
	}

	@Override
	protected void doInit() {
		TextureAtlas atlas = YoLibrary.getThreadInstance().uiAtlas;
		String[] names = WeatherIcon.getNames();
		myIconTextures = new Texture[names.length];
		for (int i = 0; i < names.length; i++) {
			myIconTextures[i] = atlas.createTexture(names[i]);
		}
		myIconLayer = new DisplayObjectContainer();
		addChild(myIconLayer);

		TimeFormat format = RsSystemContext.geti().getTimeFormat();
		// Only the hour is set on this date, so each label shows just its hour; a 12-hour clock
		// shows the raw hour followed by am or pm.
		Date date = new Date(0);
		for (int hour = 0; hour < 24; hour += HOUR_STEP) {
			RsButton label = HudLabel.create(stage.getUiManager().theme.getSmallFontStyle());
			TimeUtil.setRealHour(date, hour);
			label.setText(format.is24Clock() ? format.format(date, false, true) : format.rawHour(date) + format.ampm(date));
			addChild(label);
			myHourLabels.add(label);
		}
		// Added after the icon layer and labels.
		addChild(myCursor);

		myMomentModel.onChange.add(onMomentModelChange);
		update();
	}

	@Override
	protected void doDispose() {
		myMomentModel.onChange.remove(onMomentModelChange);
	}

	public TimeBarCursor getCursor() {
		return myCursor;
	}

	/**
	 * Picks the icons for the forecast's intervals that reach into the moment's local day; an
	 * interval with the weather of the one before it gets none.
	 */
	private void update() {
		float timeZone = myMomentModel.moment.getTimeZone();
		// Zone hours to ms, e.g. 3 gives 10,800,000; added to GMT times to get local ones.
		long tzOffset = (long) (timeZone * HOUR_MS);
		long dayMs = TimeUtil.getDateMs(myMomentModel.moment.requestLocalTime());
		// Local milliseconds since local midnight, in hours.
		myCursorHour = (myMomentModel.moment.getLocalTimeMs() - dayMs) / (float) HOUR_MS;

		LocationInfo info = myMomentModel.location.getInfo();
		WeatherIconPicker picker = YoLibrary.getThreadInstance().getWeatherIconPicker();
		ArrayList<WeatherPoint> points = myMomentModel.location.weather.forecast.forecastPoints;
		int iconCount = 0;
		String prevId = null;
		myIconHours.clear();
		for (WeatherPoint point : points) {
			long start = point.getStart().getTime() + tzOffset;
			long end = point.getEnd().getTime() + tzOffset;
			// Skips intervals ending at or before local midnight or starting at or after the next
			// one; an interval from 22:00 the day before to 01:00 is kept.
			if (end <= dayMs || start >= dayMs + DAY_MS) continue;
			Weather weather = point.getWeather();
			String id = picker.pickWeatherId(weather);
			// prevId changes only when an icon is placed, so consecutive intervals with the same
			// id share the first one's icon.
			if (id == null || RsUtil.equal(id, prevId)) continue;
			prevId = id;
			// An interval that began the day before is placed at hour 0.
			long localTime = Math.max(start, dayMs);
			boolean isNight = false;
			if (info != null) {
				// Sun elevation at that instant in GMT; below the sunrise elevation counts as
				// night, and without location info the icon stays a day icon.
				mySunComputer.setGmt(new Date(localTime - tzOffset));
				isNight = mySunComputer.computeSunPosition(info.getEarthPosition()).elevation < SunMoonStateComputer.SUNRISE_ELEVATION;
			}
			WeatherIcon icon = requestIcon(iconCount++);
			// handed on to WeatherIconPicker.pickForDayTime, whose flag is the night
			icon.selectWeather(weather, isNight);
			myIconHours.add((localTime - dayMs) / (float) HOUR_MS);
		}
		// Icons beyond this update's count are removed from the end and disposed.
		while (myIcons.size() > iconCount) {
			WeatherIcon icon = myIcons.remove(myIcons.size() - 1);
			icon.dispose();
		}
		invalidate();
	}

	private WeatherIcon requestIcon(int index) {
		if (index < myIcons.size()) return myIcons.get(index);
		WeatherIcon icon = new WeatherIcon(myIconTextures);
		myIcons.add(icon);
		myIconLayer.addChild(icon);
		return icon;
	}

	@Override
	protected void doLayout() {
		// Before doInit there is nothing to lay out.
		if (myIconLayer == null) return;
		float dpiScale = stage.getUiManager().dpiScale;
		// Without an explicit width the stage's width is used.
		float width = Float.isNaN(myExplicitWidth) ? stage.getWidth() : myExplicitWidth;
		float iconSize = ICON_SIZE * dpiScale;
		float labelHeight = 0;
		for (int i = 0; i < myHourLabels.size(); i++) {
			RsButton label = myHourLabels.get(i);
			label.validate();
			// Each label is centered on its hour and floored to a whole pixel.
			label.setX((float) Math.floor(findX(i * HOUR_STEP, width, dpiScale) - label.getWidth() / 2));
			label.setY(iconSize);
			labelHeight = Math.max(labelHeight, label.getHeight());
		}
		for (int i = 0; i < myIcons.size(); i++) {
			WeatherIcon icon = myIcons.get(i);
			// A zero height would divide by zero; otherwise the icon is scaled so its height
			// becomes iconSize.
			if (icon.getHeight() != 0) {
				float scale = iconSize / icon.getHeight();
				icon.setScaleX(scale);
				icon.setScaleY(scale);
			}
			icon.setX((float) Math.floor(findX(myIconHours.get(i), width, dpiScale) - icon.getWidth() * icon.getScaleX() / 2));
			icon.setY(0);
		}
		// Without an explicit height, the icon row plus the tallest label.
		float height = Float.isNaN(myExplicitHeight) ? iconSize + labelHeight : myExplicitHeight;
		myCursor.setSize(CURSOR_WIDTH * dpiScale, height);
		myCursor.setX((float) Math.floor(findX(myCursorHour, width, dpiScale) - CURSOR_WIDTH * dpiScale / 2));
		setLayoutSize(width, height);
	}

	/**
	 * The x of the hour of the day (0 to 24) between the side margins.
	 */
	private float findX(float hour, float width, float dpiScale) {
		float margin = SIDE_MARGIN * dpiScale;
		// Width 360 at dpiScale 1: margin 16, hour 12 gives 16 + 328 × 12 / 24 = 180.
		return margin + (width - 2 * margin) * hour / 24;
	}
}
