/*
 * Shows one stored altitude recording as a filled line chart, with its minimum, maximum, total
 * climb and stored duration. onCreate styles the plot, then turns the intent's record id into a
 * provider path: "table_<id>", or "latest" for a negative id. It then calls setUnits before
 * refreshChart, because refreshChart scales every altitude by the unit factor. refreshChart reads
 * the rows oldest first, fills the text views, sets fixed range limits and redraws. Domain values
 * are stored in seconds and turned back into H:mm labels by MyDateFormat.
 */
package pl.dorvirel.barometr.altimeter.activities;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Chronometer;
import android.widget.TextView;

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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.altimeter.AltimeterProvider;
import pl.dorvirel.barometr.utils.DIPGetter;

public class AltimeterRecordFromListActivity extends FragmentActivity {
	private Chronometer chronometer;
	private String unitsString = "";
	private SharedPreferences prefManager;
	/**
	 * Holds the record query only while refreshChart runs; it is closed and reset to null at the
	 * end of that method.
	 */
	private Cursor cursor;
	private TextView textViewMax;
	private TextView textViewMin;
	private TextView textViewElevation;
	private int min;
	private int max;
	private XYPlot myPlot;
	private LineAndPointFormatter formatter;
	/**
	 * Multiplier from stored meters to the display unit: 1 for meters, 3.28 for feet.
	 */
	private float units = 1;
	private String appendedPath;
	public final static String ISRECORDING = "isrecording"; // intent key
	public final static String RECORD_ID = "recordid";
	private long id;
	private DIPGetter mDIPGetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_altimeter_record);
		prefManager = PreferenceManager.getDefaultSharedPreferences(this);
		textViewMax = (TextView) findViewById(R.id.textViewAltimeterRecordMax1);
		textViewMin = (TextView) findViewById(R.id.textViewAltimeterRecordMin1);
		textViewElevation = (TextView) findViewById(R.id.textViewAltimeterRecordElevation);
		chronometer = (Chronometer) findViewById(R.id.chronometer1);
		mDIPGetter = new DIPGetter(this);

		// setup plot
		myPlot = (XYPlot) findViewById(R.id.myAltimeterPlot);
		myPlot.setPlotPadding(0, 0, 0, 0);
		myPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
		myPlot.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
		myPlot.setDomainLabel("");
		myPlot.getBorderPaint().setAntiAlias(true);
		myPlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);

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

		myPlot.getGraphWidget().setPadding(mDIPGetter.getDIP(10),
				mDIPGetter.getDIP(5), mDIPGetter.getDIP(20), mDIPGetter.getDIP(10));// left,
																			// top,
																			// right,
																			// bottom
		myPlot.setRangeValueFormat(new DecimalFormat("0"));
		int orientation = getResources().getConfiguration().orientation;
		// Configuration.orientation is 1 in portrait and 2 in landscape, so the time axis gets 4
		// or 8 subdivisions.
		myPlot.setDomainStep(XYStepMode.SUBDIVIDE, orientation * 4);
		myPlot.setTicksPerRangeLabel(1);

		// create a formatter to use for drawing
		Paint lineFill = new Paint();
		// Alpha 200 of 255 keeps the blue area under the line partly see-through.
		lineFill.setColor(Color.argb(200, 23, 123, 189));

		// Black line with no vertex markers; the plain blue fill set here is replaced by lineFill
		// on the next line.
		formatter = new LineAndPointFormatter(Color.rgb(0, 0, 0), null,
				Color.BLUE, null);
		formatter.setFillPaint(lineFill);
		myPlot.setDomainValueFormat(new MyDateFormat());

		appendedPath = "latest";
		// getLong returns 0 when the extra is missing, so only a negative id falls back to the
		// "latest" path.
		id = getIntent().getExtras().getLong(RECORD_ID);
		if (id > -1) {
			appendedPath = "table_" + id;
		}
		// Must run before refreshChart, which reads units and unitsString.
		setUnits();
		refreshChart();
	}

	private void refreshChart() {
		cursor = getContentResolver().query(
				Uri.withAppendedPath(AltimeterProvider.RECORD_URI, appendedPath), null, null,
				null, "date ASC");
		List<Double> axleX = new ArrayList<Double>();
		List<Double> axleY = new ArrayList<Double>();

		// previous starts at the first sample, so that sample adds nothing to the climb.
		double previous;
		double current;
		double elevationGain = 0;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				myPlot.clear();
				cursor.moveToFirst();
				previous = cursor.getDouble(cursor.getColumnIndex("altitude"))
						* units;
				do {
					// Dates arrive in milliseconds and are plotted in seconds; MyDateFormat
					// multiplies by 1000 to restore them.
					axleX.add(cursor.getDouble(cursor.getColumnIndex("date")) / 1000);
					current = cursor.getDouble(cursor.getColumnIndex("altitude"))
							* units;
					axleY.add(current);
					// Only rises count toward the climb: altitudes 100, 105, 103, 110 give 5 + 7 =
					// 12.
					if (current > previous) {
						elevationGain += current - previous;
					}
					previous = current;

				} while (cursor.moveToNext());
				min = (int) Math.round(Collections.min(axleY));
				max = (int) Math.round(Collections.max(axleY));
				// Five-digit values get smaller 8dp range labels so they fit the left margin.
				if (max >= 10000) {
					PaintUtils.setFontSizeDp(myPlot.getGraphWidget()
							.getRangeLabelPaint(), 8);
					PaintUtils.setFontSizeDp(myPlot.getGraphWidget()
							.getRangeOriginLabelPaint(), 8);
				}
				setTextViews(min, max, elevationGain);
				XYSeries series = new SimpleXYSeries(axleX, axleY,
						"");

				myPlot.addSeries(series, formatter);

				// The span is padded by half of itself above and below, with at least 20 units of
				// span. For min 100 and max 105 in meters, the span becomes 20 and the axis runs
				// from 90 to 115.
				double difference = max - min;
				if (difference < 20*units) {
					difference = 20*units;
				}
				double minRange = min - 0.5 * difference;
				// This keeps a near-zero track from dipping far below zero. With min 3, 3 − 10 =
				// −7 becomes 3 − 5 = −2. Minimums at or below −5 keep the half-span padding.
				if (minRange < 0 & min > -5) {
					minRange = min - 5;
				}
				myPlot.setRangeBoundaries(minRange, max + 0.5 * difference,
						BoundaryMode.FIXED);
				String[] projection = { "uptime" };
				String[] selectionArgs = { String.valueOf(id) };
				// The stored uptime text for this id is shown as-is in the chronometer, which is
				// never started.
				Cursor uptimeCursor = getContentResolver().query(
						AltimeterProvider.TABLENAMES_URI, projection, "_id =?", selectionArgs, null);
				if (uptimeCursor.moveToFirst()) {
					chronometer.setText(uptimeCursor.getString(uptimeCursor
							.getColumnIndex(projection[0])));
				}
				uptimeCursor.close();
				myPlot.redraw();
			}
		} else {
			// With a null cursor the labels read zero. An empty cursor leaves the views and plot
			// unchanged.
			setTextViews(0, 0, 0);
		}

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	private void setTextViews(int min, int max, double elevationGain) {
		textViewMin.setText(min + unitsString);
		textViewMax.setText(max + unitsString);
		// The climb is rounded to a whole number, so 12.4 shows as "12".
		textViewElevation.setText(String.format("%.0f", elevationGain)
				+ unitsString);
	}

	private void setUnits() {
		// The preference holds the unit code as a string. A code other than 1 or 2 keeps the
		// defaults: factor 1 and no unit suffix.
		switch (Integer.parseInt(prefManager.getString("altimeter_units", "1"))) {
		case 1: // meters
			unitsString = "m";
			units = 1;
			break;
		case 2: // feet
			unitsString = "ft";
			units = 3.28f;
			break;
		}
	}

	/**
	 * Only formatting is used, for the time axis labels. Parsing always returns null.
	 */
	private class MyDateFormat extends Format {

		private static final long serialVersionUID = 1L;
		private SimpleDateFormat dateFormat = new SimpleDateFormat("H':'mm",
				Locale.getDefault());

		@Override
		public StringBuffer format(Object object, StringBuffer buffer,
				FieldPosition field) {
			// because our timestamps are in seconds and SimpleDateFormat
			// expects milliseconds
			// we multiply our timestamp by 1000:
			long timestamp = ((Number) object).longValue();
			// For example, a domain value of 3600 becomes 3,600,000 ms and is printed as
			// hours:minutes in the default time zone.
			Date date = new Date(timestamp * 1000);
			return dateFormat.format(date, buffer, field);
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			return null;
		}
	}

}
