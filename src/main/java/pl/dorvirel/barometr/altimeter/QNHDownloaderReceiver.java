/*
 * A broadcast receiver that schedules or cancels a repeating wakeup alarm which starts the QNH
 * downloader service. Two preferences drive it: an on/off switch and an interval in milliseconds.
 * The register action either reschedules or cancels according to the switch. Boot completion only
 * schedules, and only when the switch is on.
 */
package pl.dorvirel.barometr.altimeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import pl.dorvirel.barometr.altimeter.services.QNHDownloaderService;

public class QNHDownloaderReceiver extends BroadcastReceiver{

	public static final String ACTION_REGISTER_ALARM = "pl.dorvirel.intent.action.QNH_DOWNLOADER_RECEIVER";
	/**
	 * Recomputed on each broadcast.
	 */
	long interval;
	static final String TAG = "QnhDownloaderReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autoQueryEnabled = sharedPref.getBoolean("QNHDownloaderServiceOnOff", false);
		// Stored as a string of milliseconds; the default is one hour.
		interval = Long.parseLong(sharedPref.getString("QNHDownloaderServiceFrequency", "3600000"));

		Intent intentOpQnhDownloader = new Intent(context, QNHDownloaderService.class);
		// The same target and request code always yield a matching PendingIntent, so cancel finds
		// the alarm set by an earlier broadcast.
		PendingIntent operationQnhDownloaderService = PendingIntent.getService(context, -1, intentOpQnhDownloader, PendingIntent.FLAG_UPDATE_CURRENT);    
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Log.d(TAG, action+autoQueryEnabled);
		if(action.equals(ACTION_REGISTER_ALARM)){
			if(autoQueryEnabled){
				// The old alarm is cleared before rescheduling with the current interval.
				manager.cancel(operationQnhDownloaderService);
				// First run fires immediately; RTC_WAKEUP wakes the device, and the inexact repeat
				// lets the system shift the timing.
				manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval,operationQnhDownloaderService);
			}
			else manager.cancel(operationQnhDownloaderService);
		}
		else if(action.equals(Intent.ACTION_BOOT_COMPLETED)){ //called when system boots
			// Alarms do not survive a reboot, so they are registered again here.
			if(autoQueryEnabled){
				manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval,operationQnhDownloaderService);
			}
		}
	}

}
