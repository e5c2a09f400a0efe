/*
 * Holds static altimeter helpers. They convert a pressure reading to altitude against a reference
 * pressure, read the highest and lowest altitude of the latest record through the altimeter
 * content provider, and pick a table name that is not yet stored. They also build the recording
 * notification, which reopens the record screen, and read a color from preferences. The methods
 * share no state, so they can be called in any order.
 */
package pl.dorvirel.barometr.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.altimeter.AltimeterProvider;
import pl.dorvirel.barometr.altimeter.activities.AltimeterRecordActivity;

public class Functions {
    //Constants
    private static final float GRAVITY = 9.80665f;
    private static final float LAPSE_RATE = -0.0065f;
    private static final float GAS_CONSTANT = 287.053f;
    private static final float SEA_LEVEL_TEMPERATURE = 288.15f;


    public static final String QNH = "qnh";
    public static final String INTERVAL = "interval";



    /**
     * Uses the barometric formula with these SI constants: T0/L * ((p/p0)^(-L*R/g) - 1), where the
     * exponent is about 0.1903. Both pressures must be in the same unit. For example, 900 against
     * 1013.25 gives about 988 m, and equal pressures give 0. The int cast truncates toward zero,
     * so the returned float is always a whole number.
     */
    public static float getAltitude(float cPressure, float pressureZero) {
        float powerParam = ((-LAPSE_RATE) * GAS_CONSTANT) / GRAVITY;


        return (int) (SEA_LEVEL_TEMPERATURE / LAPSE_RATE * (Math.pow(cPressure / pressureZero, powerParam) - 1));
    }

    /**
     * Asks the provider's "latest" path for the aggregate column. It returns 0 when the cursor has
     * no row.
     */
    public static int getMaxFromLatest(Context context) {
        int altitude = 0;
        final String[] columns = {"max(altitude)"};
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(AltimeterProvider.RECORD_URI, "latest"),
                columns, null, null, null);
        if (cursor.moveToFirst()) {
            altitude = cursor.getInt(cursor.getColumnIndex(columns[0]));
        }
        cursor.close();
        return altitude;
    }

    /**
     * Works the same way as getMaxFromLatest, but for the minimum.
     */
    public static int getMinFromLatest(Context context) {
        int altitude = 0;
        final String[] columns = {"min(altitude)"};
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(AltimeterProvider.RECORD_URI, "latest"),
                columns, null, null, null);
        if (cursor.moveToFirst()) {
            altitude = cursor.getInt(cursor.getColumnIndex(columns[0]));
        }
        cursor.close();
        return altitude;
    }

    /**
     * Matches names with a LIKE selection. If the name is taken, it tries name(1), name(2) and so
     * on until a query returns no rows. For example, if "trip" and "trip(1)" exist, it returns
     * "trip(2)". An unused name comes back unchanged.
     */
    public static String checkFilename(String name, Context context) {
        final String[] columns = null;
        String[] args = {name};
        String projection = "name like ?";
        Cursor cursor = context.getContentResolver().query(AltimeterProvider.TABLENAMES_URI, columns, projection, args, null);
        String newName;
        int i;
        boolean found;

        // If there is already a name like the one passed
        if (cursor.getCount() > 0) {
            cursor.close();
            cursor = null;

            // Loop until a name is found that doesn't exist
            i = 1;
            newName = name;
            found = false;
            while (!found) {
                newName = name + "(" + i + ")";
                String[] args2 = {newName};
                cursor = context.getContentResolver().query(AltimeterProvider.TABLENAMES_URI, columns, projection, args2, null);
                // If no such name is found, exit
                if (cursor.getCount() == 0) {
                    found = true;
                }
                i++;
                cursor.close();
                cursor = null;
            }
        } else {
            newName = name;
        }

        // Only the else branch reaches here with an open cursor, because the loop nulls each
        // cursor after closing it.
        if (cursor != null) {
            cursor.close();
        }

        return newName;
    }

    public static Notification getNotification(int maxAlt, int minAlt, Context context) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ikona);
        Bitmap largeIcon = Bitmap.createScaledBitmap(icon, 128, 128, false);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(context.getResources().getString(R.string.altimeter))
                .setContentText(context.getString(R.string.recording)+"...")
                .setSmallIcon(R.drawable.ikona)
                .setLargeIcon(largeIcon)
                .setUsesChronometer(true);

        Intent resultIntent = new Intent(context, AltimeterRecordActivity.class);


        // Passes the fixed request code -1 with FLAG_UPDATE_CURRENT, so repeated calls update one
        // pending intent instead of adding new ones.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context.getApplicationContext(),
                        -1,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);



        return mBuilder.build();
    }

    /**
     * Falls back to defaultValue when the stored string is not a color Color.parseColor accepts.
     * If defaultValue is also invalid, the exception from the fallback call propagates.
     */
    public static int getIntColorFromPrefs(String prefKey, String defaultValue, SharedPreferences prefManager) {
        int result;
        try {
            result = Color.parseColor(prefManager.getString(prefKey,defaultValue));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            result = Color.parseColor(defaultValue);
        }
        return result;
    }
}
