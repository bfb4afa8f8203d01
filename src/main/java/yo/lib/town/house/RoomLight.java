/*
 * Decides whether one room's window light is on from the house luminance, the hour, a sleep
 * window, a random "visited" state and an optional selection override. Whenever the result
 * changes, listeners on onSwitch are told. While the room is dark, awake and its visiting chance
 * is below 1, a timer event on the house ticker queue flips the visited state. Each flip picks a
 * new random delay and runs update() again, which re-arms the timer. Callers set time, and after
 * that timeSleep, timeWake and luminanceDark, before calling update().
 */
package yo.lib.town.house;

import rs.lib.D;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtil;
import rs.lib.time.TimerQueueEvent;

/**
 * Room light controller.
 */
public class RoomLight {
	public static final float MAX_DARK_LUMINANCE = 0.7f;

	/**
	 * Time of day (floats from 0 to 24) at which
	 * the light is switched to 'on' or 'off' if there
	 * is no forced on/off (see debugOn and on properties).
	 * 
	 * @see  on
	 * @see debugOn
	 */
	public float time;
	/**
	 * Going to sleep time of day (floats from 0 to 24).
	 * NaN to disable.
	 */
	public float timeSleep;
	/**
	 * Wake up time of day (floats from 0 to 24).
	 * NaN to disable.
	 */
	public float timeWake;
	/**
	 * Signal to which listeners can attach. Will trigger
	 * whenever the 'on' property changes.
	 * 
	 * @see on
	 */
	public Signal onSwitch = new Signal();
	
	/**
	 * Whether the light is on.
	 */
	public boolean on = false;
	/**
	 * Forced switch to the lights on. Used in debug mode.
	 */
	public boolean debugOn = false;
	/**
	 * Luminance below which the room is considered dark.
	 */
	public float luminanceDark = 0.5f;
	/**
	 * If true, the room never goes to sleep.
	 */
	public boolean noSleep = false;
	
	/**
	 * True if room is dark.
	 */
	private boolean myDark;
	/**
	 * Visited state -- in dark time people come and out of the room.
	 */
	private boolean myVisited = true;
	/**
	 * Room visiting chance.
	 */
	private float myVisitedChance = Float.NaN;
	/**
	 * Max period of room visiting periods.
	 */
	private long myVisitedMaxPeriodMs = -1;
	/**
	 * Delay until the next visited state switch, ms.
	 */
	private long myVisitedSwitchMs = -1;
	/**
	 * Visited switch event.
	 */
	private TimerQueueEvent myVisitedSwitchEvent = null;
	/**
	 * Specifies whether room is selected.
	 */
	private boolean mySelected = false;
	/**
	 * Stays false until setSelected is first called; after that the selection can override the
	 * computed state.
	 */
	private boolean myIsSelectionSet = false;
	/**
	 * true during sleeping time
	 */
	private boolean mySleep;

	private Room myRoom;
	
	public RoomLight(Room room) {
		myRoom = room;
	}
	
	/**
	 * Updates the state of the light.
	 * Must be called every time the house luminance changes.
	 */
	public void update() {
		// Range problems are only logged; the method carries on with the bad values. A NaN
		// timeSleep or timeWake passes these checks because every comparison with NaN is false.
		if(time < 0 || time > 24 || Float.isNaN(time)) {	
			D.severe("RoomLight.update(), time is out of range, value=" + time);
		}
		if(timeSleep < 0 || timeSleep > 24) {	
			D.severe("RoomLight.update(), timeSleep is out of range, value=" + timeSleep);
		}
		if(timeWake < 0 || timeWake > 24) {	
			D.severe("RoomLight.update(), timeWake is out of range, value=" + timeWake);
		}
		
		float luminance = myRoom.getHouse().getLuminance();
		myDark = luminance < luminanceDark;
		// A NaN wake or sleep time counts as sleeping, so the light stays off except through
		// debugOn or the selection override. noSleep skips only the time-window test, not the NaN
		// test.
		mySleep = Float.isNaN(timeWake) || Float.isNaN(timeSleep) || 
			(!noSleep && TimeUtil.isTimeInside(time, timeSleep, timeWake));
		// Read as (myDark && !mySleep && myVisited) || debugOn, so debugOn lights the room even in
		// daylight.
		boolean newOn = myDark && !mySleep && myVisited || debugOn;
		// Once a selection has been set, it decides the state whenever luminance is at most 0.7.
		// For example, at luminance 0.6 with selected=false the light is off even if the room is
		// dark, awake and visited.
		if (myIsSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
			newOn = mySelected;
		}

		if(on != newOn) {
			on = newOn;
			onSwitch.dispatch(null);
		}
		
		// Called on every update so the timer starts or stops as the dark and sleep states change.
		updateVisitedTimer();
	}

	/**
	 * Sets up visited style.
	 * Visited switching will occur while room is dark.
	 * @param chance Room visiting chance [0..1]. 
	 * 0 means switching off and 1 -- always on.
	 * @param maxPeriodMs Max switching period.
	 */
	public void setVisitedStyle(float chance, long maxPeriodMs) {
		if(chance < 0 || chance > 1) {	
			D.severe("chance is out of bounds, value=" + chance);
		}
		myVisitedChance = chance;
		myVisitedMaxPeriodMs = maxPeriodMs;
		
		// A chance of 1 always gives visited=true, and a chance of 0 always gives false.
		myVisited = Math.random() < myVisitedChance;
		
		randomiseNextVisitedSwitch();
		updateVisitedTimer();
	}

	private void randomiseNextVisitedSwitch() {
		// The delay scales with the chance of the current state. With chance 0.25 and a max of
		// 60000 ms, a visited stretch lasts up to 15000 ms and an unvisited one up to 45000 ms, so
		// the room is visited about a quarter of the time.
		float k = myVisited ? myVisitedChance : (1 - myVisitedChance);
		myVisitedSwitchMs = (long) (k * myVisitedMaxPeriodMs * Math.random());
	}

	private void updateVisitedTimer() {
		boolean needs = isVisitedSwitching();
		
		// Acts only when the timer's presence differs from what is needed. While myVisitedChance
		// is still NaN, as it is before setVisitedStyle, NaN < 1 is false and no timer runs.
		if((myVisitedSwitchEvent != null) != needs) {
			if(needs) {
				scheduleNextVisitedSwitch();
			} else {
				myRoom.getHouse().getTicker().getQueue().removeEvent(myVisitedSwitchEvent);
				myVisitedSwitchEvent = null;
			}
		}
	}

	private void scheduleNextVisitedSwitch() {
		if(myVisitedSwitchEvent == null) {
			myVisitedSwitchEvent = myRoom.getHouse().getTicker().getQueue().insertEvent(new TimerQueueEvent(myVisitedSwitchMs) {
				@Override
				public void run(boolean late) {
					// The reference is cleared before update(), so updateVisitedTimer inside
					// update() sees no event and schedules the next one.
					myVisitedSwitchEvent = null;
					myVisited = !myVisited;
					randomiseNextVisitedSwitch();
					update();
				}});
		}
	}
	
	private boolean isVisitedSwitching() {
		return myDark && !mySleep && myVisitedChance < 1;
	}
	
	public void setSelected(boolean isSelected) {
		myIsSelectionSet = true;
		mySelected = isSelected;
		update();
	}

	public boolean isDark() {
		return myDark;
	}
}
