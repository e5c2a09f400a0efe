/*
 * Lets the user tune a pressure correction offset against one live sensor reading and keep it.
 * onCreate loads the unit factor, unit label and stored correction through UnitGetter and sets
 * step sizes for that unit; onResume listens for the pressure sensor, and onSensorChanged keeps
 * the first reading and then stops listening. Each button press shifts the correction and redraws
 * the text; onPause stores the correction under CORRECTION and asks PressureService to refresh the
 * widget.
 */
package pl.dorvirel.barometr.barometer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.barometer.services.PressureService;
import pl.dorvirel.barometr.utils.UnitGetter;

public class CalibrationActivity extends Activity implements View.OnClickListener, SensorEventListener {

	/**
	 * The conversion factor from raw sensor pressure to the display unit. correction is kept in
	 * raw sensor units and multiplied by this factor only for display.
	 */
	private float units = 1;
	private float pressure;
	private float correction = 0;
	private Sensor mSensor;
	private SensorManager mSensorManager;
	private int decimals = 1;
	private String unitsString = "";

	/**
	 * Divides the button step, so each press moves the displayed value by a round amount in the
	 * chosen unit.
	 */
	private int correctionStep = 1;

	private Button up;
	private Button down;
	private Button upPoint;
	private Button downPoint;
	private TextView textView;

	public static final String CORRECTION = "correctionNew";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calibration);

		up = (Button) findViewById(R.id.buttonCalibrationUp);
		up.setOnClickListener(this);
		down = (Button) findViewById(R.id.buttonCalibrationDown);
		down.setOnClickListener(this);
		upPoint = (Button) findViewById(R.id.buttonCalibrationUpPoint);
		upPoint.setOnClickListener(this);
		downPoint = (Button) findViewById(R.id.buttonCalibrationDownPoint);
		downPoint.setOnClickListener(this);
		textView = (TextView) findViewById(R.id.textViewCalibration);
		textView.setText("000");
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

		UnitGetter.Units unitSettings = UnitGetter.getUnits(this);
		units = unitSettings.units;
		unitsString = unitSettings.unitsString;

		// inHg shows two decimals with steps of 0.1 and 0.01; atm below shows three decimals with
		// steps of 0.01 and 0.001. Other units keep one decimal with steps of 1 and 0.1.
		if (unitsString.equals("inHg")) {
			decimals++;
			correctionStep = 10;
			up.setText("+0.1");
			down.setText("-0.1");
			upPoint.setText("+0.01");
			downPoint.setText("-0.01");
		} else if (unitsString.equals("atm")) {
			decimals = 3;
			correctionStep = 100;
			up.setText("+0.01");
			down.setText("-0.01");
			upPoint.setText("+0.001");
			downPoint.setText("-0.001");
		}

		correction = unitSettings.correction;

	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		// commit writes synchronously, so the new value is stored before the widget refresh is
		// requested.
		editor.putFloat(CORRECTION, correction).commit();

		Intent widgetIntent = new Intent(this, PressureService.class);
		widgetIntent.setAction(PressureService.ACTION_REFRESHWIDGET);
		startService(widgetIntent);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.buttonCalibrationUp):
			// The raw change is 1/(units*correctionStep), so the displayed change is
			// 1/correctionStep: for inHg with step 10 that is 0.1, matching the button label,
			// whatever the unit factor is.
			correction += (1 / (units * correctionStep));
			setTextView();
			break;
		case (R.id.buttonCalibrationDown):
			correction -= (1 / (units * correctionStep));
			setTextView();
			break;
		case (R.id.buttonCalibrationUpPoint):
			correction += (0.1 / (correctionStep * units));
			setTextView();
			break;
		case (R.id.buttonCalibrationDownPoint):
			correction -= (0.1 / (correctionStep * units));
			setTextView();
			break;

		default:
			break;
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Until the first reading arrives, pressure is 0 and a button press shows only the
		// correction. Unregistering after one event freezes the reading, so only the correction
		// changes the display.
		pressure = event.values[0];
		setTextView();
		mSensorManager.unregisterListener(this);
	}

	private void setTextView() {
		// The format string is built from decimals, so for example "%+.1f" turns pressure 1000,
		// correction 1.5 and units 1 into "1001.5 <unit> (+1.5)".
		String correctionString = String.format("%+." + decimals + "f",
				correction * units);
		textView.setText(String.format("%." + decimals + "f",
				(pressure + correction) * units)
				+ " "
				+ unitsString
				+ " ("
				+ correctionString
				+ ")");
	}

}
