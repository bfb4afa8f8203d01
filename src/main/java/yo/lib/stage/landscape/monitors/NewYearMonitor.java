/*
 * Decides whether the snowman and the garlands should be visible from the stage model's date,
 * season and fun setting, and signals each flag only when it flips. Attaching a stage model
 * subscribes to its change signal and evaluates at once. After that, only full or day-level deltas
 * trigger a re-evaluation, and dispose unsubscribes.
 */
package yo.lib.stage.landscape.monitors;

import java.util.Date;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Helps landscape to show/hide new year specific elements.
 */
public class NewYearMonitor {
	public static final String EVENT_SNOWMAN_VISIBLE_CHANGE = "snowmanVisibleChange";
	public static final String EVENT_GARLANDS_VISIBLE_CHANGE = "garlandsVisibleChange";

	public static boolean DEBUG = false;

	/**
	 * update dereferences this, so it must be set before update runs.
	 */
	private YoStageModel myStageModel;
	private EventListener onStageChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			onStageChangeHandler(event);
		};
	};
	/**
	 * Both flags start false, so the first update dispatches only for a flag that turns true.
	 */
	private boolean myShowSnowman = false;
	private boolean myShowGarlands = false;
	public Signal onSnowmanVisibleChange = new Signal();
	public Signal onGarlandsVisibleChange = new Signal();

	public NewYearMonitor (YoStageModel stageModel) {
		setStageModel(stageModel);
	}

	public void dispose () {
		if (myStageModel != null) {
			myStageModel.onChange.remove(onStageChange);
			myStageModel = null;
		}
	}

	public void update () {
		// Nothing is recomputed until the location has info, so the previous flags stay as they
		// are.
		if (myStageModel.getLocation().getInfo() == null) return;
		boolean funEnabled = myStageModel.getFun();
		Date d = myStageModel.moment.createLocalDate();
		// isToday holds only when the stage moment falls on the current local day in the same time
		// zone.
		boolean isToday = TimeUtil.getDayDelta(d, TimeUtil.createLocalTime(myStageModel.moment.getTimeZone())) == 0;
		boolean isChristmas = TimeUtil.compareDatesSlow(d, NewYear.CHRISTMAS_START, false) >= 0;
		boolean isNy = TimeUtil.compareDatesSlow(d, NewYear.NY_END, false) <= 0;
		boolean isSummer = TimeUtil.compareDatesSlow(d, NewYear.AVERAGE_SUMMER_START, false) <= 0;
		boolean isWinter = myStageModel.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);

		// The snowman needs fun, today's date and a winter season, and the date must be on or
		// after CHRISTMAS_START or on or before AVERAGE_SUMMER_START. The garlands need only fun
		// plus the Christmas or NY_END window.
		boolean showSnowman = funEnabled && isToday && isWinter && (isChristmas || isSummer);
		if (DEBUG) {
			showSnowman = true;
		}

		if (myShowSnowman != showSnowman) {
			myShowSnowman = showSnowman;
			Event e = new Event(EVENT_SNOWMAN_VISIBLE_CHANGE);
			onSnowmanVisibleChange.dispatch(e);
		}

		boolean showGarlands = funEnabled && (isChristmas || isNy);

		if (DEBUG) {
			showGarlands = true;
		}

		if (myShowGarlands != showGarlands) {
			myShowGarlands = showGarlands;
			Event e = new Event(EVENT_GARLANDS_VISIBLE_CHANGE);
			onGarlandsVisibleChange.dispatch(e);
		}
	}

	public boolean getShowSnoman () {
		return myShowSnowman;
	}
	
	public boolean toShowGarlands () {
		return myShowGarlands;
	}

	private void onStageChangeHandler (Event e) {
		YoStageModelDelta d = (YoStageModelDelta)((DeltaEvent)e).delta;
		if (d.all || d.day) {
			update();
		}
	}

	public void setStageModel (YoStageModel stageModel) {
		myStageModel = stageModel;
		if (myStageModel != null) {
			myStageModel.onChange.add(onStageChange);
			update();
		}
	}
}
