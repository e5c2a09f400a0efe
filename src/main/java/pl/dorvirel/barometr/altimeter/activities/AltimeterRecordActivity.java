/*
 * Shows the altitude track of the latest recording as a filled line chart, along with its minimum,
 * maximum, total ascent and elapsed time, and starts and stops recording. The recording state
 * lives in the default SharedPreferences under "isrecording", "chronoBase" and
 * "startedHighFrequent", so a recreated activity picks up a recording already in progress. Chart
 * data come from AltimeterProvider's "latest" points, and while recording a REFRESHCHART broadcast
 * triggers a redraw. The record menu item calls startRecording directly. When a recording is
 * running, the same item opens the export dialog, and its positive click calls stopRecording,
 * which names the stored row.
 */
package pl.dorvirel.barometr.altimeter.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.androidplot.Plot.BorderStyle;
import com.androidplot.xy.XYSeries;
import com.androidplot.util.PaintUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.dorvirel.barometr.ExportDialogFragment;
import pl.dorvirel.barometr.IExportDialogListener;
import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.SettingsActivity;
import pl.dorvirel.barometr.altimeter.AltimeterProvider;
import pl.dorvirel.barometr.altimeter.services.AltimeterService;
import pl.dorvirel.barometr.altimeter.services.AltimeterServiceHighFrequent;
import pl.dorvirel.barometr.utils.DIPGetter;
import pl.dorvirel.barometr.utils.Functions;

public class AltimeterRecordActivity
        extends
        Activity
        implements
        OnSharedPreferenceChangeListener, IExportDialogListener {

    private TextView textViewElevation, textViewDialog;
    private MenuItem itemRecord;
    private XYPlot myPlot;
    /**
     * isRecording mirrors the "isrecording" preference; startedHighFrequent remembers which
     * service kind was started so that stopping tears down the matching one.
     */
    private boolean isRecording, startedHighFrequent;
    private Cursor cursor;
    /**
     * Sampling period in milliseconds, never below 1000 after being read from preferences.
     */
    private long recordingInterval;
    /**
     * Broadcast action that makes a registered myReceiver redraw the chart.
     */
    public static final String REFRESHCHART = "pl.dorvirel.intent.action.REFRESHCHART";
    public static final String ISRECORDING = "isrecording";
    private SharedPreferences prefManager;
    private myReceiver receiver;
    private String unitsString = "";
    /**
     * Multiplier applied to every stored altitude: 1 for metres, 3.28 for feet.
     */
    private float units = 1;
    private Chronometer chronometer;
    public static final String INTERVAL = "interval";
    public static final String RECORD_ID = "recordid";
    private static final String CHRONOBASE = "chronoBase";
    private DIPGetter mDIPGetter;
    /**
     * Rounded lowest and highest altitude found by the last chart refresh.
     */
    private int min, max;
    private TextView textViewMin, textViewMax;
    private LineAndPointFormatter formatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_altimeter_record);
        // Set up
        prefManager = PreferenceManager.getDefaultSharedPreferences(this);
        prefManager.registerOnSharedPreferenceChangeListener(this);
        isRecording = prefManager.getBoolean(ISRECORDING, false);
        mDIPGetter = new DIPGetter(this);
        // The interval is stored as a string preference; the default 600000 ms is ten minutes, and
        // a non-numeric value makes parseLong throw.
        recordingInterval = Long.parseLong(prefManager.getString("altimeter_interval", "600000"));
        if (recordingInterval < 1000)
            recordingInterval = 1000;
        startedHighFrequent = prefManager.getBoolean("startedHighFrequent", false);
        textViewMax = (TextView) findViewById(R.id.textViewAltimeterRecordMax1);
        textViewMin = (TextView) findViewById(R.id.textViewAltimeterRecordMin1);
        textViewElevation = (TextView) findViewById(R.id.textViewAltimeterRecordElevation);
        textViewDialog = (TextView) findViewById(R.id.textViewStartRecordingDialog);
        chronometer = (Chronometer) findViewById(R.id.chronometer1);
        if (isRecording) {
            // Restoring the saved base keeps the elapsed time running across activity recreation;
            // without a saved value it starts from zero.
            chronometer.setBase(prefManager.getLong(CHRONOBASE, SystemClock.elapsedRealtime()));
            chronometer.start();
        }
        // Set up plot size
        myPlot = (XYPlot) findViewById(R.id.myAltimeterPlot);
        myPlot.setPlotPadding(0, 0, 0, 0);
        // Paints; probably could be done in xml
        myPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
        myPlot.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
        myPlot.setDomainLabel("");
        myPlot.getBorderPaint().setAntiAlias(true);
        myPlot.setBorderStyle(BorderStyle.NONE, null, null);
        myPlot.getLayoutManager().remove(myPlot.getLegendWidget());
        myPlot.getLayoutManager().remove(myPlot.getRangeLabelWidget());
        myPlot.getBorderPaint().setColor(Color.BLACK);
        PaintUtils.setFontSizeDp(myPlot.getGraphWidget().getDomainLabelPaint(), 12);
        PaintUtils.setFontSizeDp(myPlot.getGraphWidget().getDomainOriginLabelPaint(), 12);
        PaintUtils.setFontSizeDp(myPlot.getGraphWidget().getRangeLabelPaint(), 10);
        PaintUtils.setFontSizeDp(myPlot.getGraphWidget().getRangeOriginLabelPaint(), 10);
        PaintUtils.setFontSizeDp(myPlot.getGraphWidget().getDomainOriginLinePaint(), 2);
        PaintUtils.setFontSizeDp(myPlot.getRangeLabelWidget().getLabelPaint(), 10);
        myPlot.getRangeLabelWidget().setHeight(mDIPGetter.getDIP(200));
        myPlot.getRangeLabelWidget().setWidth(mDIPGetter.getDIP(20));
        myPlot.getGraphWidget()
                .setPadding(mDIPGetter.getDIP(10), mDIPGetter.getDIP(5), mDIPGetter.getDIP(20), mDIPGetter.getDIP(10));
        myPlot.setRangeValueFormat(new DecimalFormat("0"));
        int orientation = getResources().getConfiguration().orientation;
        // Portrait (1) gives 4 domain subdivisions and landscape (2) gives 8.
        myPlot.setDomainStep(XYStepMode.SUBDIVIDE, orientation * 4);
        myPlot.setTicksPerRangeLabel(1);
        // Plot fill color
        Paint lineFill = new Paint();
        // Semi-transparent blue (alpha 200) used as the fill under the altitude line.
        lineFill.setColor(Color.argb(200, 23, 123, 189));
        // Plot stroke color
        formatter = new LineAndPointFormatter(Color.rgb(0, 0, 0), null, Color.BLUE, null);
        formatter.setFillPaint(lineFill);
        // Texts and plot
        myPlot.setDomainValueFormat(new MyDateFormat());
        // Units must be set before onResume's first refresh so the values are scaled.
        setUnits();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is only needed while samples are arriving; the chart itself is refreshed on
        // every resume.
        if (isRecording) {
            registerReceiver();
        }
        refreshChart();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cursor != null)
            cursor.close();
        // Safe to call when nothing is registered, because the helper checks for a null receiver.
        unregisterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (prefManager != null) {
            prefManager.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_altimeter_record, menu);
        itemRecord = menu.findItem(R.id.item_altimeter_record);
        setRecordingIcon(itemRecord);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case R.id.item_altimeter_record:
                // One menu item toggles recording: when idle it starts at once; while recording it
                // asks for a name first, and the dialog tag must match the check in
                // onExportDialogPositiveClick.
                if (!isRecording)
                    startRecording();
                else {
                    DialogFragment newFragment = new ExportDialogFragment();
                    newFragment.show(getFragmentManager(), "AltimeterRecordFragment");
                }
                break;
            case R.id.item_altimeter_records:
                startActivity(new Intent(this, AltimeterRecordsActivity.class));
                break;
            // There is no break, so after starting SettingsActivity control falls into default and
            // the return value comes from the superclass.
            case R.id.menu_settings2:
                startActivity(new Intent(this, SettingsActivity.class));
            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    private void refreshChart() {
        // Points are sorted by date ascending so that the ascent below is accumulated in time
        // order.
        cursor = getContentResolver()
                .query(Uri.withAppendedPath(AltimeterProvider.RECORD_URI, "latest"), null, null, null, "date ASC");
        List<Double> axleX = new ArrayList<Double>();
        List<Double> axleY = new ArrayList<Double>();
        double doubleAltitude = 0;
        // elevationControl sums only rises between consecutive points, e.g. 100, 110, 105, 120
        // gives 10 + 15 = 25.
        double elevation = 0, elevationControl = 0;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Zebranie wartosci
                myPlot.clear();
                cursor.moveToFirst();
                // Seeding with the first point makes the first difference zero.
                elevation = cursor.getDouble(cursor.getColumnIndex("altitude")) * units;
                do {
                    // Dates are converted from milliseconds to seconds for the domain axis.
                    axleX.add(cursor.getDouble(cursor.getColumnIndex("date")) / 1000);
                    doubleAltitude = cursor.getDouble(cursor.getColumnIndex("altitude")) * units;
                    axleY.add(doubleAltitude);
                    if (doubleAltitude > elevation) {
                        elevationControl += (doubleAltitude - elevation);
                    }
                    elevation = doubleAltitude;
                } while (cursor.moveToNext());
                min = (int) Math.round(Collections.min(axleY));
                max = (int) Math.round(Collections.max(axleY));
                elevation = elevationControl;
                // Five-digit altitudes get smaller range label fonts so they fit the axis.
                if (max >= 10000) {
                    PaintUtils.setFontSizeDp(myPlot.getGraphWidget().getRangeLabelPaint(), 8);
                    PaintUtils.setFontSizeDp(myPlot.getGraphWidget().getRangeOriginLabelPaint(), 8);
                }
                setTextViews(min, max, elevation);
                XYSeries series = new SimpleXYSeries(axleX, axleY, "");
                myPlot.addSeries(series, formatter);
                // The range gets padding of half the spread above and below, with the spread at
                // least 20 units; e.g. min 100, max 104 in metres gives bounds 90 to 114.
                double difference = max - min;
                if (difference < 20 * units)
                    difference = 20 * units;
                // Range boundaries
                double minRange = min - 0.5 * difference;
                // A lower bound that would dip below zero for a non-negative-ish track is replaced
                // by min - 5; e.g. min 3, max 10 gives minRange = -7, replaced by -2.
                if (minRange < 0 & min > -5)
                    minRange = min - 5;
                myPlot.setRangeBoundaries(minRange, max + 0.5 * difference, BoundaryMode.FIXED);
                // ustawienie czasu na chronometrze
                if (!isRecording) {
                    String[] projection = {"uptime"};
                    Cursor uptimeCursor = getContentResolver()
                            .query(AltimeterProvider.TABLENAMES_URI, projection, null, null, "_id DESC LIMIT 1");
                    if (uptimeCursor.moveToFirst()) {
                        chronometer.setText(uptimeCursor.getString(uptimeCursor.getColumnIndex("uptime")));
                    }
                    uptimeCursor.close();
                }
                myPlot.redraw();
            }
        } else {
            setTextViews(0, 0, 0);
            chronometer.setBase(SystemClock.elapsedRealtime());
            myPlot.setVisibility(View.INVISIBLE);
            textViewDialog.setVisibility(View.VISIBLE);
        }
        // Closing and nulling here keeps onPause from closing the same cursor again.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    private void setUnits() {
        // Values other than 1 or 2 keep the previous units, and a non-numeric string makes
        // parseInt throw.
        switch (Integer.parseInt(prefManager.getString("altimeter_units", "1"))) {
            case 1:
                units = 1;
                unitsString = "m";
                break;
            case 2:
                units = 3.28f;
                unitsString = "ft";
                break;
        }
    }

    private void registerReceiver() {
        if (receiver == null) {
            receiver = new myReceiver();
        }
        registerReceiver(receiver, new IntentFilter(REFRESHCHART));
    }

    private void unregisterReceiver() {
        if (receiver != null)
            unregisterReceiver(receiver);
        receiver = null;
    }

    private void startRecording() {
        // Only called while idle, so this sets the flag to true.
        isRecording = !isRecording;
        // A placeholder name is used for the new row; stopRecording renames it.
        String filename = Functions.checkFilename(getString(R.string.currently_recording), this);
        ContentValues values = new ContentValues();
        values.put("name", filename);
        values.put("date", System.currentTimeMillis());
        // This inserted row becomes the one with the highest _id, which stopRecording later
        // updates.
        getContentResolver().insert(AltimeterProvider.TABLENAMES_URI, values);
        // chronometr
        long chronoBase = SystemClock.elapsedRealtime();
        chronometer.setBase(chronoBase);
        chronometer.start();
        // zapis podstawy chronometru
        prefManager.edit()
                .putLong(CHRONOBASE, chronoBase)
                .commit();
        setRecordingIcon(itemRecord);
        // zaktualizwaac preference
        prefManager.edit()
                .putBoolean(ISRECORDING, isRecording)
                .commit();
        // start serwisu
        if (recordingInterval < 60000) {
            Intent serviceIntent = new Intent(this, AltimeterServiceHighFrequent.class);
            serviceIntent.putExtra(INTERVAL, recordingInterval);
            startService(serviceIntent);
            // Ustaw ze zostal odpalony high frequent
            startedHighFrequent = true;
            prefManager.edit()
                    .putBoolean("startedHighFrequent", startedHighFrequent)
                    .commit();
        } else {
            Intent serviceIntent = new Intent(this, AltimeterService.class);
            startService(serviceIntent);
            AlarmManager serviceAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            serviceAlarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), recordingInterval,
                    getServiceAlarmIntent());
            startedHighFrequent = false;
            prefManager.edit()
                    .putBoolean("startedHighFrequent", startedHighFrequent)
                    .commit();
        }
        // narysowaac wykres i cos
        refreshChart(); // tu odswierzmy rysowanego
        if (textViewDialog.getVisibility() == View.VISIBLE) {
            textViewDialog.setVisibility(View.GONE);
            myPlot.setVisibility(View.VISIBLE);
        }
        // This overwrites the figures refreshChart just displayed, so a new recording starts from
        // zero.
        setTextViews(0, 0, 0);
        // Registering the receiver lets the service's REFRESHCHART broadcasts update the chart
        // while recording.
        registerReceiver();
    }

    private void stopRecording(String filename) {
        // Only called while recording, so this sets the flag back to false.
        isRecording = !isRecording;
        chronometer.stop();
        setRecordingIcon(itemRecord);
        prefManager.edit()
                .putBoolean(ISRECORDING, isRecording)
                .commit();
        // Teardown follows the persisted choice made in startRecording rather than the current
        // interval.
        if (startedHighFrequent)
            stopService(new Intent(this, AltimeterServiceHighFrequent.class));
        else {
            AlarmManager serviceAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Cancelling works because getServiceAlarmIntent rebuilds a PendingIntent with the
            // same component, action and request code.
            serviceAlarm.cancel(getServiceAlarmIntent());
            stopService(new Intent(this, AltimeterService.class));
        }
        unregisterReceiver();
        receiver = null;
        ContentValues values = new ContentValues();
        // An empty name falls back to the current local time, e.g. 2024-03-05_14_07.
        if (!filename.equals("")) {
            filename = Functions.checkFilename(filename, this);
        } else {
            filename = new SimpleDateFormat("yyyy-MM-dd_HH_mm", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis()));
        }
        values.put("name", filename);
        // The chronometer has stopped, so its text is the final duration; refreshChart later shows
        // this stored uptime while idle.
        values.put("uptime", chronometer.getText().toString());
        // The update targets the Records row with the highest _id, which is the one inserted by
        // startRecording.
        getContentResolver().update(AltimeterProvider.TABLENAMES_URI, values, "_id= (select max(_id) from Records)",
                null);
    }

    /**
     * The stop icon means a recording is running; the record icon means idle.
     */
    private void setRecordingIcon(MenuItem item) {
        if (isRecording)
            item.setIcon(R.drawable.stop);
        else
            item.setIcon(R.drawable.record);
    }

    /**
     * An inner class, so it can call the activity's refreshChart directly; it is registered only
     * at runtime, with the REFRESHCHART filter.
     */
    public class myReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (REFRESHCHART.equals(action)) {
                refreshChart();
            }
        }
    }

    /**
     * Formats domain values, given in seconds, as local hour and minute (e.g. 9:05); parsing is
     * not supported and returns null.
     */
    private class MyDateFormat extends Format {

        private SimpleDateFormat dateFormat = new SimpleDateFormat("H':'mm", Locale.getDefault());
        private static final long serialVersionUID = 1L;

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            long timestamp = ((Number) object).longValue();
            Date date = new Date(timestamp * 1000);
            return dateFormat.format(date, buffer, field);
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return null;
        }
    }

    /**
     * Min and max appear as integers with the unit suffix; the ascent is rounded to whole units by
     * %.0f.
     */
    private void setTextViews(int min, int max, double elevation) {
        textViewMin.setText(min + unitsString);
        textViewMax.setText(max + unitsString);
        String out = String.format("%.0f", elevation);
        textViewElevation.setText(out + unitsString);
    }

    /**
     * Start and stop both build the alarm through this method so the intents match;
     * FLAG_UPDATE_CURRENT reuses any existing PendingIntent and replaces its extras.
     */
    private PendingIntent getServiceAlarmIntent() {
        Intent serviceIntentAlarm = new Intent(this, AltimeterService.class);
        serviceIntentAlarm.setAction(AltimeterService.ALARMMANAGER);
        return PendingIntent.getService(this, -1, serviceIntentAlarm,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A units change rescales the chart at once. A new interval is only clamped and stored,
        // and it takes effect at the next startRecording.
        if (key.equals("altimeter_units")) {
            setUnits();
            refreshChart();
        } else if (key.equals("altimeter_interval")) {
            // A missing value reads as -1 and is then clamped to 1000 ms.
            recordingInterval = Long.parseLong(prefManager.getString("altimeter_interval", "-1"));
            if (recordingInterval < 1000)
                recordingInterval = 1000;
        }
    }

    @Override
    public void onExportDialogPositiveClick(DialogFragment dialog, String filename) {
        // Only the dialog shown by the record menu item, which has this tag, stops the recording.
        if (dialog.getTag().equals("AltimeterRecordFragment")) {
            stopRecording(filename);
        }
    }

    /**
     * Cancelling the dialog leaves the recording running.
     */
    @Override
    public void onExportDialogNegativeClick(DialogFragment dialog) {

    }
}
