/*
 * Reads the stored pressure samples for the time window chosen by the tab argument, converts them
 * to the unit picked in preferences and plots them as a filled line. All data work happens in
 * onCreate. The two setters fill the fields that the query window, the axis bounds and the steps
 * depend on, so they must run before the query. The series, bounds and step are kept in fields
 * that onCreateView reads when it styles the plot. If fewer than two samples come back, the series
 * stays null and a toast is shown instead of a chart.
 */
package pl.dorvirel.barometr.barometer.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidplot.Plot;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;
import pl.dorvirel.barometr.utils.DIPGetter;
import pl.dorvirel.barometr.utils.dataFilter.IPressureDataFilter;
import pl.dorvirel.barometr.utils.dataFilter.SimpleAveragePressureDataFilter;

public class ChartFragment extends Fragment {

    /**
     * One hour in milliseconds. It sizes the query window and rounds domainMin to whole hours or
     * days.
     */
    private static final int HOUR_IN_MILLIS = 3600000;
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Hours covered by the selected tab. It stays 0 if no tab name matched.
     */
    private int interval = 0;
    private String formatterValues;
    private boolean incrementByHours;
    private Cursor cursor;
    private String decimalFormat;
    /**
     * Factor applied to every stored pressure value. It is 1 for hPa, so stored values are treated
     * as hPa.
     */
    private float units;
    private float offset;
    private float incrementBy;
    private int graphPadding;
    /**
     * Range ends are rounded to 1/rangeRounderHelper of a unit: 1 gives whole units, 10 gives
     * tenths.
     */
    private int rangeRounderHelper;
    /**
     * Stays null unless onCreate read at least two samples; onCreateView uses null to show the
     * toast.
     */
    private XYSeries series;
    private double rangeMin;
    private double rangeMax;
    private double domainMin;
    private double domainMax;

    private DIPGetter mDIPGetter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        mDIPGetter = new DIPGetter(context);

        // The preference is stored as a string; the default "1" selects hPa.
        int unitNumber = Integer.parseInt(sharedPref.getString("units", "1"));

        setUnitsAndRange(unitNumber);
        setIntervalAndFormatterValues();

        String[] projection = {
                "date",
                "pressure"
        };

        String sortOrder = "date DESC";
        String selection = "date> ?";
        long periodOfTime;
        // The window reaches one hour (hour tabs) or one day (day tabs) past the interval. For
        // example, the 12-hour tab queries the last 13 hours and the 7-day tab the last 192 hours.
        if (incrementByHours) {
            periodOfTime = ((interval + 1) * HOUR_IN_MILLIS);
        } else {
            periodOfTime = ((interval + 24) * HOUR_IN_MILLIS);//one more day
        }
        String[] selectionArgs = {String.valueOf(System.currentTimeMillis() - periodOfTime)};

        cursor = context.getContentResolver().query(
                PressureProvider.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );


        // Two or more rows are needed; with zero or one row, series and all bounds stay unset.
        if (cursor != null && cursor.getCount() > 1) {
            cursor.moveToFirst();

            List<Double> axleX = new ArrayList<Double>();
            List<Double> axleY = new ArrayList<Double>();


            // Rows arrive newest first because of the sort order, and both lists keep that order.
            do {
                // Dates are compared against System.currentTimeMillis in the query, so they are
                // milliseconds; dividing by 1000 gives the seconds that MyDateFormat expects.
                axleX.add(cursor.getDouble(cursor.getColumnIndex("date")) / 1000);
                // Converts the stored pressure into the selected unit before filtering, so the
                // min/max and range below are in display units; the filter's 50 hPa threshold is
                // converted the same way.
                axleY.add((cursor.getDouble(cursor.getColumnIndex("pressure")) * units));

            } while (cursor.moveToNext());

            if (sharedPref.getBoolean("chartFilterEnabled", true)) {
                // The list is handed to the filter before the series and the min/max are built
                // from it.
                IPressureDataFilter filter = new SimpleAveragePressureDataFilter(50 * units);
                filter.filterPressureData(axleY);
            }

            series = new SimpleXYSeries(axleX, axleY, "");

            // Min and max are taken after filtering, so the range bounds fit the filtered curve.
            double min = Collections.min(axleY);
            double max = Collections.max(axleY);

            // For hPa, min 1003.4 rounds to 1003 and minus offset 10 gives 993. For inHg, 29.87
            // becomes 298.7, rounds to 299, divided by 10 gives 29.9, and minus 0.3 gives 29.6.
            rangeMin = (double) Math.round(min * rangeRounderHelper) / rangeRounderHelper - offset;
            rangeMax = (double) Math.round(max * rangeRounderHelper) / rangeRounderHelper + offset;

            // This computes floor(spread in stored units / 20) + 1. For example, a 45 hPa spread
            // gives (45 - 5) / 20 + 1 = 3, so the hPa step grows from 2 to 6.
            int multiply = (int) (((max - min) / units - ((max - min) / units) % 20) / 20 + 1);
            multiply = multiply < 1 ? 1 : multiply;
            incrementBy *= multiply;

            Calendar calendar = Calendar.getInstance();

            // Starts from the oldest sample, converted back to milliseconds.
            calendar.setTimeInMillis((long) (Collections.min(axleX) * 1000));
            if (incrementByHours) {
                // Drops minutes and seconds, then adds one hour: an oldest sample at 14:37 puts
                // domainMin at 15:00.
                GregorianCalendar clearCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), 0);
                domainMin = (clearCalendar.getTimeInMillis() + HOUR_IN_MILLIS) / 1000;
            } else {
                // Drops the time of day, then adds 24 hours, so domainMin is the midnight after
                // the oldest sample.
                GregorianCalendar clearCalendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                domainMin = (clearCalendar.getTimeInMillis() + (HOUR_IN_MILLIS * 24)) / 1000;
            }

            // The domain ends at the newest sample.
            domainMax = Collections.max(axleX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chart, container, false);
        Context context = getActivity();
// initialize our XYPlot reference:
        XYPlot mySimpleXYPlot = (XYPlot) view.findViewById(R.id.mySimpleXYPlot);


        // Range labels use the unit's pattern, for example "0.00" for inHg.
        mySimpleXYPlot.setRangeValueFormat(new DecimalFormat(decimalFormat));
        // Domain labels turn the second-based x values into dates using the tab's pattern.
        mySimpleXYPlot.setDomainValueFormat(new MyDateFormat(formatterValues));

        mySimpleXYPlot.setPlotPadding(0, 0, 0, 0);

        mySimpleXYPlot.setTicksPerRangeLabel(1);


        mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
        mySimpleXYPlot.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
        // Top and bottom padding are given in dp and converted to pixels by DIPGetter.
        mySimpleXYPlot.getGraphWidget().setPadding(0, mDIPGetter.getDIP(5), 0, mDIPGetter.getDIP(10));
        mySimpleXYPlot.setDomainLabel("");
        mySimpleXYPlot.getBorderPaint().setAntiAlias(true);
        mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getLegendWidget());
        mySimpleXYPlot.getLayoutManager().remove(mySimpleXYPlot.getRangeLabelWidget());
        mySimpleXYPlot.getBorderPaint().setColor(Color.BLACK);

        // inHg and atm reserve 40 dp instead of 30 for their longer decimal labels.
        mySimpleXYPlot.getGraphWidget().setRangeLabelWidth(mDIPGetter.getDIP(graphPadding));


        PaintUtils.setFontSizeDp(mySimpleXYPlot.getGraphWidget().getDomainLabelPaint(), 10);
        PaintUtils.setFontSizeDp(mySimpleXYPlot.getGraphWidget().getDomainOriginLabelPaint(), 10);
        PaintUtils.setFontSizeDp(mySimpleXYPlot.getGraphWidget().getRangeLabelPaint(), 10);
        PaintUtils.setFontSizeDp(mySimpleXYPlot.getGraphWidget().getRangeOriginLabelPaint(), 10);
        PaintUtils.setFontSizeDp(mySimpleXYPlot.getGraphWidget().getDomainOriginLinePaint(), 2);

        // Null means onCreate found fewer than two samples.
        if (series != null) {
            mySimpleXYPlot.addSeries(series,
                    new LineAndPointFormatter(
                            Color.rgb(0, 0, 0),
                            null,
                            Color.argb(200, 23, 123, 189), null));

            // incrementBy has already been multiplied by the spread factor from onCreate.
            mySimpleXYPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, incrementBy);
            mySimpleXYPlot.setRangeBoundaries(rangeMin, rangeMax, BoundaryMode.FIXED);

            double increment;

            // The step is in seconds, using integer division. The 12-hour tab gives 12/6*3600 =
            // 7200 (2 h), the 24-hour tab 4 h and the 48-hour tab 48/4*3600 = 12 h. Day tabs step
            // one day, or two days for the 14-day tab.
            if (incrementByHours) {
                if (interval == 48) {
                    increment = interval / 4 * 3600;
                } else {
                    increment = interval / 6 * 3600;
                }
            } else {
                if (interval == 336) {
                    increment = 2 * 24 * 3600;
                } else {
                    increment = 24 * 3600;
                }
            }

            mySimpleXYPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, increment);

            // Fixed bounds are set only when the data spans more than one step; otherwise the plot
            // keeps its default bounds.
            if (domainMax - domainMin > increment) {
                mySimpleXYPlot.setDomainBoundaries(domainMin, domainMax, BoundaryMode.FIXED);
            }
        } else {
            Toast.makeText(context, R.string.please_enable_pressure_tracking, Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /**
     * The cursor opened in onCreate is closed here. Its values were already copied into the
     * series.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Fills the unit factor, the padding added around the range, the range step, the label
     * pattern, the label width and the rounding precision. Case 4 repeats the hPa values. Any
     * other number leaves every field at its default.
     */
    private void setUnitsAndRange(int unitNumber) {
        switch (unitNumber) {
            case 1: //hPa
                units = 1;
                offset = 10;
                incrementBy = 2;
                decimalFormat = "0";
                graphPadding = 30;
                rangeRounderHelper = 1;
                break;
            case 2: //torr
                units = 0.75f;
                offset = 8;
                incrementBy = 2;
                decimalFormat = "0";
                graphPadding = 30;
                rangeRounderHelper = 1;
                break;
            case 3: //inHg
                units = 0.0295f;
                offset = 0.3f;
                incrementBy = 0.05f;
                decimalFormat = "0.00";
                graphPadding = 40;
                rangeRounderHelper = 10;
                break;
            case 4:
                units = 1;
                offset = 10;
                incrementBy = 2;
                decimalFormat = "0";
                graphPadding = 30;
                rangeRounderHelper = 1;
                break;
            case 5: //atm
                units = 0.9869e-3f;
                offset = 10 * 1e-3f;
                incrementBy = 2e-3f;
                decimalFormat = "0.000";
                graphPadding = 40;
                rangeRounderHelper = 1000;
                break;
        }
    }

    /**
     * Requires an arguments bundle holding ARG_SECTION_NUMBER. The name is matched against the
     * first six entries of the charts_tabs array, in order. Tab index 3 covers 4 days (96 hours).
     * A name that matches none leaves interval 0 and formatterValues null.
     */
    private void setIntervalAndFormatterValues() {
        Bundle args = getArguments();
        String tabName = args.getString(ARG_SECTION_NUMBER);
        String[] tabArguments = getResources().getStringArray(R.array.charts_tabs);

        if (tabName.equals(tabArguments[0])) {
            interval = 12;
            formatterValues = "H";
            incrementByHours = true;
        } else if (tabName.equals(tabArguments[1])) {
            interval = 24;
            formatterValues = "H";
            incrementByHours = true;
        } else if (tabName.equals(tabArguments[2])) {
            interval = 48;
            formatterValues = "E/H'h'";
            incrementByHours = true;
        } else if (tabName.equals(tabArguments[3])) {
            formatterValues = "E";
            interval = (7 - 3) * 24;
            incrementByHours = false;
        } else if (tabName.equals(tabArguments[4])) {
            interval = 7 * 24;
            formatterValues = "E";
            incrementByHours = false;
        } else if (tabName.equals(tabArguments[5])) {
            interval = 14 * 24;
            formatterValues = "d MMM";
            incrementByHours = false;
        }
    }

    /**
     * Lets the plot format domain values with a SimpleDateFormat pattern; for example "H" shows
     * only the hour.
     */
    private class MyDateFormat extends Format {
        private static final long serialVersionUID = 1L;
        private SimpleDateFormat dateFormat;

        public MyDateFormat(String ptn) {
            dateFormat = new SimpleDateFormat(ptn);
        }

        // Domain values are timestamps in seconds
        @Override
        public StringBuffer format(Object o, StringBuffer sb, FieldPosition fp) {
            // The value is cast to Number and truncated to whole seconds before being turned into
            // milliseconds.
            long timestamp = ((Number) o).longValue();
            Date date = new Date(timestamp * 1000);
            return dateFormat.format(date, sb, fp);
        }

        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return null;
        }
    }
}
