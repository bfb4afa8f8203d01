/*
 * Keeps one live wind speed from two feeds: the stage model's change signal, which triggers
 * update() only for whole or weather changes, and the ticker, which advances the gust phase and
 * then calls update(). setStageModel and setPlay both go through setTicking, so the tick listener
 * is attached only while there is a model and play is on. dispose() detaches both listeners by
 * clearing the model.
 */
package yo.lib.stage.util;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.lib.model.weather.model.Wind;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The wind across the view as it blows now: while playing it swings between the weather's
 * steady speed and its gusts (GUST_PERIOD_MS a swing), paused it keeps the steady speed. The
 * speed is signed as YoStageModel.getWindSpeed2d; onChange tells of every change.
 */
public class DynamicWindModel {
	private static final float GUST_PERIOD_MS = 8000;

	public Signal onChange = new Signal();

	private YoStageModel myStageModel;
	private boolean myIsPlay = false;
	private boolean myIsTicking = false;
	private float mySpeed = 0;
	private float myPhaseMs = 0;

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
			if (delta.all || delta.weather) update();
		}
	};

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The phase wraps at the period, e.g. 7900 + 200 gives 100, so the cosine swing starts
			// over instead of the value growing without end.
			myPhaseMs = (myPhaseMs + myStageModel.ticker.lastDeltaMs) % GUST_PERIOD_MS;
			update();
		}
	};

	public void setStageModel(YoStageModel stageModel) {
		if (myStageModel == stageModel) return;
		if (myStageModel != null) {
			myStageModel.onChange.remove(onStageModelChange);
			// Must run before the field is replaced, since setTicking removes the listener from
			// the ticker of the current myStageModel.
			setTicking(false);
		}
		myStageModel = stageModel;
		if (myStageModel != null) {
			myStageModel.onChange.add(onStageModelChange);
			setTicking(myIsPlay);
			update();
		}
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (myStageModel != null) {
			setTicking(value);
			update();
		}
	}

	/**
	 * m/s, positive from right to left.
	 */
	public float getSpeed() {
		return mySpeed;
	}

	public void dispose() {
		setStageModel(null);
	}

	private void setTicking(boolean value) {
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) myStageModel.ticker.onTick.add(onTick);
		else myStageModel.ticker.onTick.remove(onTick);
	}

	private void update() {
		float speed = myStageModel.getWindSpeed2d();
		Wind wind = myStageModel.momentModel.weather.wind;
		// A zero steady speed is skipped so the gust factor never divides by zero.
		if (myIsPlay && wind.gustsSpeed.isProvided() && wind.speed.isProvided() && wind.speed.getValue() != 0) {
			float gustFactor = wind.gustsSpeed.getValue() / wind.speed.getValue();
			// The swing goes from 0 at phase 0 to 1 at 4000 ms. With speed 5 and gusts 10 the
			// factor is 2, so the speed is 5 at phase 0, 7.5 at 2000 ms and 10 at 4000 ms.
			float swing = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * myPhaseMs / GUST_PERIOD_MS));
			speed *= 1 + (gustFactor - 1) * swing;
		}
		// An unchanged speed sends nothing, so a paused wind does not dispatch on every weather
		// delta.
		if (speed == mySpeed) return;
		mySpeed = speed;
		onChange.dispatch(new Event("change"));
	}
}
