/*
 * Robolectric tests of the altimeter features. They cover the altitude shown on the main screen
 * for a given reading and sea-level pressure changes from the fine-tune menu and the volume keys.
 * They also cover recording through the alarm-driven service and the high-frequency service, and
 * the list of recorded sessions with open, rename, export and delete. setUp gives each test a
 * pressure sensor, the start-screen preference "1" and a sea-level pressure of 1013.25 hPa. The
 * helpers drive menus, dialogs and the recording screen, and read results back through the content
 * provider.
 */
package pl.dorvirel.barometr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import pl.dorvirel.barometr.altimeter.AltimeterProvider;
import pl.dorvirel.barometr.altimeter.activities.AltimeterRecordActivity;
import pl.dorvirel.barometr.altimeter.activities.AltimeterRecordFromListActivity;
import pl.dorvirel.barometr.altimeter.activities.AltimeterRecordsActivity;
import pl.dorvirel.barometr.altimeter.fragments.AltimeterWheelFragment;
import pl.dorvirel.barometr.altimeter.services.AltimeterService;
import pl.dorvirel.barometr.altimeter.services.AltimeterServiceHighFrequent;

@RunWith(RobolectricTestRunner.class)
public class AltimeterTest {
    /**
     * The application whose content resolver holds the sessions and whose shadow records services
     * being started and stopped.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Sensor sensor;

    @Before
    public void setUp() {
        sensor = Device.addSensor(Sensor.TYPE_PRESSURE);
        Device.runTasksAtOnce();
        // Every expected altitude in these tests rests on this sea-level pressure of 1013.25 hPa.
        Device.prefs().edit().putString("defaultScreenNew", "1").putFloat("qnh", 1013.25f).commit();
    }

    private MainActivity startOnAltimeter(float pressure) {
        return Device.startWithReading(sensor, pressure);
    }

    /**
     * Reads the text currently shown by the altimeter's text switcher on the main screen.
     */
    private static String altitude(MainActivity activity) {
        return Device.shown(activity.getWindow().getDecorView(), R.id.textSwitcherAltimeter);
    }

    /**
     * The tag is the one FragmentPagerAdapter gives to position 1 of pager_altimeter, so this
     * finds the altimeter page, which handles the fine-tune action items.
     */
    private static AltimeterWheelFragment page(MainActivity activity) {
        return (AltimeterWheelFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager_altimeter + ":1");
    }

    @Test
    public void altimeterShowsAltitudeInMetresOrFeetWithCalibration() {
        // With a correction of 10, the 890 hPa reading is taken as 900 hPa and shows 988m. 3241ft
        // is that same altitude in feet (988 × 3.28 ≈ 3241). With calibration switched off, the
        // raw 890 hPa gives 1080m.
        Device.prefs().edit().putFloat("correctionNew", 10f).commit();
        assertEquals("988m", altitude(startOnAltimeter(890f)));
        Device.prefs().edit().putString("altimeter_units", "2").commit();
        assertEquals("3241ft", altitude(startOnAltimeter(890f)));
        Device.prefs().edit().putBoolean("useBarometerCalibration", false).putString("altimeter_units", "1").commit();
        assertEquals("1080m", altitude(startOnAltimeter(890f)));
    }

    private void key(MainActivity activity, int code, boolean longPress) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        // A long press comes after a down event, so the same down event is passed to
        // onKeyLongPress before the up event ends the press.
        activity.onKeyDown(code, down);
        if (longPress) {
            activity.onKeyLongPress(code, down);
        }
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void fineTuneAndVolumeKeysAdjustQnh() throws InterruptedException {
        MainActivity activity = startOnAltimeter(900f);
        shadowOf(activity).clickMenuItem(R.id.item_altimeter_fine_tune);
        // Starting from 1013.25, plus one and then minus a tenth gives 1014.15.
        page(activity).onActionItemClicked(null, new RoboMenuItem(R.id.item_altimeter_cont_plus_one));
        page(activity).onActionItemClicked(null, new RoboMenuItem(R.id.item_altimeter_cont_minus_point_one));
        assertEquals(1014.15f, Device.prefs().getFloat("qnh", 0), 0.001f);

        // Two steps up and one step down add a net 1 hPa, so 1014.15 becomes 1015.15.
        key(activity, KeyEvent.KEYCODE_VOLUME_UP, false);
        key(activity, KeyEvent.KEYCODE_VOLUME_UP, false);
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN, false);
        assertEquals(1015.15f, Device.prefs().getFloat("qnh", 0), 0.001f);

        // A long press of volume down sets the sea-level pressure to the current 900 hPa reading,
        // so the next reading shows 0m.
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN, true);
        assertEquals(900f, Device.prefs().getFloat("qnh", 0), 0.001f);
        Thread.sleep(1100); // the page takes at most one reading a second
        Device.read(sensor, 900f, 0);
        assertEquals("0m", altitude(activity));

        // In pressure unit "2", one step of 0.1 in that unit is stored as 0.1 / 0.02953 ≈ 3.39
        // hPa, so 1000 becomes about 1003.39.
        Device.prefs().edit().putString("altimeter_pressure_units", "2").putFloat("qnh", 1000f).commit();
        activity = startOnAltimeter(900f);
        page(activity).onActionItemClicked(null, new RoboMenuItem(R.id.item_altimeter_cont_plus_one));
        assertEquals(1000f + 0.1f / 0.02953f, Device.prefs().getFloat("qnh", 0), 0.01f);
    }

    /**
     * Opens the recording screen the way a user would, from the main menu, and builds it from the
     * intent that the menu started.
     */
    private AltimeterRecordActivity openRecording() {
        MainActivity main = startOnAltimeter(900f);
        shadowOf(main).clickMenuItem(R.id.item_recording);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AltimeterRecordActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The record item ends a running recording and asks for a name, which is typed into the dialog
     * tagged after the recording fragment.
     */
    private void stop(AltimeterRecordActivity screen, String name) {
        shadowOf(screen).clickMenuItem(R.id.item_altimeter_record);
        Device.enterName(screen, "AltimeterRecordFragment", name);
    }

    /**
     * Returns the sessions ordered by _id, so position 0 is the first session stored.
     */
    private Cursor sessions() {
        return app.getContentResolver().query(AltimeterProvider.TABLENAMES_URI, null, null, null, "_id");
    }

    @Test
    public void recordingOnAlarmStoresSamplesAndStopsNamed() {
        AltimeterRecordActivity screen = openRecording();
        // Before recording starts, the screen shows its start hint.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewStartRecordingDialog).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.item_altimeter_record);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AltimeterService.class.getName(), started.getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Repeated samples come from an alarm; the default interval checked here is 600000 ms,
        // which is ten minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(600000, alarm.getIntervalMs());

        // The service is built from the intent that was started, and it goes to the foreground
        // with a notification.
        AltimeterService service = Robolectric.buildService(AltimeterService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Device.read(sensor, 900f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Handing the service the alarm's saved intent makes it take a second sample, just as when
        // the alarm fires.
        service.onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
        Device.read(sensor, 890f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 900 and 890 hPa give 988m and 1080m, and the elevation shown is their 92m difference.
        assertEquals(2, Device.count(Uri.withAppendedPath(AltimeterProvider.RECORD_URI, "latest")));
        assertEquals("988m", text(screen, R.id.textViewAltimeterRecordMin1));
        assertEquals("1080m", text(screen, R.id.textViewAltimeterRecordMax1));
        assertEquals("92m", text(screen, R.id.textViewAltimeterRecordElevation));

        // Stopping ends the service, cancels the alarm, and stores the session with its name and
        // the chronometer's time.
        stop(screen, "Hike");
        assertEquals(AltimeterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, alarms.getScheduledAlarms().size());
        Cursor cursor = sessions();
        cursor.moveToLast();
        assertEquals("Hike", cursor.getString(cursor.getColumnIndex("name")));
        assertEquals(text(screen, R.id.chronometer1), cursor.getString(cursor.getColumnIndex("uptime")));
        cursor.close();

        // A second "Hike" is stored as "Hike(1)". An empty name becomes a date and time, which is
        // checked only by pattern because it depends on the clock.
        shadowOf(screen).clickMenuItem(R.id.item_altimeter_record);
        stop(screen, "Hike");
        shadowOf(screen).clickMenuItem(R.id.item_altimeter_record);
        stop(screen, "");
        cursor = sessions();
        cursor.moveToPosition(1);
        assertEquals("Hike(1)", cursor.getString(cursor.getColumnIndex("name")));
        cursor.moveToPosition(2);
        assertTrue(cursor.getString(cursor.getColumnIndex("name")).matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d"));
        cursor.close();
    }

    @Test
    public void shortIntervalRecordsWithTheHighFrequencyService() {
        // An interval of 5000 ms selects the high-frequency service instead of the alarm-driven
        // one.
        Device.prefs().edit().putString("altimeter_interval", "5000").commit();
        AltimeterRecordActivity screen = openRecording();
        shadowOf(screen).clickMenuItem(R.id.item_altimeter_record);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AltimeterServiceHighFrequent.class.getName(), started.getComponent().getClassName());
        ServiceController<AltimeterServiceHighFrequent> service =
                Robolectric.buildService(AltimeterServiceHighFrequent.class, started).create().startCommand(0, 1);
        // Captured now so the test can check, after the service is destroyed, that it was
        // released.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Timestamps are in nanoseconds: readings at 10, 12 and 16 s, first 2 s and then 4 s
        // apart. With a 5000 ms interval, only 2 samples are stored.
        Device.read(sensor, 900f, 10_000_000_000L);
        Device.read(sensor, 895f, 12_000_000_000L);
        Device.read(sensor, 890f, 16_000_000_000L);
        assertEquals(2, Device.count(Uri.withAppendedPath(AltimeterProvider.RECORD_URI, "latest")));
        // the system restarts a sticky service with no intent
        service.get().onStartCommand(null, 0, 2);
        stop(screen, "Run");
        assertEquals(AltimeterServiceHighFrequent.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(wakeLock.isHeld());
    }

    /**
     * Writes a finished session straight through the provider. It stores a session row with a
     * fixed uptime of "01:00", then one sample per altitude, spaced one second apart from the
     * session date.
     */
    private static void storeSession(String name, long date, double... altitudes) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.ContentValues session = new android.content.ContentValues();
        session.put("name", name);
        session.put("date", date);
        session.put("uptime", "01:00");
        app.getContentResolver().insert(AltimeterProvider.TABLENAMES_URI, session);
        for (int i = 0; i < altitudes.length; i++) {
            android.content.ContentValues sample = new android.content.ContentValues();
            sample.put("altitude", altitudes[i]);
            sample.put("date", date + i * 1000);
            app.getContentResolver().insert(AltimeterProvider.RECORD_URI, sample);
        }
    }

    @Test
    public void recordsListOpensRenamesDeletesAndExports() throws Exception {
        long now = System.currentTimeMillis();
        // Older climbs 50 (100→150) and then 50 again (120→170), so its elevation is 100, even
        // though max minus min is only 70.
        storeSession("Older", now - 7200000, 100, 150, 120, 170);
        storeSession("Newer", now - 3600000, 300, 310);
        AltimeterRecordActivity record = openRecording();
        shadowOf(record).clickMenuItem(R.id.item_altimeter_records);
        AltimeterRecordsActivity list = Robolectric.buildActivity(AltimeterRecordsActivity.class,
                shadowOf(record).getNextStartedActivity()).setup().get();
        ListView listView = list.getListView();
        // The list loads asynchronously, so the test waits until both sessions are in the adapter.
        Device.await(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 2);
        View first = listView.getAdapter().getView(0, null, listView);
        // The list shows the newest session first, so Newer, stored an hour ago, is at the top.
        assertEquals("Newer", ((TextView) first.findViewById(R.id.textViewRecordsName)).getText().toString());

        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, listView.getAdapter().getItemId(1));
        AltimeterRecordFromListActivity older = Robolectric.buildActivity(AltimeterRecordFromListActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("100m", text(older, R.id.textViewAltimeterRecordMin1));
        assertEquals("170m", text(older, R.id.textViewAltimeterRecordMax1));
        assertEquals("100m", text(older, R.id.textViewAltimeterRecordElevation));
        assertEquals("01:00", text(older, R.id.chronometer1));

        listView.setItemChecked(1, true);
        // Checking an item starts the list's contextual action mode, which is read from the
        // ListView's private field so it can be passed to the activity.
        ActionMode mode = ReflectionHelpers.getField(listView, "mChoiceActionMode");
        list.onActionItemClicked(mode, new RoboMenuItem(R.id.item_records_editname));
        Device.idle();
        // The rename dialog opens with the session's current name filled in.
        DialogFragment rename = (DialogFragment) list.getFragmentManager().findFragmentByTag("rename");
        EditText name = (EditText) rename.getDialog().findViewById(R.id.editTextDialogFilename);
        assertEquals("Older", name.getText().toString());
        Device.enterName(list, "rename", "Tatra");
        // Renaming again and confirming the prefilled name leaves the name as "Tatra".
        listView.setItemChecked(1, true);
        list.onActionItemClicked(ReflectionHelpers.getField(listView, "mChoiceActionMode"), new RoboMenuItem(R.id.item_records_editname));
        Device.answer(list, "rename", AlertDialog.BUTTON_POSITIVE);
        // Older was inserted first, so it is the first session by _id.
        Cursor cursor = sessions();
        cursor.moveToFirst();
        assertEquals("Tatra", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listView.setItemChecked(1, true);
        mode = ReflectionHelpers.getField(listView, "mChoiceActionMode");
        list.onActionItemClicked(mode, new RoboMenuItem(R.id.item_records_export));
        Device.idle();
        // The file holds one header line and the four samples of the renamed session, and the
        // first sample is 100 m.
        List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "Barometer/Tatra.csv").toPath());
        assertEquals(5, lines.size());
        assertEquals("_id,date,Time in millis,altitude (m )", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).endsWith(",100.000000"));

        // Position 0 is Newer, the second session stored, so its samples table table_2 must be
        // dropped along with it.
        listView.setItemChecked(0, true);
        mode = ReflectionHelpers.getField(listView, "mChoiceActionMode");
        list.onActionItemClicked(mode, new RoboMenuItem(R.id.item_records_discard));
        Device.answer(list, "deleterecord", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Device.count(AltimeterProvider.TABLENAMES_URI));
        assertSamplesDropped(2);

        // Deleting through the provider with no selection removes the remaining session and its
        // table table_1.
        app.getContentResolver().delete(AltimeterProvider.TABLENAMES_URI, null, null);
        assertEquals(0, Device.count(AltimeterProvider.TABLENAMES_URI));
        assertSamplesDropped(1);
    }

    /**
     * Each session's samples live in their own table, table_<id>. Querying a dropped table raises
     * SQLiteException with "no such table", so reaching the next line means the table still
     * exists.
     */
    private static void assertSamplesDropped(long session) {
        try {
            Device.count(Uri.withAppendedPath(AltimeterProvider.RECORD_URI, "table_" + session));
            throw new AssertionError("samples of the deleted session still stored");
        } catch (android.database.sqlite.SQLiteException expected) {
            assertTrue(expected.getMessage().contains("no such table"));
        }
    }
}
