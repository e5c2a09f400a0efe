package pl.dorvirel.barometr.barometer.fragments;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Callbacks that let ExtendedListAdapter build rows, delete items and read ids without knowing the
 * table.
 */
public interface IExtendedListAdapterFunctions {
    /**
     * Convert cursort to View.
     *
     * @param cursor Cursor with appropriate data
     * @param inflater Inflater used to create the view
     * @return View filled with data
     */
    public View convertToView(Cursor cursor, LayoutInflater inflater);

    /**
     * Deletes the item with the given identifier.
     *
     * @param itemId Identified of item to be deleted
     * @return true if item was deleted
     */
    boolean delete(long itemId);

    /**
     * Method that returns the name of column with identifier
     */
    String getIdColumnName();
}
