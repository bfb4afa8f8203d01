package yo.lib.landscape.airport;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The wind sock ("windSock_mc"): its "pole" and its "sock", drawn pointing right from where it
 * hangs on the pole. The sock points the way the wind blows across the view and lifts with the
 * wind's speed: it hangs straight down in calm air and flies level from FULL_WIND_SPEED on,
 * fluttering a little while the landscape plays.
 */
public class WindSockPart extends LandscapePart {
	private static final float DISTANCE = 200;
	/**
	 * Wind (m/s) at which the sock flies level.
	 */
	private static final float FULL_WIND_SPEED = 8;
	/**
	 * Flutter: the sock swings by up to this many degrees, FLUTTER_PERIOD_MS a swing.
	 */
	private static final float FLUTTER_DEGREES = 3;
	private static final float FLUTTER_PERIOD_MS = 700;

	private DisplayObject mySock;
	private DisplayObject myPole;
	private float myWindSpeed = 0;
	private float myFlutterMs = 0;
	private boolean myIsTicking = false;

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myFlutterMs = (myFlutterMs + stageModel.ticker.lastDeltaMs) % FLUTTER_PERIOD_MS;
			updateSock();
		}
	};

	public WindSockPart() {
		super("windSock_mc");
		setDistance(DISTANCE);
	}

	@Override
	protected void doAttach() {
		DisplayObjectContainer content = getContentDob();
		mySock = content.getChildByName("sock");
		myPole = content.getChildByName("pole");
		updateWind();
		updateLight();
	}

	@Override
	protected void doDetach() {
		setTicking(false);
		mySock = null;
		myPole = null;
	}

	@Override
	protected void doPlay(boolean value) {
		updateTicking();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather) updateWind();
		if (delta.all || delta.light) updateLight();
	}

	private void updateWind() {
		myWindSpeed = stageModel.getWindSpeed2d();
		updateTicking();
		updateSock();
	}

	private void updateLight() {
		if (myPole != null) setDistanceColorTransform(myPole, myDistance);
		if (mySock != null) setDistanceColorTransform(mySock, myDistance);
	}

	private void updateTicking() {
		setTicking(isAttached() && isPlay() && myWindSpeed != 0 && mySock != null);
	}

	private void setTicking(boolean value) {
		if (myIsTicking == value) return;
		myIsTicking = value;
		if (value) stageModel.ticker.onTick.add(onTick);
		else stageModel.ticker.onTick.remove(onTick);
	}

	private void updateSock() {
		if (mySock == null) return;
		float lift = Math.min(1, Math.abs(myWindSpeed) / FULL_WIND_SPEED);
		// degrees below level: 90 hangs down, 0 flies level
		float droop = 90 * (1 - lift);
		if (myIsTicking) {
			droop += FLUTTER_DEGREES * lift * Math.sin(2 * Math.PI * myFlutterMs / FLUTTER_PERIOD_MS);
		}
		droop = Math.max(0, Math.min(90, droop));
		// Negative wind blows from right to left, so the sock points left.
		boolean left = myWindSpeed < 0;
		float scaleX = Math.abs(mySock.getScaleX());
		mySock.setScaleX(left ? -scaleX : scaleX);
		float rotation = (float) (droop * Math.PI / 180);
		mySock.setRotation(left ? -rotation : rotation);
	}
}
