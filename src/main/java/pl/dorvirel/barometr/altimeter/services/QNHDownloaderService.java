/*
 * Fetches current conditions for a configured airport code and stores the returned pressure as the
 * "qnh" preference. Both altimeter services listen for that preference and reload it.
 * IntentService handles each intent on its worker thread, one at a time, and a partial wake lock
 * is held from the start of the request until both the connected and the offline paths end. Any
 * exception is printed, and the stored qnh is left unchanged.
 */
package pl.dorvirel.barometr.altimeter.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import pl.dorvirel.barometr.altimeter.airportLocator.Airport;
import pl.dorvirel.barometr.altimeter.airportLocator.AirportLocator;

public class QNHDownloaderService extends IntentService {

    private PowerManager.WakeLock mWakeLock;

    public QNHDownloaderService() {
        super("QNHDownloaderService");
    }

    private static final String TAG = "QnhDownloaderService";

    @Override
    public void onCreate() {
        super.onCreate();
        mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        acquireWakeLock();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // trim() drops surrounding whitespace from a user-entered code before the lookup; "EPKK"
        // is used when none is stored.
        String icao = prefs.getString("altimeter_icao_code", "EPKK").trim();
        final ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active connected network, no request is made and the stored qnh remains.
        if (netInfo != null && netInfo.isConnected()) {
            Airport airport;
            try {
                airport = AirportLocator.getLatestAirportConditionsForGivenICAO(icao);
                // A null result leaves the previous qnh in place.
                if (airport != null) {
                    PreferenceManager
                            .getDefaultSharedPreferences(QNHDownloaderService.this)
                            .edit()
                            .putFloat("qnh", airport.getPressure()).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            releaseWakeLock();
        } else {
            releaseWakeLock();
        }
    }

    private void acquireWakeLock() {
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
