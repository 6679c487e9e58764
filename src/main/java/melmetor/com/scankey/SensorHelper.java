/*
 * Wraps accelerometer registration. The constructor fetches the SensorManager and the default
 * accelerometer. A SensorEventListener must be given through setSensorChangedListener before
 * startListening registers it at normal delay, and stopListening unregisters that same listener.
 */
package melmetor.com.scankey;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorHelper {

	private SensorManager sensorManager;
	private Sensor sensor;
	private SensorEventListener sensorListener;
	Context ct;

	public SensorHelper(Context context) {
		ct=context;
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		sensor=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void startListening() {
		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Unregisters the listener from every sensor it was registered for, not only the
	 * accelerometer.
	 */
	public void stopListening() {
		sensorManager.unregisterListener(sensorListener);
	}

	/**
	 * Set the SensorEventListener
	 */
	public void setSensorChangedListener(SensorEventListener sensorChangedListener) {
		sensorListener=sensorChangedListener;
	}

	public interface OnSensorChangedListener {
		public void onSensorChanged(float x, float y, float z);
	}

}
