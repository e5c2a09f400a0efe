/*
 * Keeps pressure readings in a single SQLite table and serves them through the ContentProvider
 * calls. The uri argument is ignored, so every query, insert and delete works on that one table.
 * Inserts and deletes notify CONTENT_URI, and every cursor from query watches the same URI, so
 * lists and loaders reload after any change. The helper creates the schema when the database file
 * is first opened.
 */
package pl.dorvirel.barometr.barometer.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * One table of pressure readings: _id, pressure in hPa and date in milliseconds. Every change is
 * announced to the observers of CONTENT_URI.
 */
public class PressureProvider extends ContentProvider {

	private static final int VERSION = 1;
	private static final String DBNAME = "pressure.db";

	/**
	 * Holds the whole URI including its scheme, not just the authority, so CONTENT_URI parses
	 * straight from it.
	 */
	public static final String AUTHORITY = "content://pl.dorvirel.barometr.provider.pressure";
	public static final Uri CONTENT_URI = Uri.parse(AUTHORITY);
	public static final String TABLENAME = "Pressure";

	public static final String C_ID = "_id";
	public static final String C_PRESSURE = "pressure";
	public static final String C_DATE = "date";

	private DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection removes every row. The returned count is the number of rows removed.
		int rows = dbHelper.getWritableDatabase().delete(TABLENAME, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure; in that case nothing is announced and the
		// caller gets null.
		long id = dbHelper.getWritableDatabase().insert(TABLENAME, null, values);
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		// The new row id is appended to the URI, so id 5 gives CONTENT_URI followed by /5.
		return Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
	}

	/**
	 * The sort order may carry a LIMIT, e.g. "date DESC LIMIT 30".
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLENAME, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Ties the cursor to CONTENT_URI, which insert and delete notify, so anyone observing this
		// cursor learns of every later change.
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	protected final static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DBNAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created. _id autoincrements, pressure is
			// stored as a double and date as an integer.
			db.execSQL(String.format("Create table %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s DOUBLE, %s INTEGER)",
					TABLENAME, C_ID, C_PRESSURE, C_DATE));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
