package com.ixtanix.services.device;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixtanix.services.sse.SecureStore;

import java.util.Arrays;

/**
 * Watches the accelerometer and counts readings identical to the one before (an emulated sensor repeats itself;
 * a real one never holds still to the last digit). The count goes to the secure store, where DeviceChecks reads
 * it (500 or more counts as an emulator sign); listening stops once that mark is reached.
 */
public class AccelerometerCollector implements SensorEventListener {
	private static final int EMULATOR_MARK = 500;
	private SensorManager sensorManager;
	private float[] last;
	private int unchanged;

	public void startListening(Application application) {
		sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (last != null && Arrays.equals(last, event.values)) {
			unchanged++;
			SecureStore.getInstance().store(SecureStore.ACCEL_SAMPLES, Integer.toString(unchanged).getBytes());
			if (unchanged >= EMULATOR_MARK)
				sensorManager.unregisterListener(this);
		}
		last = event.values.clone();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
