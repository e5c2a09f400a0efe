/*
 * Robolectric tests of the main screen's barometer page and its menus. They cover the reading
 * shown in each unit, a bad preference value, a device with no pressure sensor, the saved-reading
 * marker, CSV export, history deletion, calibration, the settings and forum entries, and the
 * optional hygrometer page. setUp adds a pressure sensor, and each test starts MainActivity with a
 * single reading through the Device helper. Results are read from the shown text, preferences,
 * toasts, stored readings and files on external storage, and dialogs are answered by their
 * fragment tag.
 */
package pl.dorvirel.barometr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.dorvirel.barometr.barometer.activities.CalibrationActivity;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;

@RunWith(RobolectricTestRunner.class)
public class BarometerPageTest {
    private Sensor sensor;

    @Before
    public void setUp() {
        sensor = Device.addSensor(Sensor.TYPE_PRESSURE);
        Device.runTasksAtOnce();
    }

    private MainActivity start(float pressure) {
        return Device.startWithReading(sensor, pressure);
    }

    private static String shown(MainActivity activity) {
        return Device.shown(activity.getWindow().getDecorView(), R.id.textSwitcher1);
    }

    @Test
    public void readingShowsOnBarometerPage() {
        // The reading is shown with two decimals followed by the unit.
        assertEquals("1002.50 hPa", shown(start(1002.5f)));
    }

    @Test
    public void unitsConvertTheReading() {
        Device.prefs().edit().putString("units", "2").commit();
        // Unit "2" shows 1000 hPa as 750.00 mmHg, and unit "5" shows 1002.5 hPa as 0.989 atm.
        assertEquals("750.00 mmHg", shown(start(1000f)));
        Device.prefs().edit().putString("units", "5").commit();
        assertEquals("0.989 atm", shown(start(1002.5f)));
    }

    @Test
    public void minValueThatIsNoNumberToasts() {
        // A minimum that does not parse as a number produces a toast instead of a failure.
        Device.prefs().edit().putString("minValue", "abc").commit();
        start(1000f);
        assertEquals("Invalid minimum barometer value", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSensorAsksAndOkFinishes() {
        // With no pressure sensor, the activity asks in the dialog tagged unsupporteddevice, and
        // pressing OK closes the activity.
        Device.sensors().removeSensor(sensor);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Device.answer(controller.get(), "unsupporteddevice", AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void saveMarkerStoresTheReadingAndIsHiddenWhenOff() {
        MainActivity activity = start(1001.5f);
        // The marker stores the current reading as its position.
        shadowOf(activity).clickMenuItem(R.id.item_saved_pressure1);
        assertEquals(1001.5f, Device.prefs().getFloat("savedRotationNew", 0), 0.001f);

        Device.prefs().edit().putBoolean("secondArrowEnabled", false).commit();
        activity = start(1001.5f);
        // The options menu is built afresh, so the item's visibility reflects the preference
        // switched off above.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertFalse(menu.findItem(R.id.item_saved_pressure1).isVisible());
    }

    /**
     * The export item asks for a file name in the dialog tagged after BarometerFragment, and
     * reports the outcome in a toast.
     */
    private String export(MainActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_export_data1);
        Device.enterName(activity, "BarometerFragment", name);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void exportWritesCsvInTheUnit() throws Exception {
        Device.prefs().edit().putString("units", "2").commit();
        MainActivity activity = start(1000f);
        // With no stored readings nothing is written, whatever name is given.
        assertEquals("No data to export", export(activity, "x"));
        // Stores 1000 and 1010 hPa, which the export writes in the chosen mmHg unit as 750 and
        // 757.5.
        Device.storeReadings(60000, 1000, 1010);
        // With storage removed, the export stops before writing anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("External storage is not available", export(activity, "x"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("Saved to Barometer/history.csv", export(activity, "history"));
        List<String> lines = Files.readAllLines(
                new File(Environment.getExternalStorageDirectory(), "Barometer/history.csv").toPath());
        assertEquals(3, lines.size());
        // The header names the column in the chosen unit, followed by one line per reading.
        assertEquals("_id,date,Time in millis,pressure (mmHg )", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).endsWith(",750.000000"));
        assertTrue(lines.get(2), lines.get(2).endsWith(",757.500000"));

        // An empty name falls back to Barometer.csv.
        assertEquals("Saved to Barometer/Barometer.csv", export(activity, ""));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Barometer/Barometer.csv").exists());
    }

    @Test
    public void deleteHistoryOnlyAfterOk() {
        Device.storeReadings(60000, 1000, 1010);
        MainActivity activity = start(1000f);
        shadowOf(activity).clickMenuItem(R.id.menu_delete_history1);
        // The tag deletehistory also selects the message string dialog_deletehistory in
        // ConfirmationDialogFragment. Cancel keeps both readings.
        Device.answer(activity, "deletehistory", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, Device.count(PressureProvider.CONTENT_URI));
        shadowOf(activity).clickMenuItem(R.id.menu_delete_history1);
        Device.answer(activity, "deletehistory", AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Device.count(PressureProvider.CONTENT_URI));
    }

    @Test
    public void calibrationCorrectsTheBarometer() {
        MainActivity main = start(1000f);
        shadowOf(main).clickMenuItem(R.id.menu_calibration1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<CalibrationActivity> calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup();
        Device.read(sensor, 1000f, 0);
        // Up adds 1 and DownPoint takes away 0.1, giving a correction of +0.9.
        calibration.get().findViewById(R.id.buttonCalibrationUp).performClick();
        calibration.get().findViewById(R.id.buttonCalibrationDownPoint).performClick();
        TextView text = (TextView) calibration.get().findViewById(R.id.textViewCalibration);
        assertEquals("1000.9 hPa (+0.9)", text.getText().toString());
        // The correction is saved when the calibration screen closes, and a widget refresh is
        // requested at that point.
        calibration.pause().stop().destroy();
        assertEquals(0.9f, Device.prefs().getFloat("correctionNew", 0), 0.0001f);
        assertEquals("pl.dorvirel.barometr.refreshWidget", shadowOf(main).getNextStartedService().getAction());
        // The new correction shifts the 1000 hPa reading on the main screen to 1000.90.
        assertEquals("1000.90 hPa", shown(start(1000f)));

        // In unit "3", one press of Up adds 0.10 inHg, and the text shows the 1000 hPa reading
        // converted to inHg.
        Device.prefs().edit().putString("units", "3").putFloat("correctionNew", 0).commit();
        calibration = Robolectric.buildActivity(CalibrationActivity.class).setup();
        Device.read(sensor, 1000f, 0);
        calibration.get().findViewById(R.id.buttonCalibrationUp).performClick();
        assertEquals("29.60 inHg (+0.10)", ((TextView) calibration.get().findViewById(R.id.textViewCalibration)).getText().toString());
    }

    @Test
    public void mainMenuAndForumInvitation() {
        MainActivity activity = start(1000f);
        shadowOf(activity).clickMenuItem(R.id.menu_settings1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_androidnow);
        Intent forum = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertTrue(forum.getDataString().startsWith("http://forum.androidnow.pl/"));

        // With a Polish locale and an install two days old, starting shows the forum invitation
        // tagged androidnowspam. Accepting it opens the same address as the menu item, and the
        // next start shows no invitation.
        Locale.setDefault(new Locale("pl", "PL"));
        Device.prefs().edit().putLong("InstallTime", System.currentTimeMillis() - 2 * 86400000L).commit();
        activity = start(1000f);
        Device.answer(activity, "androidnowspam", AlertDialog.BUTTON_POSITIVE);
        assertEquals(forum.getData(), shadowOf(activity).getNextStartedActivity().getData());
        activity = start(1000f);
        Device.idle();
        // Idling lets any pending dialog appear before the test checks that there is none.
        assertNull(activity.getFragmentManager().findFragmentByTag("androidnowspam"));
    }

    @Test
    public void hygrometerPageOnlyWhenEnabled() {
        Sensor humidity = Device.addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        MainActivity activity = start(1000f);
        // A humidity sensor on its own adds no page; there are two pages until the hygrometer is
        // enabled.
        assertEquals(2, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager_altimeter)).getAdapter().getCount());

        Device.prefs().edit().putBoolean("higrometerEnabled", true).commit();
        activity = start(1000f);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.pager_altimeter);
        // Page 2 must be shown and idled so that its fragment exists before the reading arrives.
        pager.setCurrentItem(2);
        Device.idle();
        Device.read(humidity, 45.3f, 6000000000L);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager_altimeter + ":2");
        assertEquals("45%", Device.shown(page.getView(), R.id.textSwitcher1));
        shadowOf(activity).clickMenuItem(R.id.item_save_humidity);
        // The saved position is the whole-number value shown, 45, not the raw 45.3.
        assertEquals(45f, Device.prefs().getFloat("savedHigrometerRotation", 0), 0f);
    }
}
