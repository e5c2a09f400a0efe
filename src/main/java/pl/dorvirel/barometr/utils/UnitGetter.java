/*
 * Reads the pressure unit choice and the correction from default shared preferences and returns
 * them, with a display label and a decimal count, as an immutable-style Units value.
 */
package pl.dorvirel.barometr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.dorvirel.barometr.R;

public class UnitGetter {
    public static Units getUnits(Context context) {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        final float correction = prefManager.getFloat("correctionNew", 0);
        float units = 0;
        int decimals = 0;
        // The "units" preference is stored as a string. A non-numeric value throws
        // NumberFormatException. A number outside 1 to 5 leaves the factor at 0, and the label
        // lookup at unitNo-1 can go out of bounds. For example, "3" gives factor 0.0295, 1 decimal
        // and the third label.
        final int unitNo = Integer.parseInt(prefManager.getString("units", "1"));
        switch (unitNo) {
            case 1: units=1f; break;
            case 2: units=0.75f; break;
            case 3: units=0.0295f; decimals=1;break;
            case 4: units=1f; break;
            case 5: units=0.0009869f; decimals=3; break;
        }
        String unitsString = context.getResources().getStringArray(R.array.settings_pressure_units)[unitNo-1];

        return new Units(units, unitsString, decimals, correction);
    }

    public static class Units {
        public final float units;
        public final String unitsString;
        /**
         * Unlike the other fields, this one is not final, so holders can change it.
         */
        public int decimals;
        public final float correction;

        /**
         * Private, so getUnits is the only place instances are made.
         */
        private Units(float units, String unitsString, int decimals, float correction) {
            this.units = units;
            this.unitsString = unitsString;
            this.decimals = decimals;
            this.correction = correction;
        }
    }
}
