/*
 * Robolectric tests of SettingsActivity's preference screen and of ColorPickerActivity. setUp
 * starts the settings screen with a pressure sensor and mounted external storage, and keeps its
 * controller so a test can recreate the activity. Tests find preferences by key in the fragment at
 * android.R.id.content, drive them by calling their click handlers or dialogs directly, answer
 * confirmation dialogs through Device.answer, then check shared preferences, toasts, broadcasts or
 * the backup file.
 */
package pl.dorvirel.barometr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.dorvirel.barometr.altimeter.QNHDownloaderReceiver;
import pl.dorvirel.barometr.utils.ColorPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Keys the settings screen must show; the first test asserts each one resolves to a
     * Preference.
     */
    private static final String[] KEYS = {"units", "minValue", "wheelRange", "wheelRangeCustom", "secondArrowEnabled",
        "barometerShowBorders", "chartFilterEnabled", "defaultScreenNew", "higrometerEnabled", "refreshServiceOnOff",
        "refreshServiceFrequency", "deleteOldData", "pressure_service_wake_locks_enabled", "widget_pressure_accuracy",
        "widgetClickAction", "altimeter_units", "altimeter_pressure_units", "altimeter_icao_code",
        "altimeter_big_hand_turn", "altimeter_medium_hand_turn", "altimeter_small_hand_turn", "useBarometerCalibration",
        "altimeterShowBorders", "altimeter_interval", "QNHDownloaderServiceOnOff", "QNHDownloaderServiceFrequency",
        "backup", "restore", "donate", "widgetTextColor", "widgetBackgroundColor", "barometerBaseColor",
        "barometerTextColor", "barometerNeedleColor", "barometerMarkerColor", "barometerBordersColor",
        "altimeterBaseColor", "altimeterTextColor", "altimeterBigNeedleColor", "altimeterMediumNeedleColor",
        "altimeterSmallNeedleColor", "altimeterBordersColor"};

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        Device.addSensor(Sensor.TYPE_PRESSURE);
        // Backup and restore write under external storage, which must be reported as mounted for
        // them to run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The controller is kept so the backup test can recreate the activity partway through.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
    }

    private Preference preference(String key) {
        // The preference fragment sits in the activity's content view, so it is found by that id.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    private void click(String key) {
        // Calls the preference's own click listener, as a tap would, then idles so dialogs and
        // toasts appear.
        preference(key).getOnPreferenceClickListener().onPreferenceClick(preference(key));
        Device.idle();
    }

    @Test
    public void everyPreferenceShowsAndSettingsReachTheirReceivers() {
        for (String key : KEYS) {
            assertNotNull(key, preference(key));
        }
        // The custom range field becomes enabled once wheelRange is 0, following the change while
        // the screen is open.
        assertFalse(preference("wheelRangeCustom").isEnabled());
        Device.prefs().edit().putString("wheelRange", "0").commit();
        assertTrue(preference("wheelRangeCustom").isEnabled());

        // Switching either service on sends its receiver's register-alarm action; both actions are
        // looked for among all broadcasts sent.
        Device.prefs().edit().putBoolean("QNHDownloaderServiceOnOff", true).commit();
        Device.prefs().edit().putBoolean("refreshServiceOnOff", true).commit();
        ArrayList<String> actions = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().forEach(i -> actions.add(i.getAction()));
        assertTrue(actions.contains(QNHDownloaderReceiver.ACTION_REGISTER_ALARM));
        assertTrue(actions.contains(BootReceiver.ACTION_REGISTER_ALARM));
    }

    private void setInterval(String value, int radio) {
        // The dialog preference's onClick is not public, so reflection opens the dialog and then
        // fetches it.
        ReflectionHelpers.callInstanceMethod(preference("altimeter_interval"), "onClick");
        Dialog dialog = ReflectionHelpers.callInstanceMethod(preference("altimeter_interval"), "getDialog");
        ((EditText) dialog.findViewById(R.id.editTextPreferencesInterval)).setText(value);
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    @Test
    public void intervalIsStoredInMillisecondsFromMinutesOrSeconds() {
        // radio0 reads the value as minutes: 2 × 60000 = 120000.
        setInterval("2", R.id.radio0);
        assertEquals("120000", Device.prefs().getString("altimeter_interval", ""));
        // radio1 reads it as seconds: 45 × 1000 = 45000.
        setInterval("45", R.id.radio1);
        assertEquals("45000", Device.prefs().getString("altimeter_interval", ""));
        // Text that is not a number leaves the stored 45000 unchanged.
        setInterval("x", R.id.radio0);
        assertEquals("45000", Device.prefs().getString("altimeter_interval", ""));
    }

    @Test
    public void backupAndRestoreRoundTripThePreferences() throws Exception {
        // Before any backup exists, restore has no file to read.
        click("restore");
        assertEquals("Backup file not found", ShadowToast.getTextOfLatestToast());

        Device.prefs().edit().putString("units", "3").putFloat("qnh", 1020f).commit();
        // First backup holds units 3 and qnh 1020.
        click("backup");
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        Device.prefs().edit().putString("units", "2").commit();
        // A second backup finds the file and asks before overwriting it.
        click("backup");
        // The confirmation is a dialog fragment, so it survives recreation and is answered on the
        // new activity.
        settings = controller.recreate().get();
        Device.answer(settings, "overwriteebackupfile", AlertDialog.BUTTON_POSITIVE);
        // The file now holds units 2 and qnh 1020; these different values make the restore
        // visible.
        Device.prefs().edit().putString("units", "5").putFloat("qnh", 990f).commit();

        click("restore");
        Device.answer(settings, "confirmsettingsrestore", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Settings restored", ShadowToast.getTextOfLatestToast());
        // Both values come back from the second backup.
        assertEquals("2", Device.prefs().getString("units", ""));
        assertEquals(1020f, Device.prefs().getFloat("qnh", 0), 0);

        // The backup file lives at Barometer/Barometer+Backup under external storage.
        File backup = new File(Environment.getExternalStorageDirectory(), "Barometer/Barometer+Backup");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(backup))) {
            // A serialized empty list is a readable stream that is still not a valid backup.
            out.writeObject(new ArrayList<String>());
        }
        click("restore");
        Device.answer(settings, "confirmsettingsrestore", AlertDialog.BUTTON_POSITIVE);
        // The failed restore shows Error and leaves the stored preferences as they were.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals("2", Device.prefs().getString("units", ""));
    }

    @Test
    public void colourPickerStoresTheColourAndTheBarometerRepaints() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The picker is opened through the preference's own intent; MainActivity is started first
        // so its barometer is live when the colour changes.
        Intent intent = preference("barometerTextColor").getIntent();
        ActivityController<ColorPickerActivity> picker = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup();
        EditText hex = (EditText) picker.get().findViewById(R.id.editTextHex);
        // Input that isn't a hex colour is refused with a toast.
        hex.setText("#zz");
        picker.get().findViewById(R.id.buttonHex).performClick();
        assertEquals("Invalid hex colour", ShadowToast.getTextOfLatestToast());
        hex.setText("#FF00FF00");
        picker.get().findViewById(R.id.buttonHex).performClick();
        // Cancel discards a colour that was applied but not saved.
        picker.get().findViewById(R.id.buttonCancel).performClick();
        assertFalse(Device.prefs().contains("barometerTextColor"));

        picker = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup();
        ((EditText) picker.get().findViewById(R.id.editTextHex)).setText("#0A00FF00");
        picker.get().findViewById(R.id.buttonHex).performClick();
        picker.get().findViewById(R.id.buttonSave).performClick();
        assertTrue(picker.get().isFinishing());
        // Saving stores the colour in lower case, alpha byte included.
        assertEquals("#0a00ff00", Device.prefs().getString("barometerTextColor", ""));
        TextSwitcher text = (TextSwitcher) main.findViewById(R.id.textSwitcher1);
        // The running barometer repaints its text in the new colour, alpha included.
        assertEquals(0x0A00FF00, ((TextView) text.getCurrentView()).getCurrentTextColor());
        picker = Robolectric.buildActivity(ColorPickerActivity.class, intent).setup();
        // A new picker starts from the stored colour, shown in upper case.
        assertEquals("#0A00FF00", ((EditText) picker.get().findViewById(R.id.editTextHex)).getText().toString());
    }
}
