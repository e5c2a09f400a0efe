/*
 * Shows every stored pressure reading, newest first, through a CursorLoader and an
 * ExtendedListAdapter. Each row shows the pressure in the chosen unit and a timestamp. Rows can be
 * multi-selected in an action mode that collects their ids. The delete action copies those ids to
 * a DeleteTask, which deletes each one through the adapter in the background and then restarts the
 * loader to refresh the list.
 */
package pl.dorvirel.barometr.barometer.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.barometer.providers.PressureProvider;
import pl.dorvirel.barometr.utils.UnitGetter;

public class PressureListFragment extends ListFragment implements AbsListView.MultiChoiceModeListener, LoaderManager.LoaderCallbacks<Cursor> {
    public final static String TAG = "PressureListFragment";
    /**
     * Identifies the single loader; both initLoader and restartLoader use this id.
     */
    private final static int Loader_ID = 10;
    private ExtendedListAdapter mAdapter;
    /**
     * Ids of the rows currently checked in the action mode.
     */
    private List<Long> mCheckedItemsList;
    private SimpleDateFormat mDateFormatter;

    public PressureListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // Unit settings are read once here, so a unit change takes effect only when the fragment
        // is created again.
        final UnitGetter.Units unitSettings = UnitGetter.getUnits(getActivity());
        // The deletes run in the background, where the fragment may already be detached.
        final Context context = getActivity().getApplicationContext();

        // The adapter starts with no cursor and shows an empty list until onLoadFinished supplies
        // one.
        mAdapter = new ExtendedListAdapter(
                new IExtendedListAdapterFunctions() {
                    @Override
                    public boolean delete(long itemId) {
                        String where = "_id = ?";
                        String[] selectionArgs = {String.valueOf(itemId)};
                        // Deletes by _id through the provider; success means at least one row was
                        // removed.
                        int rowsDeleted = context.getContentResolver().delete(PressureProvider.CONTENT_URI, where, selectionArgs);
                        return rowsDeleted > 0;
                    }

                    @Override
                    public View convertToView(Cursor cursor, LayoutInflater inflater) {
                        View v = inflater.inflate(R.layout.row_fragment_pressure_list, null);

                        TextView pressureTextView = (TextView) v.findViewById(R.id.row_fragment_pressure_list_pressure);
                        float pressure = cursor.getFloat(cursor.getColumnIndexOrThrow("pressure"));
                        pressure *= unitSettings.units;

                        // Shows two decimals followed by the unit text: a converted value of
                        // 1013.2 shows as "1013.20 " plus the unit string.
                        pressureTextView.setText(String.format("%.2f " + unitSettings.unitsString, pressure));

                        TextView date = (TextView) v.findViewById(R.id.row_fragment_pressure_list_date);
                        // The date column is a millisecond timestamp, formatted as "yyyy-MM-dd
                        // HH:mm".
                        date.setText(mDateFormatter.format(cursor.getLong(cursor.getColumnIndexOrThrow("date"))));

                        return v;
                    }

                    @Override
                    public String getIdColumnName() {
                        return "_id";
                    }
                },
                null,
                getLayoutInflater(savedInstanceState)
        );

        mCheckedItemsList = new ArrayList<>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        listView.setAdapter(mAdapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, instead of querying again.
        getLoaderManager().initLoader(Loader_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection loads all columns, including _id and the pressure and date columns
        // that the rows read.
        return new CursorLoader(
                getActivity(),
                PressureProvider.CONTENT_URI,
                null,
                null,
                null,
                "date DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // setCursor clears the view cache and refreshes the list.
        mAdapter.setCursor(data);
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A null cursor empties the list while the loader's data is released.
        mAdapter.setCursor(null);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if (checked) {
            mCheckedItemsList.add(id);
        } else {
            // Because id is a primitive long, it is boxed and removed as a value rather than used
            // as a list index.
            mCheckedItemsList.remove(id);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.fragment_pressure_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False means the menu created in onCreateActionMode needs no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.fragment_pressure_list_action_menu_delete:
                // The ids are copied because mode.finish() leads to onDestroyActionMode, which
                // clears mCheckedItemsList before the task runs.
                new DeleteTask(new ArrayList<Long>(mCheckedItemsList)).execute();

                mode.finish();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ends the selection so the next action mode starts with no ids.
        mCheckedItemsList.clear();
    }

    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        private final List<Long> toDeleteList;

        private DeleteTask(List<Long> toDeleteList) {
            this.toDeleteList = toDeleteList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each id is deleted with its own provider call through the adapter's functions.
            for (long l : toDeleteList) {
                mAdapter.deleteItem(l);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The cursor is reloaded only after all deletions finish, so the list updates once. A
            // fragment left meanwhile has no loader to restart.
            if (isAdded()) getLoaderManager().restartLoader(Loader_ID, null, PressureListFragment.this);
        }
    }
}
