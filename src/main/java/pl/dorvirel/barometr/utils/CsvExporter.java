/*
 * Writes stored barometer or altimeter readings to CSV files in an app folder at the root of
 * external storage, and returns one of the status constants. Each export checks for data before
 * checking storage and converts values with the user's unit factor. It builds the whole file in
 * memory, with one header and one row per record, and writes it in one go. It then asks the media
 * scanner to index the new file.
 */
package pl.dorvirel.barometr.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.altimeter.AltimeterProvider;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;

public class CsvExporter {

    /**
     * Result codes returned by both export methods.
     */
    public static final int SUCCESFULLY_SAVED = 1;
    public static final int EXTERNALSTORAGENOTAVAILABLE = 2;
    public static final int EXPORTINGFAILED = 3;
    public static final int NODATATOEXPORT = 4;
    /**
     * Used for content queries, strings, preferences and the media broadcast.
     */
    private Context context;

    public CsvExporter(Context context) {
        this.context = context;
    }

    /**
     * Exports every pressure row, in provider order since no sort is given, to <fileName>.csv; an
     * empty name falls back to the folder's name. Returns NODATATOEXPORT for an empty table,
     * EXTERNALSTORAGENOTAVAILABLE unless storage is mounted, and EXPORTINGFAILED if writing
     * throws.
     */
    public int exportPressure(String fileName) {
        Cursor cursor = context.getContentResolver().query(PressureProvider.CONTENT_URI, null,
                null, null, null);
        if (fileName.equals("")) {
            fileName = context.getString(R.string.folder_name);
        }
        // Data is checked before storage, so an empty table reports NODATATOEXPORT even with no
        // storage mounted.
        if (cursor.moveToFirst()) {
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return EXTERNALSTORAGENOTAVAILABLE;
            } else {
                UnitGetter.Units unitSettings = UnitGetter.getUnits(context);
                float units = unitSettings.units;
                String units_string = unitSettings.unitsString;


                StringBuilder sb = new StringBuilder();

                //creating folder
                File f = new File(Environment.getExternalStorageDirectory(), "/" + context.getString(R.string.folder_name));
                // mkdir creates one level under the storage root. If it fails, opening the stream
                // throws and the method returns EXPORTINGFAILED.
                if (!f.exists()) {
                    f.mkdir();
                }
                // A file with the same name is overwritten, because FileOutputStream opens without
                // append.
                File file = new File(f, fileName + ".csv");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.getDefault());

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);

                    Date dateCurrent = new Date();

                    // %f gives six decimals and the default locale's decimal mark; 1013.25 hPa
                    // with factor 1 becomes "1013.250000" or "1013,250000".
                    String pressureCurrent = String.format(Locale.getDefault(), "%f", cursor.getFloat(
                            cursor.getColumnIndex("pressure")) * units);

                    // a decimal comma in the values forces a semicolon separator
                    final String separator = (pressureCurrent.indexOf(",") != -1)?";":",";
                    // The header uses the rows' separator, and the unit label ends with a space
                    // before ')'.
                    sb.append("_id" + separator);
                    sb.append("date" + separator);
                    sb.append("Time in millis" + separator);
                    sb.append("pressure (" + units_string + " )\n");

                    // Each row holds the id, the local "yyyy-MM-dd HH:mm" time, the raw epoch
                    // millis and the converted value, all using the separator chosen once from the
                    // first row.
                    do {
                        sb.append(cursor.getInt(cursor.getColumnIndex("_id")) + separator);
                        dateCurrent.setTime(cursor.getLong(cursor.getColumnIndex("date")));
                        sb.append(sdf.format(dateCurrent) +  separator);
                        sb.append(cursor.getLong(cursor.getColumnIndex("date")) + separator);

                        pressureCurrent = String.format(Locale.getDefault(), "%f", cursor.getFloat(
                                cursor.getColumnIndex("pressure")) * units);
                        sb.append(pressureCurrent +"\n");
                    } while (cursor.moveToNext());
                    // getBytes uses the platform's default charset, and the full text is held in
                    // memory, so its size grows with the row count.
                    fos.write(sb.toString().getBytes());
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return EXPORTINGFAILED;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return EXPORTINGFAILED;
                } catch (IOException e) {
                    e.printStackTrace();
                    return EXPORTINGFAILED;
                }

                // Sent only after a successful write, so the media scanner indexes the file and
                // other apps can see it.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        } else {
            return NODATATOEXPORT;
        }
        return SUCCESFULLY_SAVED;
    }

    /**
     * Exports one altitude recording. The id selects a name from the names table, and that name
     * becomes the file name. The records then come from "table_<id>", oldest first. NODATATOEXPORT
     * is returned both for an unknown id and for an empty recording.
     */
    public int exportAltitude(long id) {

        String projection[] = {"name"};
        String selection = "_id =?";
        String selectionArgs[] = {String.valueOf(id)};
        String name;

        Cursor cursor = context.getContentResolver().query(AltimeterProvider.TABLENAMES_URI, projection,
                selection, selectionArgs, null);

        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
            // The name cursor is closed here because the variable is reused for the record query.
            cursor.close();
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return EXTERNALSTORAGENOTAVAILABLE;
            } else {
                final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String units_string = "";
                float units = 1;

                // Values other than 1 and 2 keep factor 1 and an empty unit label.
                int index = Integer.parseInt(sharedPref.getString("altimeter_units", "1")); // 1 - meters, 2 - feet

                switch (index) {
                    case 1:
                        units = 1F;
                        units_string = "m";
                        break;
                    case 2:
                        // Metres are multiplied by 3.28, so 100 m is written as 328.000000 ft.
                        units = 3.28F;
                        units_string = "ft";
                        break;
                }
                StringBuilder sb = new StringBuilder();
                File f = new File(Environment.getExternalStorageDirectory(), "/" + context
                        .getString(R.string.folder_name));
                if (!f.exists()) {
                    f.mkdir();
                }
                File file = new File(f, name + ".csv");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                        Locale.getDefault());

                // Records are sorted by date ascending here, unlike the pressure export.
                cursor = context.getContentResolver().query(Uri.withAppendedPath(AltimeterProvider.RECORD_URI,
                        "table_" + id), null, null, null, "date ASC");

                if (cursor.moveToFirst()) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);

                        Date dateCurrent = new Date();

                        String altitudeCurrent = String.format(Locale.getDefault(), "%f", cursor.getFloat(
                                cursor.getColumnIndex("altitude")) * units);

                        // a decimal comma in the values forces a semicolon separator
                        final String separator = (altitudeCurrent.indexOf(",") != -1)?";":",";
                        // The same decimal-mark rule picks the separator, and the header uses it
                        // the same way as the pressure file.
                        sb.append("_id" + separator);
                        sb.append("date" + separator);
                        sb.append("Time in millis" + separator);
                        sb.append("altitude (" + units_string + " )\n");

                        do {
                            sb.append(cursor.getInt(cursor.getColumnIndex("_id")) +  separator);
                            dateCurrent.setTime(cursor.getLong(cursor.getColumnIndex("date")));
                            sb.append(sdf.format(dateCurrent) + separator);
                            sb.append(cursor.getLong(cursor.getColumnIndex("date")) + separator);

                            altitudeCurrent = String.format(Locale.getDefault(), "%f", cursor.getFloat(
                                    cursor.getColumnIndex("altitude")) * units);
                            sb.append(altitudeCurrent +"\n");

                        } while (cursor.moveToNext());
                        fos.write(sb.toString().getBytes());
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return EXPORTINGFAILED;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return EXPORTINGFAILED;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return EXPORTINGFAILED;
                    }
                    // Broadcast only after the file is written; an early return skips it.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    cursor.close();

                } else return NODATATOEXPORT;
            }
        } else return NODATATOEXPORT;

        return SUCCESFULLY_SAVED;
    }
}
