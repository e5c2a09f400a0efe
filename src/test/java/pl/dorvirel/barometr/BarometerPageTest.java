package pl.dorvirel.barometr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.hardware.Sensor;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BarometerPageTest {

    @Test
    public void readingShowsOnBarometerPage() {
        Sensor sensor = Device.addSensor(Sensor.TYPE_PRESSURE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Device.read(sensor, 1002.5f, 0);
        TextSwitcher switcher = (TextSwitcher) activity.findViewById(R.id.textSwitcher1);
        assertEquals("1002.50 hPa", ((TextView) switcher.getCurrentView()).getText().toString());
    }

    @Test
    public void noSensorAsksAndOkFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.idle();
        DialogFragment dialog = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("unsupporteddevice");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(controller.get().isFinishing());
    }
}
