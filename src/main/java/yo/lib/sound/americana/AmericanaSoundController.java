/*
 * Keeps ambient and wind sound in step with a stage model through one shared
 * UniversalSoundContext. The constructor gives that context its own TimerQueue and hands it to
 * both the ambient controller and the wind controller. Calling start subscribes to model changes
 * and pushes the current state once. Later changes re-read the model into the context and update
 * the wind. Calling dispose unsubscribes first, then tears down both controllers and finally the
 * context they share.
 */
package yo.lib.sound.americana;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimerQueue;

import yo.lib.sound.UniversalSoundContext;
import yo.lib.sound.WindSoundController;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class AmericanaSoundController {
	private YoStageModel myStageModel;
	private UniversalSoundContext mySoundContext;
	private AmericanaAmbientSoundController myAmbientController;
	private WindSoundController myWindController;
	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).delta;
			// A full or weather change always re-reads the model, recording the sun elevation
			// first so that a later astro-only change compares against a fresh value.
			if (delta.all || delta.weather) {
				myCurrentSunElevation = myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				reflectModel();
				return;
			}
			if (delta.momentModelDelta != null && delta.momentModelDelta.astro ) {
				double sunTopElevation = myStageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
				// Astro changes that leave the sun elevation unchanged are ignored, so time ticks
				// alone do not re-read the model.
				if (myCurrentSunElevation != sunTopElevation) {
					myCurrentSunElevation = sunTopElevation;
					reflectModel();
				}
			}
		}
		
	};
	/**
	 * With NaN the first astro comparison is always unequal, so the first astro change always
	 * triggers a reflect.
	 */
	private double myCurrentSunElevation = Double.NaN;

	public AmericanaSoundController(YoStageModel stageModehol, DynamicWindModel dynamicModel) {
		myStageModel = stageModehol;
		mySoundContext = new UniversalSoundContext(myStageModel.soundManager, myStageModel);
		mySoundContext.timerQueue = new TimerQueue();
		myAmbientController = new AmericanaAmbientSoundController(mySoundContext);
		myWindController = new WindSoundController(mySoundContext, dynamicModel);
		myWindController.leavesSupport = false;
	}

	public void dispose() {
		myStageModel.onChange.remove(onStageModelChange);
		myAmbientController.dispose();
		myAmbientController = null;
		myWindController.dispose();
		myWindController = null;
		mySoundContext.dispose();
		mySoundContext = null;
	}

	public void start() {
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();		
	}
	
	private void reflectModel() {
		mySoundContext.readStageModel();
		myWindController.update();
	}

	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
	}

}
