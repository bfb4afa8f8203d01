package yo.lib.sound;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundManager;
import rs.lib.time.TimerQueue;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.stage.model.YoStageModel;

/**
 * What the sound controllers of a stage share: the sound manager, the stage model, the values
 * they sound by (read from the stage model by readStageModel(), which then dispatches onChange),
 * the loops they run, which pause together while the context does not play, and a timer queue
 * (when given one) that moves with the stage's ticker while it plays.
 */
public class UniversalSoundContext {
	public RsSoundManager soundManager;
	public YoStageModel stageModel;
	/**
	 * Moves on while the context plays; null when the controllers need none.
	 */
	public TimerQueue timerQueue;
	public Signal onChange = new Signal();

	/**
	 * The season of the moment's day ("winter", "spring", ...), null while unknown.
	 */
	public String seasonId;
	/**
	 * Degrees above the horizon, NaN while the place is unknown.
	 */
	public double sunElevation = Double.NaN;
	/**
	 * The precipitation falling ("rain", "snow", ...), null when none; its intensity ("light",
	 * "regular", "heavy").
	 */
	public String precipitationMode;
	public String precipitationIntensity;

	private boolean myIsPlay = true;
	private final ArrayList<RsGaplessLoop> myLoops = new ArrayList<RsGaplessLoop>();

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (timerQueue != null) timerQueue.tick(stageModel.ticker.lastDeltaMs);
		}
	};

	public UniversalSoundContext(RsSoundManager soundManager, YoStageModel stageModel) {
		this.soundManager = soundManager;
		this.stageModel = stageModel;
		stageModel.ticker.onTick.add(onTick);
	}

	public void dispose() {
		stageModel.ticker.onTick.remove(onTick);
		for (RsGaplessLoop loop : myLoops) {
			loop.dispose();
		}
		myLoops.clear();
	}

	public void readStageModel() {
		MomentModel mm = stageModel.momentModel;
		seasonId = mm.day.getSeasonId();
		sunElevation = mm.astro.sunMoonState == null ? Double.NaN : mm.astro.sunMoonState.sunPosition.elevation;
		Precipitation precipitation = mm.weather.sky.precipitation;
		precipitationMode = precipitation.have() ? precipitation.mode : null;
		precipitationIntensity = precipitation.have() ? precipitation.intensity : null;
		onChange.dispatch(new Event("change"));
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (value) {
			stageModel.ticker.onTick.add(onTick);
		}
		else {
			stageModel.ticker.onTick.remove(onTick);
		}
		for (RsGaplessLoop loop : myLoops) {
			loop.setPlay(value);
		}
	}

	/**
	 * A loop of the sound (its path under the sound folder, extension included) that plays while
	 * the context does; it sounds once run.
	 */
	public RsGaplessLoop createLoop(String path) {
		RsGaplessLoop loop = new RsGaplessLoop(soundManager, path);
		loop.setPlay(myIsPlay);
		myLoops.add(loop);
		return loop;
	}

	public void disposeLoop(RsGaplessLoop loop) {
		myLoops.remove(loop);
		loop.dispose();
	}
}
