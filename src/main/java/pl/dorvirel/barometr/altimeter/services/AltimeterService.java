/*
 * Takes one altitude sample each time the service is started. Each start holds a partial wake lock
 * and registers a pressure listener. The first reading posts a callback for one second later,
 * which stores the altitude from the latest corrected pressure, unregisters the listener,
 * broadcasts a chart refresh and releases the lock. QNH and the calibration correction are loaded
 * from default preferences at creation and kept current by the preference listener. The fields
 * pressure and scheduledTask are shared by the sensor callbacks and the delayed callback.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import pl.dorvirel.barometr.altimeter.AltimeterProvider;
import pl.dorvirel.barometr.altimeter.activities.AltimeterRecordActivity;
import pl.dorvirel.barometr.utils.Functions;

public class AltimeterService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "AltimeterService";

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Handler mHandler;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Offset added to every raw reading; it stays 0 while calibration is disabled.
     */
    private float correction = 0;
    private boolean useBarometerCalibration;
    private float pressure;
    private float qnh;
    private Intent refreshIntent;
    private SharedPreferences prefManager;
    private UpdateTask task;
    private int id = 500;
    private static final long DELAY = 1000;
    /**
     * Cleared by each run() so that every start schedules exactly one record, and set by the first
     * reading after it.
     */
    private boolean scheduledTask = false;

    public static final String ALARMMANAGER = "alarmmanager";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A partial wake lock keeps the CPU running while the screen is off, through the
        // one-second wait before the record.
        mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                TAG);
        // Bound to the thread that creates the service, so the delayed record runs on that
        // thread's looper.
        mHandler = new Handler();
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        prefManager = PreferenceManager.getDefaultSharedPreferences(this);
        qnh = prefManager.getFloat("qnh", 1013);
        useBarometerCalibration = prefManager.getBoolean("useBarometerCalibration", true);
        if (useBarometerCalibration) correction = prefManager.getFloat("correctionNew", 0);
        prefManager.registerOnSharedPreferenceChangeListener(this);
        refreshIntent = new Intent(AltimeterRecordActivity.REFRESHCHART);
        task = new UpdateTask();
        // start() runs run() on a new thread once, so the listener is already registered before
        // the first start command.
        task.start();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Alarm-triggered starts take a sample without calling startForeground again.
        if (intent != null && ALARMMANAGER.equals(intent.getAction())) {
            task.run();
        } else {
            startForeground(id, Functions.getNotification(0, 0, this));
            // run() called directly executes on the calling thread; it only acquires the lock and
            // registers the listener.
            task.run();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        prefManager.unregisterOnSharedPreferenceChangeListener(this);
        // Unregisters here too, in case the service is destroyed before the delayed record has
        // run.
        mSensorManager.unregisterListener(task);
        task = null;
        releaseWakeLock();
    }

    private void recordAltitude() {
        ContentValues values = new ContentValues();
        // Altitude comes from Functions.getAltitude; the date is epoch milliseconds.
        values.put("altitude", Functions.getAltitude(pressure, qnh));
        values.put("date", System.currentTimeMillis());
        getContentResolver().insert(AltimeterProvider.RECORD_URI, values);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each branch re-reads the value from prefManager and uses the same defaults as onCreate.
        if (key.equals("qnh")) qnh = prefManager.getFloat("qnh", 1013);
        else if (key.equals("correctionNew") & useBarometerCalibration) correction = prefManager.getFloat(
                "correctionNew", 0);
        else if (key.equals("useBarometerCalibration")) {
            useBarometerCalibration = prefManager.getBoolean("useBarometerCalibration", true);
            if (useBarometerCalibration) correction = prefManager.getFloat("correctionNew", 0);
            else correction = 0;
        }
    }

    private void acquireWakeLock() {
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    private class UpdateTask extends Thread implements SensorEventListener {
        @Override
        public void run() {
            acquireWakeLock();
            scheduledTask = false;
            mSensorManager.registerListener(UpdateTask.this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        private void stopRecording() {
            // Order: the row is inserted before the broadcast, so a chart that refreshes on it
            // sees the new row, and the wake lock is released last.
            recordAltitude();
            mSensorManager.unregisterListener(UpdateTask.this);
            sendBroadcast(refreshIntent);
            releaseWakeLock();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Overwritten on every reading until the callback fires. With readings at 0, 200 and
            // 900 ms, for example, the 900 ms value is the one recorded at about 1000 ms.
            pressure = event.values[0] + correction;
            // first reading schedules a single record after DELAY, using the latest pressure
            if (!scheduledTask) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                };
                mHandler.postDelayed(runnable, DELAY);
                scheduledTask = true;
            }
        }
    }

    private void releaseWakeLock() {
        // The isHeld check means a second release, from onDestroy after stopRecording, does
        // nothing.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
