/*
 * Shows the latest barometer reading as a DashClock extension. onInitialize subscribes to the
 * pressure provider's URI, so newly stored readings trigger onUpdateData. That method reads the
 * newest rows and formats the value in the user's units. It adds a trend arrow when the data is
 * recent, then publishes the status, the expanded title and a click intent chosen in preferences.
 */
package pl.dorvirel.barometr.dashClock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import pl.dorvirel.barometr.MainActivity;
import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.barometer.activities.ChartActivity;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;
import pl.dorvirel.barometr.barometer.services.PressureService;
import pl.dorvirel.barometr.utils.UnitGetter;

public class DashClock extends DashClockExtension {

    @Override
    protected void onInitialize(boolean isReconnect) {
        super.onInitialize(isReconnect);
        String[] uris = new String[1];
        uris[0] = PressureProvider.CONTENT_URI.toString();
        // A change to this URI makes DashClock call onUpdateData again, on top of its own
        // schedule.
        addWatchContentUris(uris);
    }

    @Override
    protected void onUpdateData(int reason) {
        boolean serviceOnOff = false;
        // "000" stays as the shown text when there are no rows or the refresh service is turned
        // off.
        String units_string = "", appender = "000", text_expand = "000";
        float units;
        int accuracy, trend;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        UnitGetter.Units unitSettings = UnitGetter.getUnits(this);
        units = unitSettings.units;
        // The digit count is the unit's decimals plus the user's extra from preferences; 1 + 2
        // gives 3, so a reading shows as "1013.250".
        accuracy = unitSettings.decimals + Integer.parseInt(sharedPref.getString("widget_pressure_accuracy_dc", "2"));
        units_string = unitSettings.unitsString;

        // Rows come newest first, so moveToFirst lands on the latest reading; up to 30 rows are
        // handed to the trend calculation.
        Cursor cursor = getContentResolver().query(PressureProvider.CONTENT_URI, null,
                null, null, "date DESC LIMIT 30");

        if (cursor.moveToFirst()) {
            serviceOnOff = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("refreshServiceOnOff", false);
            if (serviceOnOff) {


                appender = String.format("%." + accuracy + "f", cursor.getFloat(cursor.getColumnIndex("pressure")) * units);

                text_expand = appender + " " + units_string;

                // A stale reading still shows its value but gets no arrow. getTrend receives the
                // cursor still on the newest row, and a trend of 0 adds nothing.
                if (cursor.getFloat(cursor.getColumnIndex("date")) > (System.currentTimeMillis() - 17000000)) {
                    //jesli ostatni zapis w bazie jest maksymalnie sprzed 4h43m20s
                    trend = PressureService.getTrend(this, cursor);

                    switch (trend) {
                        case 0:
                            break;
                        case PressureService.UPTREND:
                            appender = appender + getResources().getString(R.string.arrow_up);
                            text_expand = text_expand + getResources().getString(R.string.arrow_up);
                            break;
                        case PressureService.DOWNTREND:
                            appender = appender + getResources().getString(R.string.arrow_down);
                            text_expand = text_expand + getResources().getString(R.string.arrow_down);
                            break;
                        case PressureService.HORIZONTALTREND:
                            appender = appender + getResources().getString(R.string.arrow_right);
                            text_expand = text_expand + getResources().getString(R.string.arrow_right);
                            break;
                    }
                }
            }
        }

        int action = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).
                getString("dashClockClickAction", "1"));

        // Action values other than 1 and 2 leave the click intent null.
        Intent myIntent = null;
        switch (action) {
            case 1:
                myIntent = new Intent(this, MainActivity.class);
                break;
            case 2:
                myIntent = new Intent(this, ChartActivity.class);
                break;
        }
        publishUpdate(new ExtensionData()
                .visible(true)
                .icon(R.drawable.dash_icon)
                .status(appender)
                .clickIntent(myIntent)
                .expandedTitle(text_expand));

        // The cursor is closed only after publishing, because the trend step reads from it.
        if (cursor != null)
            cursor.close();

    }

}
