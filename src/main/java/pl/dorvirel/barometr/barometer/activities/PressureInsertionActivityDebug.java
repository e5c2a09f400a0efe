/*
 * Debug screen that stores a hand-entered pressure value at a picked date and time in
 * PressureProvider. After the insert it broadcasts ACTION_REFRESHFILTER and clears the input
 * field.
 */
package pl.dorvirel.barometr.barometer.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.GregorianCalendar;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;
import pl.dorvirel.barometr.barometer.services.PressureService;

public class PressureInsertionActivityDebug extends Activity implements
		View.OnClickListener {

	private TimePicker timePicker;
	private DatePicker datePicker;
	private EditText input;
	private Button addButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_activity_pressure_insertion);

		timePicker = (TimePicker) findViewById(R.id.debug_activity_pressure_insertion_timePicker);
		datePicker = (DatePicker) findViewById(R.id.debug_activity_pressure_insertion_datePicker);
		// The 12-hour view only changes how the picker is shown; getCurrentHour still returns 0 to
		// 23, which the calendar below expects.
		timePicker.setIs24HourView(false);

		addButton = (Button) findViewById(R.id.debug_activity_pressure_insertion_button_add);
		input = (EditText) findViewById(R.id.debug_activity_pressure_insertion_editText_input);

		addButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Empty or non-numeric input is ignored.
		if (input.getText() != null && !input.getText().toString().equals("")) {
			int minutes = timePicker.getCurrentMinute();
			int hours = timePicker.getCurrentHour();
			int year = datePicker.getYear();
			// DatePicker months are 0-based, like GregorianCalendar months, so the value is passed
			// on unchanged.
			int month = datePicker.getMonth();
			int day = datePicker.getDayOfMonth();
			double pressure;
			try {
				pressure = Double.parseDouble(input.getText().toString());
			} catch (NumberFormatException e) {
				return;
			}

			// Built in the device's default time zone, with seconds and milliseconds set to zero.
			GregorianCalendar dateTime = new GregorianCalendar(year, month,
					day, hours, minutes);
			// Stored as milliseconds since the epoch in the "date" column, next to the "pressure"
			// column.
			long unixTime = dateTime.getTimeInMillis();

			ContentValues values = new ContentValues();
			values.put("pressure", pressure);
			values.put("date", unixTime);
			getContentResolver().insert(PressureProvider.CONTENT_URI, values);

			Intent intent = new Intent();
			intent.setAction(PressureService.ACTION_REFRESHFILTER);
			sendBroadcast(intent);
			// Clearing the field means a second tap inserts nothing until a new value is typed.
			input.setText("");
		}
	}

}
