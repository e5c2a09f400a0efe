/*
 * Robolectric tests of the app's pressure tracking, each driven by values written into the
 * preferences that Device.prefs() returns. A pressure sensor added before every test feeds
 * PressureService, and the tests then check what follows: the corrected readings stored in
 * PressureProvider, the alarms set by the settings screen and by boot, old-data clean-up, the
 * home-screen widget, the rule getTrend applies to past rows, and the DashClock extension.
 * runPressureService starts the service the way an alarm or widget would, delivers one sensor
 * reading and then lets looper time pass. The tests assert only after that idling, or after
 * Device.idle or Device.await.
 */
package pl.dorvirel.barometr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import pl.dorvirel.barometr.barometer.activities.ChartActivity;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;
import pl.dorvirel.barometr.barometer.services.PressureService;
import pl.dorvirel.barometr.barometer.widgets.PressureAppWidgetProvider;
import pl.dorvirel.barometr.dashClock.DashClock;
import pl.dorvirel.barometr.dashClock.DashClockSettings;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Sensor sensor;

    @Before
    public void setUp() {
        // setUp runs before each test, so every test gets its own pressure sensor for
        // runPressureService to feed.
        sensor = Device.addSensor(Sensor.TYPE_PRESSURE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs a service intent of the app, as Android does, with the sensor reading given. */
    private void runPressureService(Intent intent, float reading) {
        // The service is created and started before the reading is sent. The two-second idle then
        // runs the main-looper tasks posted in that time, so the work the reading sets off is done
        // before the caller asserts.
        Robolectric.buildService(PressureService.class, intent).create().startCommand(0, 1);
        Device.read(sensor, reading, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void settingsSetAndCancelAlarmsThatStoreCorrectedReadings() {
        Robolectric.setupActivity(SettingsActivity.class);
        // The frequency is committed before tracking is switched on, so the alarms set by that
        // switch already see the 1800000 ms (30-minute) interval.
        Device.prefs().edit().putString("refreshServiceFrequency", "1800000").commit();
        Device.prefs().edit().putBoolean("refreshServiceOnOff", true).putFloat("correctionNew", 1.5f).commit();
        Device.idle();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Two alarms are expected, and the pressure alarm is picked by its 30-minute interval
        // rather than by its place in the list.
        ShadowAlarmManager.ScheduledAlarm pressure = scheduled.get(0).getIntervalMs() == 1800000 ? scheduled.get(0) : scheduled.get(1);
        assertEquals(1800000, pressure.getIntervalMs());

        // The intent saved in the alarm's PendingIntent is replayed, as if the alarm fired. A
        // reading of 1000 plus correctionNew 1.5 gives the stored 1001.5 checked below.
        runPressureService(shadowOf(pressure.operation).getSavedIntent(), 1000f);
        Cursor cursor = app.getContentResolver().query(PressureProvider.CONTENT_URI, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1001.5, cursor.getDouble(cursor.getColumnIndex("pressure")), 0.001);
        // The stored date must fall within the last minute, so the row is stamped when it is
        // saved, not with the sensor event's time.
        assertTrue(System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("date")) < 60000);
        cursor.close();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PressureService.ACTION_REFRESHFILTER.equals(i.getAction())));

        // Switching tracking off must cancel both alarms, not only the pressure one.
        Device.prefs().edit().putBoolean("refreshServiceOnOff", false).commit();
        Device.idle();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void bootSetsAlarmsOnlyWhenTrackingIsOn() {
        // Before refreshServiceOnOff is set, a boot broadcast must set no alarm. After it is true,
        // the same broadcast sets both.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        assertEquals(0, alarms().getScheduledAlarms().size());
        Device.prefs().edit().putBoolean("refreshServiceOnOff", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void cleanUpDeletesOnlyOldReadings() {
        // deleteOldData is 86400000 ms (24 hours). With four readings ten hours apart, only one is
        // expected to fall past that limit, so three rows remain.
        Device.prefs().edit().putString("deleteOldData", "86400000").commit();
        Device.storeReadings(DateUtils.HOUR_IN_MILLIS * 10, 990, 1000, 1010, 1020);
        // handleIntent runs the IntentService's work directly on the test thread, so the count can
        // be checked straight after.
        Robolectric.buildIntentService(CleanUpService.class, new Intent()).create().handleIntent();
        assertEquals(3, Device.count(PressureProvider.CONTENT_URI));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsReadingUnitTrendAndColours() {
        // "#FF0000" is expected back as Color.RED, "#0" as a fully transparent background (image
        // alpha 0), and click action "2" as opening ChartActivity.
        Device.prefs().edit().putBoolean("refreshServiceOnOff", true).putString("widgetTextColor", "#FF0000")
                .putString("widgetBackgroundColor", "#0").putString("widgetClickAction", "2").commit();
        // Six hourly readings rise from 1000 to 1005, so the live 1006.25 reading should show an
        // upward arrow.
        Device.storeReadings(DateUtils.HOUR_IN_MILLIS, 1000, 1001, 1002, 1003, 1004, 1005);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int small = widgets.createWidget(PressureAppWidgetProvider.class, R.layout.pressure_widget_layout);
        int wide = widgets.createWidget(PressureAppWidgetProvider.class, R.layout.pressure_widget_layout);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        // Only the second widget is given a minimum width of 250. It is expected to show "1006.25"
        // and the hPa unit, while the other shows just "1006".
        manager.updateAppWidgetOptions(wide, options);
        // With tracking on, creating the widgets queues a service start; that queued intent is
        // what gets run here.
        runPressureService(shadowOf(app).getNextStartedService(), 1006.25f);

        assertEquals("1006", text(widgets.getViewFor(small), R.id.widgetText));
        View view = widgets.getViewFor(wide);
        assertEquals("1006.25", text(view, R.id.widgetText));
        assertEquals("hPa", text(view, R.id.widgetHpa));
        assertEquals("↑", text(view, R.id.widgetArrowVertical));
        assertEquals(Color.RED, ((TextView) view.findViewById(R.id.widgetText)).getCurrentTextColor());
        assertEquals(0, ((ImageView) view.findViewById(R.id.widgetBackground)).getImageAlpha());
        view.findViewById(R.id.widgetLayout).performClick();
        // getNextStartedActivity takes each started activity off Robolectric's queue, so the next
        // call below sees the activity started after ChartActivity.
        assertEquals(ChartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Back from the charts leads to their parent, the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rows newest first; values at the indices getTrend must compare rise hour by hour, the rest are spikes. */
    private int trend(long frequency, int rows, int step, double rise) {
        // The frequency decides how many rows getTrend reads per hour, and so which indices hold
        // the compared values.
        Device.prefs().edit().putString("refreshServiceFrequency", String.valueOf(frequency)).commit();
        MatrixCursor cursor = new MatrixCursor(new String[] {"pressure"});
        for (int i = 0; i < rows; i++) {
            // Example with step 4 and rise 0.3: rows 0, 4, 8, … hold 1000, 999.7, 999.4, …, and
            // every other row holds 1050. Read newest first, the pressure has risen 0.3 each hour.
            cursor.addRow(new Object[] {i % step == 0 ? 1000 - rise * i / step : 1050});
        }
        return PressureService.getTrend(app, cursor);
    }

    @Test
    public void trendReadsTheRowsOfEachFrequency() {
        long min = DateUtils.MINUTE_IN_MILLIS;
        long hour = DateUtils.HOUR_IN_MILLIS;
        // At 15-minute readings, 24 rows cover six hours and give an uptrend. With 23 rows, two
        // lines below, the same rise gives a horizontal trend.
        assertEquals(PressureService.UPTREND, trend(15 * min, 24, 4, 0.3));
        assertEquals(PressureService.DOWNTREND, trend(15 * min, 24, 4, -0.3));
        assertEquals(PressureService.HORIZONTALTREND, trend(15 * min, 23, 4, 0.3));
        assertEquals(PressureService.UPTREND, trend(30 * min, 12, 2, 0.3));
        assertEquals(PressureService.UPTREND, trend(hour, 6, 1, 0.3));
        // A rise of 0.1 per hour is expected to count as horizontal, while 0.3 per hour counts as
        // a trend.
        assertEquals(PressureService.HORIZONTALTREND, trend(hour, 6, 1, 0.1));
        // With one row every two hours, 0.6 per row is the same 0.3 per hour. At four hours, 1.5
        // per row needs 2 rows, and 1 row is not enough.
        assertEquals(PressureService.UPTREND, trend(2 * hour, 3, 1, 0.6));
        assertEquals(PressureService.DOWNTREND, trend(2 * hour, 3, 1, -0.6));
        assertEquals(PressureService.UPTREND, trend(4 * hour, 2, 1, 1.5));
        assertEquals(PressureService.HORIZONTALTREND, trend(4 * hour, 1, 1, 1.5));
    }

    /**
     * The DashClock host's part: it keeps what the extension publishes and, as DashClock does,
     * asks it to update when a content URI it watches changes.
     */
    private class Host extends IExtensionHost.Stub {
        /**
         * The test sets this before onInitialize, so the content observers can call back into the
         * extension.
         */
        IExtension extension;
        ExtensionData published;

        @Override public void publishUpdate(ExtensionData data) {
            published = data;
        }

        @Override public void addWatchContentUris(String[] uris) {
            for (String uri : uris) {
                app.getContentResolver().registerContentObserver(android.net.Uri.parse(uri), true,
                        new android.database.ContentObserver(null) {
                            @Override public void onChange(boolean selfChange) {
                                try {
                                    // Re-running the extension's update on each change is what
                                    // lets a new insert show up in published.
                                    extension.onUpdate(DashClockExtension.UPDATE_REASON_CONTENT_CHANGED);
                                } catch (android.os.RemoteException e) {
                                    // onChange cannot throw a checked exception, so a
                                    // RemoteException is rethrown as an AssertionError, which
                                    // fails the test.
                                    throw new AssertionError(e);
                                }
                            }
                        });
            }
        }

        /**
         * Left empty: the tests use neither screen-on updates nor the removal of watched URIs.
         */
        @Override public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
        }

        @Override public void removeAllWatchContentUris() {
        }
    }

    @Test
    public void dashClockPublishesLatestPressureAndRepublishesOnChange() throws Exception {
        Device.prefs().edit().putBoolean("refreshServiceOnOff", true).putString("dashClockClickAction", "2").commit();
        Device.storeReadings(DateUtils.HOUR_IN_MILLIS, 1000, 1001, 1002, 1003, 1004, 1005);
        Intent bind = new Intent("com.google.android.apps.dashclock.Extension");
        DashClock service = Robolectric.buildService(DashClock.class, bind).create().get();
        // asInterface turns the binder returned by the service's onBind into the IExtension
        // interface the host calls.
        IExtension extension = IExtension.Stub.asInterface(service.onBind(bind));
        Host host = new Host();
        host.extension = extension;
        extension.onInitialize(host, false);
        extension.onUpdate(1);
        // The test waits for the first publish instead of asserting at once after onUpdate.
        Device.await(() -> host.published != null);
        // The latest stored reading, 1005, is shown with two decimals and the upward arrow of the
        // rising series.
        assertEquals("1005.00↑", host.published.status());
        assertEquals("1005.00 hPa↑", host.published.expandedTitle());
        assertEquals(ChartActivity.class.getName(), host.published.clickIntent().getComponent().getClassName());

        // Inserting a row notifies the watched URI, and the host's observer then calls onUpdate,
        // so the status should come to start with 990.00.
        app.getContentResolver().insert(PressureProvider.CONTENT_URI, Device.reading(990, System.currentTimeMillis()));
        Device.await(() -> host.published.status().startsWith("990.00"));

        DashClockSettings settings = Robolectric.setupActivity(DashClockSettings.class);
        // Both preferences must be present on the DashClock settings screen, found under their
        // keys.
        assertEquals("dashClockClickAction", settings.findPreference("dashClockClickAction").getKey());
        assertEquals("widget_pressure_accuracy_dc", settings.findPreference("widget_pressure_accuracy_dc").getKey());
    }
}
