/*
 * A list adapter that reads its rows from a cursor and hands row building, the id column name and
 * deletion to an IExtendedListAdapterFunctions. Every built row view is cached by position in an
 * LruCache and returned again instead of using convertView. setCursor clears that cache so no view
 * from an earlier cursor is shown.
 */
package pl.dorvirel.barometr.barometer.fragments;

import android.database.Cursor;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ExtendedListAdapter extends BaseAdapter {
    private static final String TAG = "ExtendedListAdapter";
    /**
     * Maximum heap in KiB. LruCache's default sizeOf counts entries, so cacheSize is a count of
     * views; a 64 MiB heap gives 6553.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 10;
    private IExtendedListAdapterFunctions mFunctions;
    private Cursor cursor;
    private LayoutInflater mLayoutInflater;
    private LruCache<Integer, View> mCache;

    public ExtendedListAdapter(IExtendedListAdapterFunctions functions, Cursor cursor, LayoutInflater layoutInflater) {
        super();
        mFunctions = functions;
        this.cursor = cursor;
        mLayoutInflater = layoutInflater;
        mCache = new LruCache<>(cacheSize);
    }

    public IExtendedListAdapterFunctions getFunctions() {
        return mFunctions;
    }

    public void setFunctions(IExtendedListAdapterFunctions functions) {
        mFunctions = functions;
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        // Cached views hold the old cursor's rows, so they must be dropped before the list
        // redraws.
        mCache.evictAll();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null cursor shows an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Moves the cursor to the row, and throws if there is no cursor or the position is out of
        // range.
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalArgumentException();
        }

        return cursor.getLong(cursor.getColumnIndexOrThrow(mFunctions.getIdColumnName()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalArgumentException();
        }

        // On a cache hit the cursor row is not read again; a row is rebuilt only after it is
        // evicted or the cursor is replaced.
        View v = mCache.get(position);
        if (v == null) {
            // convertToView reads the row the cursor was just moved to, so moveToPosition must
            // come first.
            v = mFunctions.convertToView(cursor, mLayoutInflater);
            mCache.put(position, v);
        }

        return v;
    }

    public boolean deleteItem(long itemId) {
        return mFunctions.delete(itemId);
    }
}
