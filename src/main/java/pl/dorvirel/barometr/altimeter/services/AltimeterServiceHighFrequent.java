/*
 * Records altitude continuously while the service runs. onStartCommand takes the minimum spacing
 * between records from the INTERVAL extra (one minute by default), registers a pressure listener
 * and holds a partial wake lock. Each reading whose event time is more than interval past the last
 * stored one is corrected, converted and inserted through the provider. Chart refresh broadcasts
 * are throttled by refreshRate. Clearing keepRecording in onDestroy makes any later callback
 * unregister the listener.
 */
package pl.dorvirel.barometr.altimeter.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import pl.dorvirel.barometr.altimeter.AltimeterProvider;
import pl.dorvirel.barometr.altimeter.activities.AltimeterRecordActivity;
import pl.dorvirel.barometr.utils.Functions;

public class AltimeterServiceHighFrequent extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SensorManager mSensorManager;
	private Sensor mSensor;

	private float correction = 0;
	private boolean useBarometerCalibration;
	private float pressure;
	private float qnh;
	private long timestamp;
	private long interval;
	private boolean keepRecording;
	private Intent refreshIntent;
	private SharedPreferences prefManager;
	private UpdateTask task;
	private int id = 500;
	/**
	 * Minimum milliseconds between refresh broadcasts; it can only be raised, and it persists
	 * across start commands.
	 */
	private long refreshRate = 1000 * 10;
	
	/**
	 * Starting at 0 lets the first reading be recorded, provided its timestamp exceeds interval.
	 */
	private long lastTimeStamp =0;
	private long lastRefreshTimeStamp =0;

	private PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		prefManager = PreferenceManager.getDefaultSharedPreferences(this);
		qnh = prefManager.getFloat("qnh", 1013);
		useBarometerCalibration = prefManager.getBoolean("useBarometerCalibration", true);
		if (useBarometerCalibration)
			correction = prefManager.getFloat("correctionNew", 0);
		prefManager.registerOnSharedPreferenceChangeListener(this);
		refreshIntent = new Intent(AltimeterRecordActivity.REFRESHCHART);
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "myTag");
		task = new UpdateTask();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts the service with a null intent, and a start may lack the extra.
		interval = intent == null ? 0 : intent.getLongExtra(AltimeterRecordActivity.INTERVAL, 0);
		if (interval == 0) interval = 1000 * 60;
		// With an interval of 60000 ms, refreshRate becomes 60000 and every record is followed by
		// a broadcast. With 5000 ms it stays 10000; records at t, t+5001 and t+10002 then
		// broadcast only at t and t+10002.
		if (refreshRate < interval) refreshRate = interval;
		keepRecording = true;
		// Called directly, so the listener is registered on the calling thread; the task is never
		// started as a thread.
		task.run();
		startForeground(id, Functions.getNotification(0, 0, this));
		// Acquired only once however many start commands come, as onDestroy releases it once.
		if (!wakeLock.isHeld()) wakeLock.acquire();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		// Cleared so that a reading already queued is not stored and instead unregisters the
		// listener.
		keepRecording = false;
		prefManager.unregisterOnSharedPreferenceChangeListener(this);
		mSensorManager.unregisterListener(task);
		task = null;
		wakeLock.release();
	}

	private void recordAltitude() {
		ContentValues values = new ContentValues();
		values.put("altitude", Functions.getAltitude(pressure, qnh));
		values.put("date", System.currentTimeMillis());
		getContentResolver().insert(AltimeterProvider.RECORD_URI, values);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("qnh"))
			qnh = prefManager.getFloat("qnh", 1013);
		else if (key.equals("correctionNew") & useBarometerCalibration)
			correction = prefManager.getFloat("correctionNew", 0);
		else if (key.equals("useBarometerCalibration")) {
			useBarometerCalibration = prefManager.getBoolean("useBarometerCalibration", true);
			if (useBarometerCalibration)
				correction = prefManager.getFloat("correctionNew", 0);
			else
				correction = 0;
		}
	}

	private class UpdateTask extends Thread implements SensorEventListener {
		@Override
		public void run() {
			mSensorManager.registerListener(UpdateTask.this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (keepRecording) {
				// event timestamp is in nanoseconds, convert to milliseconds
				timestamp = event.timestamp / 1000000;
				// A strict comparison, so consecutive records are always more than interval apart
				// in event time.
				if (timestamp - lastTimeStamp > interval) {
					pressure = event.values[0] + correction;
					recordAltitude();
					if ((timestamp - lastRefreshTimeStamp)>refreshRate){
						sendBroadcast(refreshIntent);
						// Uses the same event-time base as lastTimeStamp, so the throttle follows
						// sensor time, not the wall clock.
						lastRefreshTimeStamp=timestamp;
					}
					lastTimeStamp = timestamp;
				}
			} else
				mSensorManager.unregisterListener(UpdateTask.this);
		}
	}
}
