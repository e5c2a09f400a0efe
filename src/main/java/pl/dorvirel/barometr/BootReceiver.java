/*
 * Schedules or cancels two repeating alarms whenever the device finishes booting or the
 * register-alarm broadcast arrives. One alarm starts the pressure service with an update action at
 * a user-chosen interval, and the other starts the clean-up service once a day. Both branches read
 * the same two preferences on every call, so a changed setting only takes effect when this
 * receiver runs again.
 */
package pl.dorvirel.barometr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import pl.dorvirel.barometr.barometer.services.PressureService;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Action sent to re-apply the alarm settings; unlike the boot branch, its branch also cancels
	 * both alarms when refresh is turned off.
	 */
	public final static String ACTION_REGISTER_ALARM = "pl.dorvirel.intent.action.REGISTERALARMMANAGER";
	static final String TAG = "BootReceiver";
	long interval;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean refreshEnabled = sharedPref.getBoolean("refreshServiceOnOff",
				false);
		// The interval preference is stored as a string of milliseconds, and the default 3600000
		// is one hour.
		interval = Long.parseLong(sharedPref.getString(
				"refreshServiceFrequency", "3600000"));
		Intent intentOpPressureService = new Intent(context,
				PressureService.class);
		intentOpPressureService.setAction(PressureService.ACTION_UPDATE);
		Intent intentOpCleanUpService = new Intent(context, CleanUpService.class);
		// FLAG_UPDATE_CURRENT keeps the same PendingIntent identity across calls, so the cancel
		// and set calls below match alarms registered earlier.
		PendingIntent operationPressureService = PendingIntent.getService(
				context, -1, intentOpPressureService,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent operationCleanUpService = PendingIntent.getService(
				context, -1, intentOpCleanUpService,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Log.d(TAG, action + "" + refreshEnabled);
		if (action.equals(ACTION_REGISTER_ALARM)) {
			if (refreshEnabled) {
				// Drops the earlier pressure alarm before it is set again with the interval just
				// read.
				manager.cancel(operationPressureService);
				// RTC_WAKEUP wakes the device and the first firing is due now; the clean-up alarm
				// below uses RTC, so it waits until the device is awake anyway.
				manager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis(), interval,
						operationPressureService);
				manager.setInexactRepeating(AlarmManager.RTC,
						System.currentTimeMillis(),
						AlarmManager.INTERVAL_DAY,
						operationCleanUpService);

			} else {
				manager.cancel(operationPressureService);
				manager.cancel(operationCleanUpService);
			}
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Alarms do not survive a reboot, so there is nothing to cancel here; they are only
			// registered again when refresh is enabled.
			if (refreshEnabled) {
				manager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis(), interval,
						operationPressureService);
				manager.setInexactRepeating(AlarmManager.RTC,
						System.currentTimeMillis(),
						AlarmManager.INTERVAL_DAY,
						operationCleanUpService);
			}

		}
	}
}
