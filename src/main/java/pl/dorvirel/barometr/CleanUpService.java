/*
 * Deletes stored pressure rows older than a retention period, which is read from preferences each
 * time the service handles an intent; the daily alarm set by the boot receiver starts it.
 */
package pl.dorvirel.barometr;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.dorvirel.barometr.barometer.providers.PressureProvider;

public class CleanUpService extends IntentService{
	
	static final String TAG = "CleanUpService";

	public CleanUpService() {
		super("CleanUpService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The retention period is a string of milliseconds, and the default 604800000 is seven
		// days; a value of zero or below turns deletion off.
		Long time = Long.valueOf(sharedPref.getString("deleteOldData", "604800000"));
		if (time > 0){
			String selection = "date < ?";
			// The cutoff is now minus the retention period, so with now at 1,000,000,000 ms and
			// seven days retention, rows dated before 395,200,000 ms are removed.
			String[] selectionArgs = {String.valueOf(System.currentTimeMillis()-time)};
			getContentResolver().delete(PressureProvider.CONTENT_URI, selection, selectionArgs);
		}
	}

}
