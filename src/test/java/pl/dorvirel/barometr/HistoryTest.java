/*
 * Robolectric tests of the barometer's history screens: the 12 h chart tab, the list of stored
 * readings and the debug screen that inserts a reading by hand. Each test stores readings through
 * PressureProvider's content URI with Device helpers, opens a screen from MainActivity's menu as a
 * user would, and then reads plotted series, list rows, the provider's rows, toasts or broadcasts.
 * Background work runs on AsyncTasks, which setUp makes synchronous, and the list test waits for
 * its rows because they fill from another thread.
 */
package pl.dorvirel.barometr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.dorvirel.barometr.barometer.activities.ChartActivity;
import pl.dorvirel.barometr.barometer.activities.PressureInsertionActivityDebug;
import pl.dorvirel.barometr.barometer.activities.PressureListActivity;
import pl.dorvirel.barometr.barometer.fragments.ChartFragment;
import pl.dorvirel.barometr.barometer.fragments.PressureListFragment;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;
import pl.dorvirel.barometr.barometer.services.PressureService;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() {
        // A pressure sensor is registered with the shadow SensorManager before any activity in
        // these tests is set up.
        Device.addSensor(Sensor.TYPE_PRESSURE);
        // AsyncTask work now runs inline, so its results are in place after Device.idle(); the
        // list test swaps this executor when it must hold tasks back.
        Device.runTasksAtOnce();
    }

    /** Opens a screen from the barometer page's menu, as the user does. */
    private <T extends android.app.Activity> ActivityController<T> openFromBarometer(int item, Class<T> screen) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(item);
        // Robolectric records the started intent instead of launching the screen, so the test
        // checks the target class and then builds the screen from that same intent, extras
        // included.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static XYSeries firstTabSeries(ChartActivity charts) {
        // The support manager's fragment list can hold null entries, hence the check, and tabs are
        // told apart by their ARG_SECTION_NUMBER argument rather than by position.
        for (Fragment tab : charts.getSupportFragmentManager().getFragments()) {
            if (tab != null && tab.isAdded() && "12 h".equals(tab.getArguments().getString(ChartFragment.ARG_SECTION_NUMBER))) {
                XYPlot plot = (XYPlot) tab.getView().findViewById(R.id.mySimpleXYPlot);
                // Null means the tab's plot has no series at all; otherwise the first series is
                // returned.
                return plot.getSeriesSet().isEmpty() ? null : plot.getSeriesSet().iterator().next();
            }
        }
        throw new AssertionError("no 12 h tab");
    }

    @Test
    public void chartTabPlotsItsPeriodInTheUnitAndReloads() {
        // Unit setting 2 scales hectopascals by the 0.75 the assertions use, and the chart filter
        // is off so raw values are plotted.
        Device.prefs().edit().putString("units", "2").putBoolean("chartFilterEnabled", false).commit();
        // Two weeks of hourly readings, cycling through 1000 to 1009.
        double[] pressures = new double[14 * 24];
        for (int i = 0; i < pressures.length; i++) {
            pressures[i] = 1000 + i % 10;
        }
        // With a one-hour step the last reading is stamped now and reading i lies 335 - i hours
        // back.
        Device.storeReadings(DateUtils.HOUR_IN_MILLIS, pressures);
        ChartActivity charts = openFromBarometer(R.id.menu_charts1, ChartActivity.class).get();
        XYSeries series = firstTabSeries(charts);
        // The 12 h window takes readings from 0 to 12 hours old, 13 in all.
        assertEquals(13, series.size());
        // Index 0 is the newest reading: i = 335, 335 % 10 = 5, so 1005 hPa, plotted as 1005 ×
        // 0.75.
        assertEquals(1005 * 0.75, series.getY(0).doubleValue(), 0.001);

        RuntimeEnvironment.getApplication().getContentResolver().insert(PressureProvider.CONTENT_URI,
                Device.reading(1000, System.currentTimeMillis()));
        // The refresh broadcast makes the open chart reload, so the reading just inserted appears
        // as a 14th point.
        charts.sendBroadcast(new Intent(PressureService.ACTION_REFRESHFILTER));
        Device.idle();
        assertEquals(14, firstTabSeries(charts).size());

        // This second chart screen is paused before the next insert, so its 15th point can only
        // come from reloading on resume.
        ActivityController<ChartActivity> controller = Robolectric.buildActivity(ChartActivity.class).setup().pause();
        RuntimeEnvironment.getApplication().getContentResolver().insert(PressureProvider.CONTENT_URI,
                Device.reading(1000, System.currentTimeMillis()));
        controller.resume();
        Device.idle();
        assertEquals(15, firstTabSeries(controller.get()).size());
    }

    @Test
    public void chartFilterReplacesASpike() {
        // Unit 3 is plotted as hPa × 0.0295; unlike the test above, chartFilterEnabled is not
        // turned off here.
        Device.prefs().edit().putString("units", "3").commit();
        // Newest first, the series is 1004, 1003, 1090, 1001, 1000.
        Device.storeReadings(DateUtils.HOUR_IN_MILLIS, 1000, 1001, 1090, 1003, 1004);
        XYSeries series = firstTabSeries(openFromBarometer(R.id.menu_charts1, ChartActivity.class).get());
        // The spike 1090 at index 2 is expected as 1002, the mean of its neighbours 1003 and 1001,
        // while index 3 keeps its raw 1001.
        assertEquals(1002 * 0.0295, series.getY(2).doubleValue(), 0.001);
        assertEquals(1001 * 0.0295, series.getY(3).doubleValue(), 0.001);
    }

    @Test
    public void chartWithTooFewReadingsAsksForTracking() {
        // A single reading is too few to plot: the tab gets no series and a toast asks for
        // pressure tracking.
        Device.storeReadings(60000, 1000);
        ChartActivity charts = openFromBarometer(R.id.menu_charts1, ChartActivity.class).get();
        assertEquals(null, firstTabSeries(charts));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_enable_pressure_tracking),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pressureListNewestFirstAndDeletesTheChosen() throws Exception {
        Device.prefs().edit().putString("units", "3").commit();
        // Four readings one minute apart, the newest being 1030.
        Device.storeReadings(60000, 1000, 1010, 1020, 1030);
        ActivityController<PressureListActivity> controller = openFromBarometer(R.id.menu_pressure_list, PressureListActivity.class);
        PressureListActivity screen = controller.get();
        PressureListFragment fragment = (PressureListFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(PressureListFragment.TAG);
        ListView list = fragment.getListView();
        // The adapter fills from a loader on another thread, so the test waits until all four rows
        // are there.
        Device.await(() -> list.getAdapter().getCount() == 4);
        TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_fragment_pressure_list_pressure);
        // The newest row comes first: 1030 × 0.0295 = 30.385, shown rounded to two places in inHg.
        assertEquals("30.39 inHg", first.getText().toString());

        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        // The ListView keeps its multi-choice ActionMode in a private field, read by reflection to
        // hand to the fragment's handler.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Rows 0 and 2 hold 1030 and 1010; deleting them leaves 1000 and 1020, checked below in
        // date order.
        fragment.onActionItemClicked(mode, new RoboMenuItem(R.id.fragment_pressure_list_action_menu_delete));
        Device.await(() -> list.getAdapter().getCount() == 2);
        Cursor left = screen.getContentResolver().query(PressureProvider.CONTENT_URI, null, null, null, "date");
        left.moveToFirst();
        assertEquals(1000, left.getDouble(left.getColumnIndex("pressure")), 0);
        left.moveToNext();
        assertEquals(1020, left.getDouble(left.getColumnIndex("pressure")), 0);
        left.close();

        List<Runnable> background = new ArrayList<>();
        // From here background tasks are collected instead of run, so a delete can start and the
        // screen be destroyed before its work runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Row 0 is now 1020, the newest reading left.
        list.setItemChecked(0, true);
        fragment.onActionItemClicked(ReflectionHelpers.getField(list, "mChoiceActionMode"),
                new RoboMenuItem(R.id.fragment_pressure_list_action_menu_delete));
        controller.pause().stop().destroy();
        // Running the held tasks after destroy shows the delete still completes without its
        // screen, leaving only 1000.
        background.forEach(Runnable::run);
        Device.idle();
        assertEquals(1, Device.count(PressureProvider.CONTENT_URI));
    }

    @Test
    public void insertionStoresTypedReadingAtChosenTime() throws Exception {
        PressureInsertionActivityDebug screen = Robolectric.setupActivity(PressureInsertionActivityDebug.class);
        // The debug insertion screen must be exported in the manifest.
        assertTrue(screen.getPackageManager().getActivityInfo(screen.getComponentName(), 0).exported);
        DatePicker date = (DatePicker) screen.findViewById(R.id.debug_activity_pressure_insertion_datePicker);
        assertFalse(date.getCalendarViewShown());
        // DatePicker and GregorianCalendar both count months from zero, so the same arguments name
        // the same day in the check below.
        date.updateDate(2026, 2, 14);
        TimePicker time = (TimePicker) screen.findViewById(R.id.debug_activity_pressure_insertion_timePicker);
        time.setCurrentHour(15);
        time.setCurrentMinute(30);
        EditText input = (EditText) screen.findViewById(R.id.debug_activity_pressure_insertion_editText_input);
        // With the input still empty, pressing add stores nothing.
        screen.findViewById(R.id.debug_activity_pressure_insertion_button_add).performClick();
        assertEquals(0, Device.count(PressureProvider.CONTENT_URI));

        input.setText("1007.5");
        screen.findViewById(R.id.debug_activity_pressure_insertion_button_add).performClick();
        Cursor cursor = screen.getContentResolver().query(PressureProvider.CONTENT_URI, null, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        assertEquals(1007.5, cursor.getDouble(cursor.getColumnIndex("pressure")), 0);
        // The stored date is the picked day and time in the default time zone, as
        // GregorianCalendar builds it.
        assertEquals(new GregorianCalendar(2026, 2, 14, 15, 30).getTimeInMillis(), cursor.getLong(cursor.getColumnIndex("date")));
        cursor.close();
        // The insert is followed by a refresh-filter broadcast, the first broadcast recorded in
        // this test.
        assertEquals(PressureService.ACTION_REFRESHFILTER,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }
}
