/*
 * Exposes the device pressure sensor as an RxJava Observable of readings, which the Android sensor
 * API reports in hPa. The stream is shared: publish().refCount() registers the sensor listener
 * when the first subscriber arrives and unregisters it when the last one leaves. The
 * BehaviorSubject replays the latest reading to each new subscriber. Without a pressure sensor,
 * the observable signals UnsupportedOperationException instead of emitting values.
 */
package pl.dorvirel.barometr;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rx.Observable;
import rx.functions.Action0;
import rx.subjects.BehaviorSubject;

public class PressureSensor {

    private Observable<Float> mObservable;

    public PressureSensor(Context context) {
        // The subject outlives subscriptions, so the last reading is kept after everyone
        // unsubscribes and is replayed on the next subscribe, even though it may be old by then.
        final BehaviorSubject<Float> behaviorSubject = BehaviorSubject.create();
        final SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressureSensor == null) {
            // The error is terminal and the subject keeps it, so every later subscriber receives
            // it immediately.
            behaviorSubject.onError(new UnsupportedOperationException("no sensor"));
            mObservable = behaviorSubject.asObservable();
        } else {
            final SensorEventListener sensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    behaviorSubject.onNext(event.values[0]);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            // Listener is registered only while someone is subscribed
            mObservable = behaviorSubject.asObservable()
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // Because doOnSubscribe sits before publish, this runs once per
                            // connection, when refCount goes from zero to one subscriber.
                            sensorManager.registerListener(sensorEventListener,
                                    pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    })
                    .doOnUnsubscribe(new Action0() {
                        @Override
                        public void call() {
                            // Runs when the last subscriber leaves and refCount disconnects, so
                            // the sensor stops delivering events while nobody listens.
                            sensorManager
                                    .unregisterListener(sensorEventListener, pressureSensor);
                        }
                    })
                    .publish()
                    .refCount();
        }
    }

    /**
     * Returns the same shared instance on every call; the constructor assigns it in both branches.
     */
    public Observable<Float> getPressureSensor() {
        return mObservable;
    }
}
