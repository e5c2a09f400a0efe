/*
 * A settings screen for the DashClock extension, built entirely from the dash_clock_preferences
 * XML resource.
 */
package pl.dorvirel.barometr.dashClock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.dorvirel.barometr.R;

public class DashClockSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.dash_clock_preferences);
    }

}
