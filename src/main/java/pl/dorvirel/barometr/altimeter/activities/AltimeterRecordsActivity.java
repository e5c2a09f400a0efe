/*
 * Lists saved altitude recordings, newest first, through a CursorLoader over the provider's
 * table-names URI. Tapping a row opens AltimeterRecordFromListActivity with that row's id.
 * Long-pressing starts a multi-choice action mode that collects row ids in selected. The mode
 * offers delete (after a confirmation dialog, run by DeleteTask), rename (through
 * ExportDialogFragment, answered in onExportDialogPositiveClick) and CSV export (ExportTask).
 * selected is created when the action mode starts and set to null after a delete or rename. Both
 * of those end the mode and restart the loader so the list is re-queried.
 */
package pl.dorvirel.barometr.altimeter.activities;

import android.app.DialogFragment;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.dorvirel.barometr.ConfirmationDialogFragment;
import pl.dorvirel.barometr.ExportDialogFragment;
import pl.dorvirel.barometr.IExportDialogListener;
import pl.dorvirel.barometr.INoticeDialogListener;
import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.altimeter.AltimeterProvider;
import pl.dorvirel.barometr.utils.CsvExporter;
import pl.dorvirel.barometr.utils.Functions;

public class AltimeterRecordsActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener, IExportDialogListener, INoticeDialogListener {
	/**
	 * Argument key that carries the current name into the rename dialog.
	 */
	public final static String TO_RENAME = "toRename";
	/**
	 * Kept so background tasks and dialog callbacks can end the action mode once their work is
	 * done.
	 */
	private ActionMode mode;
	private ListView listView;
	private MenuItem itemRename;
	private MenuItem deleteItem;
	/**
	 * Row ids currently checked, in the order they were checked; rename and the rename callback
	 * use only the first one.
	 */
	private List<Long> selected;
	/**
	 * The same loader id is passed to initLoader and restartLoader, so refreshList replaces this
	 * loader rather than adding another.
	 */
	private static final int STATUS_LOADER = 500;
	private SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = getListView();
		listView.setBackgroundColor(Color.BLACK);
		// "date" appears twice because one column fills two views, an absolute date and a relative
		// age. VIEW_BINDER tells them apart by view id.
		String[] from = { "name", "date", "date" };
		adapter = new SimpleCursorAdapter(this, R.layout.row_records, null,
				from, new int[] { R.id.textViewRecordsName,
						R.id.textViewRecordsDate, R.id.textViewRecordsAgo }, 0);
		adapter.setViewBinder(VIEW_BINDER);
		listView.setAdapter(adapter);

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(this);
		listView.setOnItemClickListener(this);
		getLoaderManager().initLoader(STATUS_LOADER, null, this);

	}

	private void refreshList() {
		getLoaderManager().restartLoader(STATUS_LOADER, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, AltimeterProvider.TABLENAMES_URI, null,
				null, null, "date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The adapter takes the loader's cursor; the loader, not this activity, owns and closes
		// it.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clearing the cursor when the loader resets keeps the adapter from holding a cursor that
		// is about to close.
		adapter.swapCursor(null);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		if (item.getItemId() == R.id.item_records_discard) {
			DialogFragment newFragment = new ConfirmationDialogFragment();
			newFragment.show(getFragmentManager(), "deleterecord");
		} else if (item.getItemId() == R.id.item_records_editname) {
			DialogFragment dialogfragment = new ExportDialogFragment();
			// The dialog is pre-filled with the record's current name, or an empty string if no
			// row matches.
			String name = "";
			String[] projection = { "name" };
			String[] selectionArgs = { String.valueOf(selected.get(0)) };
			Cursor cursor = getContentResolver().query(
					AltimeterProvider.TABLENAMES_URI, projection, "_id =?", selectionArgs, null);
			if (cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex(projection[0]));
			}
			cursor.close();
			Bundle args = new Bundle();
			args.putString(TO_RENAME, name);
			dialogfragment.setArguments(args);
			dialogfragment.show(getFragmentManager(), "rename");
		} else if (item.getItemId() == R.id.item_records_export) {
			// ExportTask copies selected when it is constructed here, on the UI thread.
			ExportTask task = new ExportTask(item);
			task.execute();
		}
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		this.mode = mode;
		// A fresh list for each action mode, so checks from an earlier mode do not carry over.
		selected = new ArrayList<Long>();
		getMenuInflater().inflate(R.menu.activity_records, menu);
		itemRename = menu.findItem(R.id.item_records_editname);
		deleteItem = menu.findItem(R.id.item_records_discard);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		if (checked) {
			selected.add(id);
		} else {
			// indexOf boxes the id to Long and finds it by value; the entry is then removed by its
			// position.
			selected.remove(selected.indexOf(id));
		}
		// Rename acts only on selected.get(0), so it is hidden while two or more rows are checked.
		if (selected.size() > 1) {
			itemRename.setVisible(false);
		} else {
			itemRename.setVisible(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Intent intent = new Intent(this, AltimeterRecordFromListActivity.class);
		intent.putExtra(AltimeterRecordFromListActivity.RECORD_ID, id);
		startActivity(intent);
	}

	/**
	 * Deletes each copied id from the table-names URI, one row at a time, off the UI thread. A
	 * progress bar replaces the delete icon meanwhile. When the task finishes it clears the
	 * selection, ends the mode and reloads the list.
	 */
	private class DeleteTask extends AsyncTask<String, Void, Void> {
		// Copied on the UI thread, where rows may still be checked while the task runs.
		private final List<Long> ids = new ArrayList<Long>(selected);

		@Override
		protected void onPreExecute() {
			deleteItem.setActionView(R.layout.progressbar);
			deleteItem.expandActionView();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			for (long id : ids) {
				String[] selectionArgs = { String.valueOf(id) };
				getContentResolver().delete(AltimeterProvider.TABLENAMES_URI,
						"_id = ?", selectionArgs);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			deleteItem.collapseActionView();
			deleteItem.setActionView(null);
			selected = null;
			mode.finish();
			refreshList();
			super.onPostExecute(result);
		}
	}

	/**
	 * Exports the copied ids one by one with CsvExporter and stops at the first code greater than
	 * SUCCESFULLY_SAVED. The toast then reports that code, or else the last one.
	 */
	private class ExportTask extends AsyncTask<String, Void, int[]> {
		private MenuItem item;
		// Copied on the UI thread, where rows may still be checked while the task runs.
		private final List<Long> ids = new ArrayList<Long>(selected);
		
		public ExportTask(MenuItem item) {
			this.item = item;
		}
		@Override
		protected void onPreExecute() {
			item.setActionView(R.layout.progressbar);
			item.expandActionView();
			super.onPreExecute();
		}

		@Override
		protected int[] doInBackground(String... params) {
			CsvExporter exporter = new CsvExporter(getApplicationContext());
			int result[] = new int[1];
			// with nothing selected the result stays "no data to export"
			result[0] = CsvExporter.NODATATOEXPORT;
			for (long id : ids) {
				
				result[0] = exporter.exportAltitude(id);
				if (result[0]>CsvExporter.SUCCESFULLY_SAVED) {
					return result;
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(int[] result) {
			Context context = getApplicationContext();
			String message = "";
			// A code outside these four cases shows a toast with an empty message.
			switch (result[0]) {
			case CsvExporter.SUCCESFULLY_SAVED: 
				message=getApplicationContext().getString(
						R.string.toast_saved_successfully)
						+ " "
						+ getApplicationContext().getString(R.string.folder_name)
						+ "/";
				break;
			case CsvExporter.EXTERNALSTORAGENOTAVAILABLE:
				message=getApplicationContext().getString(
						R.string.external_storage_not_available);
				break;
			case CsvExporter.EXPORTINGFAILED:
				message=getApplicationContext().getString(
						R.string.error);
				break;
			case CsvExporter.NODATATOEXPORT:
				message=getApplicationContext().getString(
						R.string.no_data_to_export);
				break;
			}
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			item.collapseActionView();
			item.setActionView(null);
			// Unlike the rename and delete paths, export leaves selected in place and does not
			// reload the list.
			mode.finish();
			super.onPostExecute(result);
		}
	}

	/**
	 * A single static binder shared by every instance. Both date views read the same "date" column
	 * and treat it as milliseconds. Returning false for any other view lets the adapter bind the
	 * name text itself.
	 */
	private static final SimpleCursorAdapter.ViewBinder VIEW_BINDER = new SimpleCursorAdapter.ViewBinder() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.getDefault());

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean handled = true;
			if (view.getId() == R.id.textViewRecordsAgo) {
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				// Gives wording relative to now, such as "3 hours ago".
				CharSequence relativetime = DateUtils.getRelativeTimeSpanString(
						date);
				((TextView) view).setText(relativetime);
			} else if (view.getId() == R.id.textViewRecordsDate) {
				((TextView) view).setText(formatter.format(cursor.getLong(cursor
						.getColumnIndex("date"))));
			} else {
				handled = false;
			}
			return handled;
		}
	};

	@Override
	public void onExportDialogPositiveClick(DialogFragment dialog, String filename) {
		
		// The entered name goes through Functions.checkFilename before it is stored.
		filename = Functions.checkFilename(filename, AltimeterRecordsActivity.this);
		
		ContentValues values = new ContentValues();
			values.put("name", filename);
			// Only the first selected row is renamed; the rename item is visible only when one row
			// or none is checked.
			String[] selectionArgs={String.valueOf(selected.get(0))};
			getContentResolver().update(AltimeterProvider.TABLENAMES_URI, values, "_id =?",selectionArgs );
		selected=null;
		mode.finish();
		
		refreshList();
	}

	@Override
	public void onExportDialogNegativeClick(DialogFragment dialog) {
		// cancel, do nothing
		
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		
		// Runs after the user confirms the delete dialog. The "" argument is ignored, since
		// doInBackground reads its own copied ids.
		new DeleteTask().execute("");
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		//cancel, do nothing
		
		
	}

}
