package yo.lib.landscape.airport;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

/**
 * The airfield's own sound, the wind over it and in its trees, kept in step with the stage model
 * through one UniversalSoundContext. The jets sound with the planes themselves. start subscribes
 * and reads the model once; setPlay pauses and resumes the wind's gusts and the sound together;
 * dispose unsubscribes and releases everything.
 */
public class AirportSoundController {
	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private DynamicWindModel myWindModel;
	private WindSoundController myWindController;

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) e).delta;
			if (delta.all || delta.weather || delta.day) reflectModel();
		}
	};

	public AirportSoundController(YoStageModel stageModel) {
		myStageModel = stageModel;
		mySoundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		myWindModel = new DynamicWindModel();
		myWindModel.setStageModel(stageModel);
		myWindController = new WindSoundController(mySoundContext, myWindModel);
	}

	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}

	public void setPlay(boolean value) {
		myWindModel.setPlay(value);
		mySoundContext.setPlay(value);
	}

	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
		myWindController.dispose();
		myWindController = null;
		myWindModel.dispose();
		myWindModel = null;
		mySoundContext.dispose();
		mySoundContext = null;
	}

	private void reflectModel() {
		mySoundContext.readStageModel();
		myWindController.update();
	}
}
