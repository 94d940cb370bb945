/*
 * Turns accelerometer readings into shake events. The constructor registers this object with the
 * sensor service at UI rate. onSensorChanged converts each reading to a g-force magnitude and,
 * above the threshold, calls every added listener, then ignores strong readings for
 * SHAKE_SLOP_TIME_MS after that report.
 */
package com.tormevia.whistle.activities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Accelerometer shake detector (not an Activity): listens from construction on and tells its
 * listeners about each shake.
 */
public class ShakeDetectActivity implements SensorEventListener {

	private static final String TAG = "ShakeDetectActivity";
	// g-force above which a reading counts as a shake
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
	// minimum time between two reported shakes
	private static final int SHAKE_SLOP_TIME_MS = 500;

	private ArrayList<ShakeDetectActivityListener> listeners = new ArrayList<ShakeDetectActivityListener>();
	/**
	 * Starting at minus the slop time lets the first shake pass the time check, since
	 * elapsedRealtime is never negative.
	 */
	private long mShakeTimestamp = -SHAKE_SLOP_TIME_MS;

	public ShakeDetectActivity(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		} else {
			Log.w(TAG, "No accelerometer on this device");
		}
	}

	public void addListener(ShakeDetectActivityListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// Magnitude of the acceleration in units of g; a phone lying still reads about 1, so only
		// strong movement crosses 2.7.
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

		if (gForce > SHAKE_THRESHOLD_GRAVITY) {
			long now = SystemClock.elapsedRealtime();
			// Readings within 500 ms of the last report are dropped without moving the timestamp,
			// so a continuous shake yields at most one event every half second.
			if (now - mShakeTimestamp < SHAKE_SLOP_TIME_MS) {
				return;
			}
			mShakeTimestamp = now;
			Log.d(TAG, "Shake detected, gForce = " + gForce);
			for (ShakeDetectActivityListener listener : listeners) {
				listener.shakeDetected();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
