/*
 * Feeds a list of Airport objects into a ListView, one row per airport showing its ICAO code and
 * its distance in kilometres or miles. Callers replace the data with setAirportsList, which
 * triggers a redraw; getView reads the list and the unit flag each time a row is drawn.
 */
package pl.dorvirel.barometr.altimeter.airportLocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pl.dorvirel.barometr.R;

public class AirportListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Airport> mList;
    private boolean useMiles;
    private Context context;

    public AirportListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // String resources for the distance text are read through this application context; the
        // inflater comes from the context that was passed in.
        this.context = context.getApplicationContext();
    }

    public void setAirportsList(List<Airport> list) {
        this.mList = list;
        // The list is kept by reference, and the notification makes the ListView query getCount
        // and getView again.
        notifyDataSetChanged();
    }

    public List<Airport> getAirportsList() {
        return mList;
    }

    /**
     * Triggers no redraw, so the new unit shows up only as rows are next drawn.
     */
    public void setUseMiles(boolean useMiles) {
        this.useMiles = useMiles;
    }

    @Override
    public int getCount() {
        // A list that was never set counts as empty.
        return (mList == null ? 0 : mList.size());
    }

    @Override
    public Airport getItem(int position) {

        if (mList != null && mList.size() >= position)
            return mList.get(position);
        throw new IndexOutOfBoundsException();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused; a new one is inflated only when none is offered, without
        // attaching it, because the ListView adds it itself.
        if (v == null) {
            v = mInflater.inflate(R.layout.row_fragment_airport_locator, parent, false);
        }

        Airport airport = mList.get(position);

        ((TextView) v.findViewById(R.id.row_fragment_airport_locator_icao)).setText(airport.getIcaoCode());
        TextView distanceView = (TextView) v.findViewById(R.id.row_fragment_airport_locator_distance);
        String distance;
        // %.0f rounds to whole units. For example, 12 345 m shows as "12" kilometres, and 8 000 m
        // divided by 1600 shows as "5" miles; with no distance, the distance_unknown string is
        // shown.
        if (airport.getDistance().isPresent()) {
            if (useMiles) {
                distance = String.format("%.0f " + context.getString(R.string.miles), airport.getDistance().get() / 1600F);
            } else {
                distance = String.format("%.0f " + context.getString(R.string.kilometres), airport.getDistance().get() / 1000F);
            }
        } else {
            distance = context.getString(R.string.distance_unknown);
        }
        distanceView.setText(distance);
        return v;
    }
}
