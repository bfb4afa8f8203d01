package yo.host.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import rs.lib.RsSystemContext;
import rs.lib.event.Signal;

/**
 * Reads the accelerometer while it plays: onShake tells of a shake of the device (more than SHAKE_G_FORCE, at most
 * once in SHAKE_GAP_MS), and, with parallax enabled, onParallaxChange tells of a tilt (getPitch() to the sides and
 * getRoll() forwards and back, in radians, from the smoothed gravity). Main thread.
 */
public class AccelerometerController {
	private static final float SHAKE_G_FORCE = 2.5f;
	private static final long SHAKE_GAP_MS = 1000;
	/**
	 * Share of a new reading in the smoothed gravity.
	 */
	private static final float GRAVITY_FILTER = 0.2f;

	public Signal onShake = new Signal();
	public Signal onParallaxChange = new Signal();

	private final SensorManager mySensorManager;
	private final WindowManager myWindowManager;
	private boolean myIsPlay = false;
	private boolean myIsParallaxEnabled = false;
	private long myLastShakeMs = 0;
	private float[] myGravity;
	private float myPitch = 0;
	private float myRoll = 0;

	private SensorEventListener mySensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			onAcceleration(event.values[0], event.values[1], event.values[2]);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// the readings are used as they come
		}
	};

	public AccelerometerController() {
		Context context = RsSystemContext.geti().getContext();
		mySensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		myWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		Sensor sensor = mySensorManager == null ? null : mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) return;
		if (value) {
			myGravity = null;
			mySensorManager.registerListener(mySensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
		} else {
			mySensorManager.unregisterListener(mySensorListener);
		}
	}

	public void setParallaxEnabled(boolean value) {
		if (myIsParallaxEnabled == value) return;
		myIsParallaxEnabled = value;
		myGravity = null;
		setTilt(0, 0);
	}

	public float getPitch() {
		return myPitch;
	}

	public float getRoll() {
		return myRoll;
	}

	private void onAcceleration(float x, float y, float z) {
		float gForce = (float)Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		if (gForce > SHAKE_G_FORCE && now - myLastShakeMs > SHAKE_GAP_MS) {
			myLastShakeMs = now;
			onShake.dispatch(null);
		}
		if (!myIsParallaxEnabled) return;
		if (myGravity == null) {
			myGravity = new float[] {x, y, z};
		} else {
			myGravity[0] += GRAVITY_FILTER * (x - myGravity[0]);
			myGravity[1] += GRAVITY_FILTER * (y - myGravity[1]);
			myGravity[2] += GRAVITY_FILTER * (z - myGravity[2]);
		}
		// the screen's horizontal axis in the device's axes, as the display is turned
		float side;
		switch (myWindowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: side = -myGravity[1]; break;
			case Surface.ROTATION_180: side = -myGravity[0]; break;
			case Surface.ROTATION_270: side = myGravity[1]; break;
			default: side = myGravity[0];
		}
		setTilt(asin(-side / SensorManager.GRAVITY_EARTH), asin(myGravity[2] / SensorManager.GRAVITY_EARTH));
	}

	private static float asin(float value) {
		return (float)Math.asin(Math.max(-1, Math.min(1, value)));
	}

	private void setTilt(float pitch, float roll) {
		if (myPitch == pitch && myRoll == roll) return;
		myPitch = pitch;
		myRoll = roll;
		onParallaxChange.dispatch(null);
	}
}
