/*
 * A content provider over a SQLite database with one Records table of sessions plus one sample
 * table per session, named "table_" followed by the session id. Sessions are addressed through
 * TABLENAMES_URI and samples through the record authority. Inserting a session also creates its
 * sample table. Inserting a sample writes to the session with the greatest date. Queries on the
 * record authority take the table name from the last path segment, or resolve "latest" to the
 * newest session. Deleting sessions drops their sample tables before removing the rows. The db
 * field is reassigned from the helper on every call.
 */
package pl.dorvirel.barometr.altimeter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class AltimeterProvider extends ContentProvider {

	private static final int VERSION = 1;
	private static final String DBNAME = "altitude.db";

	//TABLENAMES
	public static final String AUTHORITY_TABLENAMES = "content://pl.dorvirel.barometr.provider.altimeter.tables";
	public static final String TABLENAME_RECORDS = "Records";
	public static final Uri TABLENAMES_URI = Uri.parse(AUTHORITY_TABLENAMES);

	public static final String C_ID = "_id";
	public static final String C_NAME = "name";
	public static final String C_DATE = "date";
	public static final String C_UPTIME = "uptime";

	//TABLENAME_RECORD
	public static final String AUTHORITY_RECORD = "content://pl.dorvirel.barometr.provider.altimeter.record";
	public static final String C_ALTITUDE = "altitude";
	public static final Uri RECORD_URI = Uri.parse(AUTHORITY_RECORD);


	private DatabaseHelper dbHelper;
	/**
	 * Shared by all operations and overwritten by each one.
	 */
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// No database is opened here; the helper opens it on the first get*Database call.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int rows = 0;

		// Deleting sessions also drops their sample tables, named from the ids the selection
		// matches, so those are read before the rows go.
		if(uri.equals(AltimeterProvider.TABLENAMES_URI)){
			db = dbHelper.getWritableDatabase();
			Cursor ids = db.query(TABLENAME_RECORDS, new String[]{C_ID}, selection, selectionArgs, null, null, null);
			while(ids.moveToNext()){
				try{
					// If a sample table is already gone, the SQLException is logged and the loop
					// continues, so the remaining tables and the session rows are still removed.
					db.execSQL("Drop table "+quoteIdentifier("table_"+ids.getString(0)));
				}
				catch(SQLException sqle){
					sqle.printStackTrace();
				}
			}
			ids.close();
			// The returned count covers session rows only, not dropped tables; any other URI
			// returns 0.
			rows = db.delete(AltimeterProvider.TABLENAME_RECORDS, selection, selectionArgs);

		}
		return rows;
	}

	@Override
	public String getType(Uri uri) {

		// Returns null for every URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		db = dbHelper.getWritableDatabase();
		if (uri.equals(TABLENAMES_URI)){
			id = db.insert(AltimeterProvider.TABLENAME_RECORDS, null, values);
			// On a failed insert (-1) the URI is returned unchanged and no sample table is made.
			if(id!=-1){
				// Example: session id 7 returns .../tables/7 and creates table_7 with _id,
				// altitude and date columns.
				uri = Uri.withAppendedPath(uri, Long.toString(id));
				String tablename = "table_"+id;			

				String createTableString = String.format("Create table %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s DOUBLE, %s INTEGER)", tablename, AltimeterProvider.C_ID, AltimeterProvider.C_ALTITUDE, AltimeterProvider.C_DATE);
				db.execSQL(createTableString);
			}
		}
		else if(uri.equals(RECORD_URI)){
			
			String[] columns = {C_ID};

			// The LIMIT rides inside the orderBy argument, so this fetches the single session with
			// the greatest date.
			Cursor cursor = db.query(TABLENAME_RECORDS, columns, null, null, null, null, "date DESC LIMIT 1");
			// With no sessions nothing is inserted and RECORD_URI comes back without an id.
			if(cursor.moveToFirst()){
				String tablename = "table_"+ cursor.getString(cursor.getColumnIndex(C_ID));
				long currentid = db.insert(tablename, null, values);
				if(currentid!=-1){
					uri = Uri.withAppendedPath(uri, Long.toString(currentid));
				}
			}
			if (cursor!=null){
				cursor.close();
			}
		}
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;		
		db = dbHelper.getReadableDatabase();
		// Only the authority is compared, so any path works; e.g. .../record/table_7 reads
		// table_7.
		if(uri.getEncodedAuthority().equals(RECORD_URI.getAuthority())){
			String tablename = uri.getLastPathSegment();
			if(tablename.equals("latest")){
				String[] columns = {C_ID};
				Cursor latestRecord = db.query(TABLENAME_RECORDS, columns, null, null, null, null, "date DESC LIMIT 1");
				if(latestRecord.moveToFirst()){
					
					tablename = "table_"+ latestRecord.getString(latestRecord.getColumnIndex(C_ID));

				}
				else {
					latestRecord.close();
					// No session exists yet, so there is no table to read.
					return null;
				}
				latestRecord.close();
			}
			cursor = db.query(quoteIdentifier(tablename), projection, selection, selectionArgs, null, null, sortOrder);

		}
		else if(uri.getEncodedAuthority().equals(TABLENAMES_URI.getAuthority())){
			cursor = db.query(AltimeterProvider.TABLENAME_RECORDS, projection, selection, selectionArgs, null, null, sortOrder);
		}
		return cursor;
	}

	/**
	 * Wraps the name in double quotes and doubles any inner quote, e.g. a"b becomes "a""b", so the
	 * path segment is taken as one identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rows = 0;
		db = dbHelper.getWritableDatabase();
		if(uri.equals(TABLENAMES_URI))
		{
			// Only session rows can be updated; other URIs return 0.
			rows = db.update(TABLENAME_RECORDS, values, selection, selectionArgs);
		}
		return rows;
	}






	protected final static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DBNAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates only Records (_id, name TEXT, date INTEGER, uptime TEXT); sample tables are
			// made in insert.
			String createTableString = String.format("Create table %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s TEXT)", AltimeterProvider.TABLENAME_RECORDS, AltimeterProvider.C_ID, AltimeterProvider.C_NAME, AltimeterProvider.C_DATE, AltimeterProvider.C_UPTIME);
			db.execSQL(createTableString);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}





}
