package pl.dorvirel.barometr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.dorvirel.barometr.barometer.providers.PressureProvider;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The device's part in the tests: its sensors and the main looper.
 */
public final class Device {
    private Device() {
    }

    public static ShadowSensorManager sensors() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    public static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors().addSensor(sensor);
        return sensor;
    }

    /** Sends one reading to every listener of the sensor and lets the main thread handle it. */
    public static void read(Sensor sensor, float value, long timestampNanos) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {value}).setTimestamp(timestampNanos).build());
        idle();
    }

    /** Starts the app at its launcher activity and gives the pressure sensor one reading. */
    public static MainActivity startWithReading(Sensor sensor, float pressure) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        read(sensor, pressure, 0);
        return activity;
    }

    /** The text that a dial's TextSwitcher shows. */
    public static String shown(View root, int switcherId) {
        TextSwitcher switcher = (TextSwitcher) root.findViewById(switcherId);
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs AsyncTasks' background work at once, so a test sees their results after idle(). */
    public static void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE or _NEGATIVE) of the dialog shown with this tag. */
    public static void answer(Activity activity, String tag, int button) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    /** Lets the main thread run until the condition holds (loaders query on threads of their own). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 5 s");
        }
    }

    /** Types a name into the file-name dialog shown with this tag and presses OK. */
    public static void enterName(Activity activity, String tag, String name) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((EditText) dialog.getDialog().findViewById(R.id.editTextDialogFilename)).setText(name);
        answer(activity, tag, AlertDialog.BUTTON_POSITIVE);
    }

    public static ContentValues reading(double pressure, long date) {
        ContentValues values = new ContentValues();
        values.put("pressure", pressure);
        values.put("date", date);
        return values;
    }

    /** Stores readings of the given pressures, the last one newest, one every step ms up to now. */
    public static void storeReadings(long step, double... pressures) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < pressures.length; i++) {
            RuntimeEnvironment.getApplication().getContentResolver().insert(PressureProvider.CONTENT_URI,
                    reading(pressures[i], now - (pressures.length - 1 - i) * step));
        }
    }

    public static int count(Uri uri) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
