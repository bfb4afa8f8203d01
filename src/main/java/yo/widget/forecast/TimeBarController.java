/*
 * Fills a nine-column day strip in a widget's RemoteViews. Each column can show a weather icon, a
 * temperature and a time label, and carries a click intent that a subclass builds. update drives
 * one pass in a fixed order: it resets the cells and picks the highlighted column. The icon row
 * then places the live reading and the forecast points, and the temperature row adds the live
 * reading, the day's extremes and forecast fill-ins. Finally processCells writes every cell into
 * the views. The icon row must run first, because the temperature row reuses the live item's
 * column and only labels cells that the icon row left without a time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;
import rs.lib.unit.UnitManager;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.widget.WidgetModel;

public abstract class TimeBarController {
	/**
	 * Columns span hours 0 to 24 in steps of 24 / (CELL_COUNT - 1) = 3 hours.
	 */
	private static final int CELL_COUNT = 9;
	/**
	 * Stride between the view ids of consecutive columns: column i uses each base id, such as
	 * R.id.cell_col_icon0, plus i * CELL_SIZE.
	 */
	private static final int CELL_SIZE = 6;
	/**
	 * Set by the icon row on today's date and null otherwise; the temperature row reads it to put
	 * the live temperature in the same column.
	 */
	private WeatherItem myLiveWeatherItem;
	private TimerBarModelAdapter myAdapter;
	private Context myContext;
	private WidgetModel myModelOld;
	private SunMoonStateComputer mySunMoonStateComputer;
	/**
	 * Column highlighted as the current hour, or -1 when there is none.
	 */
	private int mySelectedCellIndex = -1;
	private YoNumber myTempYoNumber = new YoNumber();
	/**
	 * Shared scratch date that formatRealHour also overwrites, so no caller may keep it across
	 * calls.
	 */
	private Date myTempDate = new Date();
	private TimeBarController.Cell[] myCells;

	/**
	 * Lets a subclass install its adapter after the constructor, when the adapter could not be
	 * built before super() returned.
	 */
	public void setAdapter(TimerBarModelAdapter adapter) {
		myAdapter = adapter;
	}

	public TimeBarController(Context context, final TimerBarModelAdapter adapter) {
		myContext = context;

		myAdapter = adapter;

		mySunMoonStateComputer = new SunMoonStateComputer();

		myCells = new Cell[CELL_COUNT];
		for (int i = 0; i < CELL_COUNT; i++) {
			Cell cell = new Cell(i);
			myCells[i] = cell;
		}
	}

	public void update(RemoteViews views) {
		resetCells();

		Moment moment = myAdapter.getMomentModel().moment;

		// A moment without a day part is treated as the present, so only then is the column for
		// the current local hour highlighted.
		mySelectedCellIndex = -1;
		boolean present = (moment.getDayPart() == null);
		if (present) {
			float realHour = TimeUtil.getRealHour(myAdapter.getMomentModel().moment.requestLocalTime());
			mySelectedCellIndex = findCellIndexForRealHour(realHour);
		}

		// Must precede updateTemperatureRow, which reads myLiveWeatherItem and the time labels
		// that this step sets.
		updateWeatherIconRow(views);

		updateTemperatureRow(views, myLiveWeatherItem);

		processCells(views);
    }

	private void updateWeatherIconRow(RemoteViews views) {
		LocationInfo info = myAdapter.getLocation().getInfo();
		Moment moment = myAdapter.getMomentModel().moment;

		float timeZone = moment.getTimeZone();
		// Converts the offset from hours to milliseconds, e.g. 5.5 hours gives 19,800,000 ms.
		// Adding it to a GMT instant gives the local clock that dateMs is measured on, and
		// subtracting it goes back.
		long tzOffset =  (long)(timeZone * 60 * 60 * 1000);

		Date createLocalTime = TimeUtil.createLocalTime(timeZone);

		Vector<WeatherItem> items = new Vector<WeatherItem>();

		myLiveWeatherItem = null;
		// On today's date the current conditions become the first item, placed at the current
		// local hour.
		if (moment.isToday()) {
			float realHour = TimeUtil.getRealHour(createLocalTime);
			Weather w = myAdapter.getLocation().weather.current.weather;
			String weatherId = myAdapter.getWeatherIconPicker().pickWeatherId(w);
			myLiveWeatherItem = new WeatherItem(realHour);
			myLiveWeatherItem.weatherId = weatherId;
			items.add(myLiveWeatherItem);
		}

		ForecastWeather fw = myAdapter.getLocation().weather.forecast;
		ArrayList<WeatherPoint> forecastPoints = fw.forecastPoints;

		Date localDate = moment.createLocalDate();
		long dateMs = TimeUtil.getDateMs(localDate);

		// min and max are forecast point indices bounding the day. For today, min starts after the
		// point found for now, since the live item stands in for that point.
		int min = -1;
		if (moment.isToday()) {
			Date gmt = TimeUtil.createGmt();
			min = fw.findForecastPointIndexForGmt(gmt);
			if (min != -1) min++;
		}
		else {
			Date dayStartGmt = TimeUtil.toGmt(TimeUtil.clone(localDate), timeZone);
			min = fw.findForecastPointIndexForGmt(dayStartGmt);
		}

		// Moves to the next day's start, so max is the point in effect there.
		localDate.setTime(localDate.getTime() + 24 * 60 * 60 * 1000);

		int max = fw.findForecastPointIndexForGmt(TimeUtil.toGmt(localDate, timeZone));

		// If only one bound was found, the other falls back to the list's first or last point.
		if (min == -1 && max != -1) {
			min = 0;
		}
		else if (min != -1 && max == -1) {
			max = forecastPoints.size() - 1;
		}
		if (min != -1) {
			for (int i = min; i <= max; i++) {
				WeatherPoint wp = forecastPoints.get(i);
				Weather w = wp.getWeather();
				String weatherId = myAdapter.getWeatherIconPicker().pickWeatherId(w);
				long time = wp.getStart().getTime();
				time += tzOffset;
				// A point that began before the day starts is clamped to hour 0.
				if (time < dateMs) time = dateMs;
				float realHour = (time - dateMs) / 3600000f;
				WeatherItem item = new WeatherItem(realHour);
				item.weatherId = weatherId;
				items.add(item);
			}
		}

		// Walks the items in order, dropping those earlier than their predecessor and those whose
		// weather matches the previous kept item after filterWeatherId grouping, then gives each a
		// column.
		float prevRealHour = 0;
		int prevCellIndex = 0;
		WeatherItem prevItem = null;
		int itemCount = items.size();
		for (int i = 0; i < itemCount; i++) {
			WeatherItem item = items.get(i);
			String weatherId = item.weatherId;

			// skip items that are out of chronological order
			if (item.realHour < prevRealHour) {
				D.severe("item realHour is less than the previous one, weatherId=" + weatherId + ", item.realHour=" + item.realHour + ", realHour=" + prevRealHour + ", skipped");
				items.remove(item);
				itemCount--;
				i--;
				continue;
			}
			prevRealHour = item.realHour;

			if (prevItem != null && equalWeatherId(weatherId, prevItem.weatherId)) {
				items.remove(i);
				i--;
				itemCount--;
				continue;
			}
			int cellIndex = findCellIndexForRealHour(item.realHour);
			if (prevItem != null)
			{
				if (prevItem.cellIndex == cellIndex)
				{
					// prevCellIndex is one past the column of the item before prevItem, which is
					// the lowest column prevItem may move to. Example: if prevItem and this item
					// both map to 3 and prevCellIndex is 2, prevItem moves to 2; if prevCellIndex
					// is 3, this item moves to 4 instead.
					if (cellIndex > prevCellIndex) {
						prevItem.cellIndex -= 1;
					}
					else {
						cellIndex++;
						// If this item is pushed past the last column, it stays in column 8 and
						// prevItem is dropped.
						if (cellIndex > CELL_COUNT - 1) {
							cellIndex = CELL_COUNT - 1;
							items.remove(i - 1);
							i--;
							itemCount--;
						}
					}
				}
				prevCellIndex = prevItem.cellIndex + 1;
			}
			if (cellIndex > CELL_COUNT - 1) {
				D.severeStackTrace("weather cellIndex is out of bounds, cellIndex=" + cellIndex);
				return;
			}
			item.cellIndex = cellIndex;
			prevItem = item;
		}

		// Fills wide gaps with repeats of the earlier weather, so long stretches still show icons.
		itemCount = items.size();
		for (int i = 0; i < itemCount; i++) {
			WeatherItem item = items.get(i);
			WeatherItem cellToFill = item;
			if (i + 1 == itemCount) {
				// If the last item leaves at least four empty columns after it (column index 4 or
				// lower), a copy of it is appended at hour 24 in the last column.
				int emptyCellCount = (CELL_COUNT - 1) - cellToFill.cellIndex;
				if (emptyCellCount >= (CELL_COUNT - 1) / 2) {
					WeatherItem newItem = new WeatherItem(24);
					newItem.cellIndex = CELL_COUNT - 1;
					newItem.weatherId = cellToFill.weatherId;
					items.add(newItem);
					i++;
					itemCount++;
					cellToFill = newItem;
				}
			}
			int cellIndex = CELL_COUNT - 1;
			float realHour = 24;
			if (i + 1 <= itemCount - 1) {
				WeatherItem nextItem = items.get(i + 1);
				cellIndex = nextItem.cellIndex;
				realHour = nextItem.realHour;
			}
			int count = cellIndex - cellToFill.cellIndex;
			// A gap wider than four columns gets a copy at its midpoint. Example: an item in
			// column 1 at hour 3 followed by one in column 7 at hour 21 gives count 6, so a copy
			// goes at hour 12 in column 1 + (int)(3 + 0.5) = 4.
			if (count > (CELL_COUNT - 1) / 2) {
				float realHourRangeSize = realHour - cellToFill.realHour;
				float centerRealHour = cellToFill.realHour + realHourRangeSize / 2;
				WeatherItem newItem = new WeatherItem(centerRealHour);
				newItem.cellIndex = cellToFill.cellIndex + (int)(count / 2.0f + 0.5);
				newItem.weatherId = cellToFill.weatherId;
				items.add(i + 1, newItem);
				// Skips the inserted copy so it is not split again.
				i++;
				itemCount++;
			}
		}

		// Guarantees items in the first and last columns. A null weatherId gives no icon, but the
		// column still gets a time label for the day's start or end.
		if (items.size() == 0 || items.get(0).cellIndex != 0) {
			WeatherItem item = new WeatherItem(0);
			item.weatherId = null;
			item.cellIndex = 0;
			items.add(0, item);
		}

		if (items.size() == 0 || items.lastElement().cellIndex != CELL_COUNT - 1) {
			WeatherItem item = new WeatherItem(24);
			item.weatherId = null;
			item.cellIndex = CELL_COUNT - 1;
			items.add(item);
		}

		for (WeatherItem item : items) {
			// Converts the item's hour back to a GMT instant to test whether the sun is below the
			// horizon then, which selects the night icon variant.
			long time = dateMs - tzOffset + (long)(item.realHour * 3600000f);
			myTempDate.setTime(time);
			mySunMoonStateComputer.setGmt(myTempDate);
			boolean isNight = mySunMoonStateComputer.computeSunPosition(info.getEarthPosition()).elevation < 0;

			String weatherId = item.weatherId;
			int iconId = findWeatherIconId(weatherId, isNight);
			TimeBarController.Cell cell = myCells[item.cellIndex];
			cell.iconId = iconId;
			cell.realHour = item.realHour;
			if (item == myLiveWeatherItem) {
				// The live item is labelled with a dot, and its NaN realHour makes its click
				// intent carry no time.
				cell.timeText = "\u25CF";
				cell.realHour = Float.NaN;
			}
			else {
				cell.timeText = formatRealHour(item.realHour);
			}
		}

		// A highlighted column left without an icon takes the forecast weather at its center hour.
		if (mySelectedCellIndex != -1) {
			Cell cell = myCells[mySelectedCellIndex];
		 	if (cell.iconId == -1) {
		 		float realHour = findRealHourOfCellIndexCenter(mySelectedCellIndex);

				Date date = myTempDate;
				date.setTime(dateMs - tzOffset + (long)(realHour * 3600000f));
				Weather weather = fw.findWeatherForGmt(date);
				String weatherId = myAdapter.getWeatherIconPicker().pickWeatherId(weather);
				mySunMoonStateComputer.setGmt(date);
				boolean isNight = mySunMoonStateComputer.computeSunPosition(info.getEarthPosition()).elevation < 0;

				cell.iconId = findWeatherIconId(weatherId, isNight);
			}
		}
	}

	private int findCellIndexForRealHour(float realHour) {
		// Divides by 25, not 24, so hours 0 to 24 map to columns 0 to 8: hour 12 gives (int)4.32 =
		// 4 and hour 24 gives (int)8.64 = 8. Hours of 25 or more give 9, which callers reject.
		return (int)(realHour / 25 * CELL_COUNT);
	}

	/**
	 * Multiplies the column index by 3 hours, e.g. column 4 gives hour 12 and column 8 gives hour
	 * 24.
	 */
	private float findRealHourOfCellIndexCenter(int cellIndex) {
		float delta = 24 / (float)(CELL_COUNT - 1);
		return delta * cellIndex;
	}

	private boolean equalWeatherId(String weatherId1, String weatherId2) {
		weatherId1 = filterWeatherId(weatherId1);
		weatherId2 = filterWeatherId(weatherId2);
		return RsUtil.equal(weatherId1, weatherId2);
	}

	/**
	 * Folds intensity variants into one group, so light rain followed by heavy rain counts as
	 * unchanged and the second icon is dropped.
	 */
	private String filterWeatherId(String weatherId) {
		if ("partlyCloudy".equals(weatherId) || "overcast".equals(weatherId)) weatherId = "cloud";
		else if ("lightRain".equals(weatherId) || "rain".equals(weatherId) || "heavyRain".equals(weatherId)) weatherId = "rain";
		else if ("lightSnow".equals(weatherId) || "snow".equals(weatherId) || "heavySnow".equals(weatherId)) weatherId = "snow";
		return weatherId;
	}

	/**
	 * Builds temperature items for the live reading and the day's minimum and maximum, assigns
	 * them columns, fills the columns between them from the forecast and writes the temperatures
	 * into the cells.
	 */
	private void updateTemperatureRow(RemoteViews views, WeatherItem liveWeatherItem) {
		MomentModel mm = myAdapter.getMomentModel();
		Moment moment = mm.moment;

		Vector<TemperatureItem> items = new Vector<TemperatureItem>();
		boolean today = moment.isToday();
		TemperatureItem liveTemperatureItem = null;
		if (today) {
			Date localDate = TimeUtil.createLocalTime(moment.getTimeZone());
			float realHour = TimeUtil.getRealHour(localDate);
			Weather w = myAdapter.getLocation().weather.current.weather;
			float temperature = w.temperature.value;
			// An expired reading is kept as NaN, so the live column shows no temperature.
			if (w.isExpired()) temperature = Float.NaN;
			liveTemperatureItem = new TemperatureItem(realHour, temperature);
			items.add(liveTemperatureItem);
		}

		TemperaturePointRange range = mm.day.getTemperatureRange();
		if (range != null) {
			long dateMs = TimeUtil.getDateMs(mm.moment.requestLocalTime());

			// Hours from the day's start are expected in 0 to 24; values outside that range are
			// only logged.
			float minRealHour = (range.min.time.getTime() - dateMs) / 3600000f;
			if (minRealHour > 24 || minRealHour < 0) {
				D.severeStackTrace("minRealHour=" + minRealHour + ", local time=" + range.min.time);
			}
			float maxRealHour = (range.max.time.getTime() - dateMs) / 3600000f;
			if (maxRealHour > 24 || maxRealHour < 0) {
				D.severeStackTrace("maxRealHour=" + maxRealHour + ", local time=" + range.max.time);
			}
			TemperatureItem minItem = new TemperatureItem(minRealHour, range.min.number);
			TemperatureItem maxItem = null;
			float temperatureDelta = Math.abs(range.max.number - range.min.number);
			// The maximum is shown only when it differs from the minimum by more than one degree.
			// The two are then swapped if needed, so the earlier one comes first.
			if (temperatureDelta > 1) {
				maxItem = new TemperatureItem(maxRealHour, range.max.number);
				if (maxRealHour < minRealHour) {
					TemperatureItem t =	maxItem;
					maxItem = minItem;
					minItem = t;
				}
			}
			// An extreme within one degree of the live reading is dropped as redundant. A NaN live
			// reading never matches, so both extremes stay.
			if (liveTemperatureItem != null) {
				float diff = Math.abs(liveTemperatureItem.temperature - minItem.temperature);
				if (diff < 1) minItem = null;
				if (maxItem != null) {
					diff = Math.abs(liveTemperatureItem.temperature - maxItem.temperature);
					if (diff < 1) maxItem = null;
				}
			}
			if (minItem != null) items.add(minItem);
			if (maxItem != null) items.add(maxItem);
		}

		float prevRealHour = 0;
		TemperatureItem prevItem = null;
		// Today always has a live item, so liveTemperatureItem is not null here.
		if (today) {
			// Reuses the live weather item's column, which may have been shifted to avoid a
			// collision, so the reading sits under the dot.
			if (liveWeatherItem != null) {
				liveTemperatureItem.cellIndex = liveWeatherItem.cellIndex;
			}
			else {
				liveTemperatureItem.cellIndex = findCellIndexForRealHour(liveTemperatureItem.realHour);
			}
		}
		int itemCount = items.size();
		for (int i = 0; i < itemCount; i++) {
			TemperatureItem item = items.get(i);

			// skip items that are out of chronological order
			if (item.realHour < prevRealHour) {
				D.severe("item realHour is less than the previous one, , item.realHour=" + item.realHour + ", realHour=" + prevRealHour + ", temperature=" + item.temperature + ", index=" + i + ", skipped");
				items.remove(i);
				i--;
				itemCount--;
				continue;
			}
			prevRealHour = item.realHour;

			int cellIndex;
			if (liveTemperatureItem != null && item == liveTemperatureItem) {
				cellIndex = liveTemperatureItem.cellIndex;
			}
			else {
				cellIndex = findCellIndexForRealHour(item.realHour);
			}
			if (cellIndex > CELL_COUNT - 1) {
				D.severeStackTrace("item cellIndex is out of bounds, cellIndex=" + cellIndex + ", realHour=" + item.realHour);
				continue;
			}
			item.cellIndex = cellIndex;

			if (prevItem != null)
			{
				// True only when prevItem already occupies the last column; the earlier of the two
				// items is then removed.
				if (prevItem.cellIndex <= cellIndex && prevItem.cellIndex + 1 > CELL_COUNT - 1) {
					items.remove(i - 1);
					i--;
					itemCount--;
				}
			}
			prevItem = item;
		}

		long dateMs = TimeUtil.getDateMs(moment.requestLocalTime());
		long tzOffset =  (long)(moment.getTimeZone() * 60 * 60 * 1000);
		ForecastWeather fw = myAdapter.getLocation().weather.forecast;
		prevItem = null;
		itemCount = items.size();
		// Runs one step past the last item, so the final pass, with item null, fills the columns
		// up to the end of the strip.
		for (int i = 0; i <= itemCount; i++) {
			TemperatureItem item = null;
			if (i < itemCount) {
				item = items.get(i);
			}
			// On today's date the first gap starts just after the live column, so past hours get
			// no filled-in temperature. Example: with the live reading in column 3 and the maximum
			// in column 6, columns 4 and 5 get forecast values for hours 12 and 15.
			int startColumn = 0;
			if (prevItem != null) {
				startColumn = prevItem.cellIndex + 1;
			}
			else if (today) {
				startColumn = liveTemperatureItem.cellIndex + 1;
			}
			int endColumn = CELL_COUNT;
			if (item != null) {
				endColumn = item.cellIndex;
			}
			for (int cellIndex = startColumn; cellIndex < endColumn; cellIndex++) {
				float newItemRealHour = findRealHourOfCellIndexCenter(cellIndex);
				long time = dateMs - tzOffset + (long)(newItemRealHour * 3600000f);
				myTempDate.setTime(time);
				float newItemTemperature = fw.findTemperatureForGmt(myTempDate);
				TemperatureItem newItem = new TemperatureItem(newItemRealHour, newItemTemperature);
				if (cellIndex > CELL_COUNT - 1) {
					D.severeStackTrace("new item cellIndex is out of bounds, cellIndex=" + cellIndex + ", realHour=" + newItem.realHour + ", skipped");
				}
				else {
					newItem.cellIndex = cellIndex;
					// Inserting before item shifts it right; the increment keeps i on item.
					items.add(i, newItem);
					i++;
					itemCount++;
				}
			}
			prevItem = item;
		}

		for (TemperatureItem item : items) {
			if (item.cellIndex < 0 || item.cellIndex > CELL_COUNT - 1) {
				D.severe("cellIndex out of range, index=" + item.cellIndex + ", temperature=" + item.temperature + ", realHour=" + item.realHour);
				continue;
			}
			Cell cell = myCells[item.cellIndex];
			cell.temperature = item.temperature;
			// Only a cell with no time label from the icon row takes this item's hour.
			if ("".equals(cell.timeText)) {
				cell.realHour = item.realHour;
				cell.timeText = formatRealHour(item.realHour);
			}
		}

		// A highlighted column still without a temperature takes the forecast value at its center
		// hour, if there is one.
		if (mySelectedCellIndex != -1) {
			Cell cell = myCells[mySelectedCellIndex];
			if (Float.isNaN(cell.temperature)) {
				float realHour = findRealHourOfCellIndexCenter(mySelectedCellIndex);
				Date date = myTempDate;
				date.setTime(dateMs - tzOffset + (long)(realHour * 3600000f));
				float temperature = fw.findTemperatureForGmt(date);
				if (!Float.isNaN(temperature)) cell.temperature = temperature;
			}
		}
	}

	/**
	 * Writes each cell into its views: the icon, the temperature, the time label, the click intent
	 * and the background tint.
	 */
	private void processCells(RemoteViews views) {
    	Moment moment = myAdapter.getMomentModel().moment;
		long dateMs = TimeUtil.getDateMs(moment.requestLocalTime());
		Date date = new Date();

		String resolvedId = myAdapter.getLocation().getResolvedId();
		LocationInfo info =  LocationInfoCollection.geti().get(resolvedId);
		
		int count = myCells.length;
		for (int i = 0; i < count; i++) {
			Cell cell = myCells[i];
			
				// update weather icon
			    int iconViewId = R.id.cell_col_icon0 + i * CELL_SIZE;
			    if (cell.iconId != -1) {
			    	views.setViewVisibility(iconViewId, View.VISIBLE);
			    	views.setImageViewResource(iconViewId, cell.iconId);
			    }
			    else {
			    	views.setViewVisibility(iconViewId, View.INVISIBLE);
			    }

			    // update temperature
			    int textViewId = R.id.cell_col_temp0 + i * CELL_SIZE;
			    if (!Float.isNaN(cell.temperature)) {
			    	views.setTextViewText(textViewId, formatTemperature(cell.temperature));
			    	views.setTextColor(textViewId, 0xccffffff);
			    	views.setViewVisibility(textViewId, View.VISIBLE);
			    }
			    else {
			    	views.setViewVisibility(textViewId, View.INVISIBLE);
			    }

			    // update time
			    String timeText = cell.timeText;
			    // The highlighted column always shows a time, defaulting to its center hour.
			    if (mySelectedCellIndex != -1 && mySelectedCellIndex == i && "".equals(timeText)) {
			    	timeText = formatRealHour(findRealHourOfCellIndexCenter(i));
			    }
			    textViewId = R.id.cell_col_clock0 + i * CELL_SIZE;
			    // An empty label is collapsed with GONE rather than only hidden.
			    views.setViewVisibility(textViewId, "".equals(timeText) ? View.GONE : View.VISIBLE);
			    views.setTextViewText(textViewId, timeText);

			    // update click area
				int clickViewId = R.id.cell_col_click0 + i * CELL_SIZE;

				float realHour = cell.realHour;
				Date time = null;
				if (!Float.isNaN(realHour)) {
					// Hour 24 becomes 23:59, so the time stays on this day. Here dateMs is not
					// shifted by the time zone, unlike in the GMT lookups above.
					if (realHour == 24) realHour -= (1.0f / 60);
					date.setTime(dateMs + (long)(realHour * 3600000f));
					time = date;
				}

				PendingIntent pendingIntent = createTimePendingIntent(views, info, time);
				views.setOnClickPendingIntent(clickViewId, pendingIntent);

				// Highlights the cell that holds the current local hour.
				boolean selected = (i == mySelectedCellIndex);

				float alpha = Host.geti().getModel().getWidgetInfos().getBackgroundAlpha();
				float minAlpha = 0.37f;
				// Days other than today keep at least 0.37 background alpha, even when the widget
				// is set to be more transparent.
				if (!moment.isToday() && alpha < minAlpha) alpha = minAlpha;
				int color;
				if (selected) {
					alpha = 0.8f;
					color = 0x00117eb1;
				}
				else {
					color = 0x003d5161;
				}
				views.setImageViewResource(clickViewId, R.drawable.widget_rect_background);
			    views.setInt(clickViewId, "setAlpha", (int) (255 * alpha));
				// Makes the tint opaque by ORing the 0xff000000 alpha bits into the RGB color.
				views.setInt(clickViewId, "setColorFilter", 0xff000000 | color);
 	    	    views.setOnClickPendingIntent(clickViewId, pendingIntent);
		}
	}

	/**
	 * Builds the click action for a cell; date is null for the live column.
	 */
	protected abstract PendingIntent createTimePendingIntent(RemoteViews views, LocationInfo info, Date date);

	private String formatTemperature(float temperature) {
		String s = UnitManager.geti().formatAspect("temperature", temperature, false);
		// A degree sign is appended only when the unit system does not show a plus sign.
		if (!UnitManager.geti().getUnitSystem().showPlusSign()) s += "\u00B0";
		return s;
	}

	public Context getContext() {
		return myContext;
	}

	/**
	 * Formats an hour of the day through the shared myTempDate. In 24-hour format hour 24 is shown
	 * as 24:00; in 12-hour format a whole hour drops its minutes and shows only the hour and the
	 * am/pm marker.
	 */
	private String formatRealHour(float realHour) {
		TimeFormat format = RsSystemContext.geti().getTimeFormat();
		Date date = myTempDate;
		TimeUtil.setRealHour(date, realHour);
		String result = format.format(date, false, true);
		if (format.is24Clock()) {
			if (realHour == 24) {
				result = "24:00";
			}
		}
		else if (date.getMinutes() == 0) {
			result = format.rawHour(date) + format.ampm(date);
		}
		return result;
	}

	private int findWeatherIconId(String weatherId, boolean isNight) {
		int iconId = -1;
    	// Icon drawables follow weather01 in order. A null id or an index of -1 gives -1, which
    	// means no icon.
    	if (weatherId != null) {
			int index = myAdapter.getWeatherIconPicker().convertForDayTime(weatherId, isNight);
			if (index != -1) iconId = R.drawable.weather01 + index;
		}
		return iconId;
	}

	private void resetCells() {
		for (int i = 0; i < CELL_COUNT; i++) {
			myCells[i].reset();
		}
	}

	/**
	 * State of one column for one update; reset restores no icon, no temperature, no label and the
	 * column's center hour.
	 */
	private static class Cell {
		int index = 0;

		public int iconId = -1;
		public float temperature = Float.NaN;
		float realHour = 0;
		String timeText = "";

		public Cell(int index) {
			this.index = index;
			reset();
		}

		public void reset() {
			iconId = -1;
			int count = CELL_COUNT;
			realHour = (24 * index) / (float)(count - 1);
			temperature = Float.NaN;
			timeText = "";
		}
	}
}
