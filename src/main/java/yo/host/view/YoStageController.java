package yo.host.view;

import android.content.Context;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.PixiRenderer;
import rs.lib.sound.RsSoundManager;

import yo.host.controller.AccelerometerController;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * Runs a YoStage for its host: shows the launch landscape after the preload, tilts the landscape with the
 * accelerometer (parallax) and stops the stage's content while anyone asks it to sleep. GL thread, but for the
 * accelerometer's events, which come on the main thread.
 */
public class YoStageController {
	protected YoStage myYoStage;
	protected Context myContext;
	private AccelerometerController myAccelerometerController;
	private int mySleepCount = 0;

	private EventListener onParallaxChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			final AccelerometerController controller = myAccelerometerController;
			if (controller == null) return;
			final float pitch = controller.getPitch();
			final float roll = controller.getRoll();
			final YoStage stage = myYoStage;
			if (stage == null) return;
			stage.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					if (stage.isDisposed() || !stage.isParallaxEnabled()) return;
					stage.setParallaxRotation(pitch, roll);
				}
			});
		}
	};

	/**
	 * Makes a stage for the moment model, as wide as the screen's sides allow (its width range).
	 */
	public static YoStage create(String name, MomentModel momentModel, PixiRenderer renderer, RsSoundManager soundManager) {
		Range widthRange = new Range(
				Math.min(DeviceProfile.getSmallestScreenSize().x, DeviceProfile.getSmallestScreenSize().y),
				Math.max(DeviceProfile.getLargestScreenSize().x, DeviceProfile.getLargestScreenSize().y));
		YoStage stage = new YoStage(momentModel, renderer, widthRange, soundManager);
		stage.name = name;
		return stage;
	}

	public YoStageController(YoStage yostage, Context context) {
		myYoStage = yostage;
		myContext = context;
	}

	public void dispose() {
		setAccelerometerController(null);
		myYoStage = null;
	}

	public void setAccelerometerController(AccelerometerController controller) {
		if (myAccelerometerController != null) myAccelerometerController.onParallaxChange.remove(onParallaxChange);
		myAccelerometerController = controller;
		if (controller != null) controller.onParallaxChange.add(onParallaxChange);
	}

	/**
	 * After the preload: the stage is made ready and shows the launch landscape, or the stub sky when the landscape
	 * could not load (the error stays on the stage).
	 */
	public void afterPreload(LandscapeLoadTask landscapeLoadTask) {
		myYoStage.init();
		Exception error = landscapeLoadTask == null ? null : landscapeLoadTask.getError();
		myYoStage.setLandscapeError(error);
		myYoStage.selectLandscape(landscapeLoadTask == null || error != null ? null : landscapeLoadTask.landscape);
	}

	/**
	 * Stops the stage's content until as many releaseSleep() calls came.
	 */
	public void requestSleep() {
		mySleepCount++;
		myYoStage.setPlay(false);
	}

	public void releaseSleep() {
		if (mySleepCount == 0) {
			D.severe("YoStageController.releaseSleep(), not sleeping, skipped");
			return;
		}
		mySleepCount--;
		if (mySleepCount == 0) myYoStage.setPlay(true);
	}
}
