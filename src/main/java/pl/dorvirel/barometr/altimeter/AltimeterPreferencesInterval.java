/*
 * A settings dialog for entering a time interval as a whole number plus a minutes or seconds
 * choice. The interval is stored as a string of milliseconds under this preference's own key. The
 * chosen unit is kept as a boolean under a separate key in the default shared preferences. Each
 * time the value is loaded or the dialog is bound, the stored milliseconds are divided back into
 * the saved unit. A positive close multiplies the entry back up, saves the unit flag and persists
 * the result.
 */
package pl.dorvirel.barometr.altimeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import pl.dorvirel.barometr.R;

public class AltimeterPreferencesInterval extends DialogPreference{


	/**
	 * Raw android:defaultValue attribute string, read as milliseconds and used as the fallback
	 * when nothing is persisted yet.
	 */
	private String mDefault;
	private EditText editText;
	private RadioGroup radioGroup;
	private Long mValue;
	private static final String androidns="http://schemas.android.com/apk/res/android";
	private boolean minutes;
	private static final String MINUTES = "minutes?";
	private SharedPreferences prefManager;

	public AltimeterPreferencesInterval(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDefault = attrs.getAttributeValue(androidns, "defaultValue");
		prefManager = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected void onSetInitialValue(
			boolean restoreValue, Object defaultValue) {
		
		super.onSetInitialValue(restoreValue, defaultValue);
		minutes = prefManager.getBoolean(MINUTES, true); //getting value of saved radio button 
		if (shouldPersist() & restoreValue)		//a jesli nie ma klucza (1 dostep) to bedzie uzyta wartosc domyslna
		{
			if(minutes){
				// Integer division, so the shown value is whole: a stored "300000" with the
				// minutes flag shows 5, and a stored "90000" would show 1.
				mValue = Long.parseLong(this.getPersistedString(mDefault))/60000;
			}
			else{
				mValue = Long.parseLong(this.getPersistedString(mDefault))/1000;
			}
		}
		else{
			// Here defaultValue is cast to a Long of milliseconds and always shown in minutes,
			// whatever the unit flag says.
			mValue=(Long) defaultValue/60000;
		}
	}
	
	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		minutes = prefManager.getBoolean(MINUTES, true); //getting value of saved radio button (sec or min)
		// Re-read on every bind, so the dialog shows what is stored now, not the value from
		// initialisation.
		if (shouldPersist())
		{
			if(minutes){
				mValue = Long.parseLong(this.getPersistedString(mDefault))/60000;
			}
			else{
				mValue = Long.parseLong(this.getPersistedString(mDefault))/1000;
			}			
		}
		editText = (EditText)view.findViewById(R.id.editTextPreferencesInterval);
		editText.setText(String.valueOf(mValue));

		radioGroup = (RadioGroup)view.findViewById(R.id.radioGroupPreferencesInterval);

		RadioButton minutesButton = (RadioButton)view.findViewById(R.id.radio0);
		RadioButton secondsButton = (RadioButton)view.findViewById(R.id.radio1);
		
		// radio0 is the minutes button and radio1 the seconds button; the one matching the saved
		// flag is pre-checked.
		if(minutes){
			minutesButton.setChecked(true);
		}
		else secondsButton.setChecked(true);
	}
	


	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		boolean shouldPersist = shouldPersist();
		try{
			// A cancelled dialog leaves both the value and the unit flag unchanged.
			if (shouldPersist&positiveResult)
			{
				// Empty or non-numeric text throws NumberFormatException, caught below, so nothing
				// is saved. Example: entering 5 gives 5000 here, and 300000 if minutes is checked.
				long interval = Long.parseLong(editText.getText().toString())*1000;
				if (radioGroup.getCheckedRadioButtonId()==R.id.radio0)
				{
					interval = interval*60;	//amount*1000*60(in minutes)
					prefManager.edit().putBoolean(MINUTES, true).commit();	//saving status of radio button minutes
				}
				else { 
					/* radio button seconds
					 * no changes in interval (already in seconds)
					 */
					prefManager.edit().putBoolean(MINUTES, false).commit();	//saving status of radio button seconds
				}
				// Listeners get the same millisecond string, after it has already been stored.
				persistString(String.valueOf(interval));
				callChangeListener(String.valueOf(interval));
			}
		}
		catch(NumberFormatException e){
			e.printStackTrace();
		}
	}
}
