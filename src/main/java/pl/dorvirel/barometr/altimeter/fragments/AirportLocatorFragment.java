/*
 * Lets the user find airports within a radius of either the device's last known location or a
 * typed place name, and store one airport's ICAO code in the default preferences. search checks
 * the input on the UI thread and starts an AirportLoader. The loader geocodes a place name if
 * needed, queries AirportLocator, fills in distances and sorts in the background, then hands the
 * list or an error code to onPostExecute on the UI thread. The fragment is retained and saves the
 * adapter's list, so results survive rotation and recreation. The location client is connected
 * between onStart and onStop only when the Play services flag is set.
 */
package pl.dorvirel.barometr.altimeter.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.altimeter.airportLocator.Airport;
import pl.dorvirel.barometr.altimeter.airportLocator.AirportListAdapter;
import pl.dorvirel.barometr.altimeter.airportLocator.AirportLocator;

/**
 * Acts as its own listener for the search button, the manual-location radio button and the
 * location client callbacks.
 */
public class AirportLocatorFragment extends ListFragment
        implements View.OnClickListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        CompoundButton.OnCheckedChangeListener {

    private final String TAG = AirportLocatorFragment.class.getSimpleName();
    /**
     * Bundle key under which the result list is saved and restored.
     */
    private final String AIRPORT_LIST_PARCEL = "airportListParcel";

    /**
     * False until setGooglePlayServicesAvailable is called; while false the client is never
     * connected and the my-location option is disabled.
     */
    private boolean googlePlayServicesAvailable;

    private AirportListAdapter mListAdapter;

    private RadioButton mMilesRadioButton;
    private RadioButton mKilometresRadioButton;
    private RadioButton mAutoLocationRadioButton;
    private RadioButton mManualLocationRadioButton;

    private EditText mRadiusEditText;
    private EditText mLocationEditText;

    private Button mSearchButton;

    private LocationClient mLocationClient;

    /**
     * The most recent search task, kept so onDetach can reach its progress dialog.
     */
    private AirportLoader mAirportLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a rotation, so a search still running reports to the new activity and list.
        setRetainInstance(true);
        mLocationClient = new LocationClient(getActivity(), this, this);
        mListAdapter = new AirportListAdapter(getActivity());
        // Restores the last result list when the screen is rebuilt from saved state, so a search
        // that has already completed is not lost.
        if (savedInstanceState != null) {
            ArrayList<Airport> list = savedInstanceState.getParcelableArrayList(AIRPORT_LIST_PARCEL);
            if (list != null) {
                mListAdapter.setAirportsList(list);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putParcelableArrayList takes an ArrayList, so the adapter's list is copied into one;
        // nothing is saved while the adapter holds no list.
        List<Airport> list = mListAdapter.getAirportsList();
        if (list != null) {
            outState.putParcelableArrayList(AIRPORT_LIST_PARCEL, new ArrayList<>(list));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_airport_locator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchButton = (Button) view.findViewById(R.id.fragment_airport_locator_button_search);
        mSearchButton.setOnClickListener(this);

        mMilesRadioButton = (RadioButton) view.findViewById(R.id.fragment_airport_locator_radio_button_miles);
        mKilometresRadioButton = (RadioButton) view.findViewById(R.id.fragment_airport_locator_radio_button_kilometres);

        mAutoLocationRadioButton = (RadioButton) view.findViewById(R.id.fragment_airport_locator_radio_button_use_my_location);
        mManualLocationRadioButton = (RadioButton) view.findViewById(R.id.fragment_airport_locator_radio_button_set_manually);
        mManualLocationRadioButton.setOnCheckedChangeListener(this);

        mRadiusEditText = (EditText) view.findViewById(R.id.fragment_airport_locator_edit_text_radius);
        // Default radius, read in the unit of whichever unit radio button is checked when
        // searching.
        mRadiusEditText.setText("100");

        mLocationEditText = (EditText) view.findViewById(R.id.fragment_airport_locator_edit_text_city);

        View header = getActivity().getLayoutInflater()
                .inflate(R.layout.row_fragment_airport_locator_header, null);

        // The header is added as not selectable and takes list position 0, which
        // onContextItemSelected subtracts.
        getListView().addHeaderView(header, null, false);
        setListAdapter(mListAdapter);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is read once here, so a later call setting it to true does not re-enable the
        // my-location option.
        if (!googlePlayServicesAvailable)
            mAutoLocationRadioButton.setEnabled(false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context_menu_fragment_airport_locator, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // Only the set-ICAO item is handled; returning false for any other item leaves it to other
        // handlers.
        if (item.getItemId() == R.id.context_menu_fragment_airport_locator_set_icao) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // list position is shifted by one because of the header view
            String icao = mListAdapter.getItem(info.position - 1).getIcaoCode();
            // Stores the chosen airport's ICAO code under "altimeter_icao_code"; commit writes it
            // synchronously before the toast is shown.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit().putString("altimeter_icao_code", icao).commit();
            Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_SHORT).show();
            result = true;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects only when the flag was set before onStart.
        if (googlePlayServicesAvailable && mLocationClient != null) {
            mLocationClient.connect();
        }
    }

    @Override
    public void onStop() {
        if (googlePlayServicesAvailable && mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        // The progress dialog belongs to the activity being left, so it goes with it.
        if (mAirportLoader != null && mAirportLoader.progressDialog != null) {
            mAirportLoader.progressDialog.dismiss();
        }
        super.onDetach();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_airport_locator_button_search:
                search();
                break;
        }
    }

    /**
     * Must be called before onActivityCreated and onStart for the my-location option and the
     * location client to be used.
     */
    public void setGooglePlayServicesAvailable(boolean googlePlayServicesAvailable) {
        this.googlePlayServicesAvailable = googlePlayServicesAvailable;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as unavailable.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Checks run in order: network, empty radius, number format, unit conversion, upper limit; the
     * first that fails shows its toast and no task is started. The keyboard is hidden only once
     * the radius is accepted.
     */
    private void search() {
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.no_internet_connection,
                    Toast.LENGTH_LONG).show();
            return;
        }

        String radiusString = mRadiusEditText.getText().toString();
        if (radiusString == null || radiusString.isEmpty()) {
            Toast.makeText(getActivity(), R.string.please_set_radius,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Text that is not a whole number, or is too long for an int, gets the radius error.
        int radius;
        try {
            radius = Integer.parseInt(radiusString);
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), R.string.radius_error,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Kilometres are turned into miles by dividing by 1.6 and truncating: 100 km becomes 62.
        if (mKilometresRadioButton.isChecked())
            radius = (int) (radius / 1.6);

        // The limit is applied after conversion, so 800 km becomes 500 and passes, while 805 km
        // becomes 503 and is refused.
        if (radius > 500) {
            Toast.makeText(getActivity(), R.string.radius_error,
                    Toast.LENGTH_LONG).show();
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mRadiusEditText.getWindowToken(), 0);

        if (mManualLocationRadioButton.isChecked()) {
            String city = mLocationEditText.getText().toString();
            // An empty city is refused before any task starts; turning the name into coordinates
            // happens inside the task.
            if (city != null && !city.isEmpty()) {
                mAirportLoader = new AirportLoader(city, radius);
                mAirportLoader.execute();
            } else {
                Toast.makeText(getActivity(), R.string.please_enter_city,
                        Toast.LENGTH_LONG).show();
            }
        } else /* mAutoLocationRadioButton*/ {
            // A connected client can still have no last location, for example before any fix is
            // known, so both are checked before use.
            if (mLocationClient.isConnected() && mLocationClient.getLastLocation() != null) {
                Location location = mLocationClient.getLastLocation();
                mAirportLoader = new AirportLoader(location.getLatitude(), location.getLongitude(), radius);
                mAirportLoader.execute();
            } else {
                Toast.makeText(getActivity(), R.string.cannot_determine_location,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.fragment_airport_locator_radio_button_set_manually:
                // The city field is editable only while manual location is selected; checking the
                // my-location button unchecks this one and fires this listener with false.
                mLocationEditText.setEnabled(isChecked);
                break;
        }
    }

    /**
     * The connection callbacks do nothing; search asks the client for its state and last location
     * when it runs.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Runs one search. onPreExecute shows a progress dialog on the UI thread, and doInBackground
     * does the network work and returns a Response with an error code set on every path.
     * onPostExecute then dismisses the dialog and shows the list or a toast. It reads the
     * fragment's fields and getActivity() directly.
     */
    private class AirportLoader extends AsyncTask<Void, Void, AirportLoader.Response> {

        /**
         * Carries either a sorted airport list with NO_ERROR, or a null list with one of the other
         * error codes.
         */
        protected class Response {
            private List<Airport> airports;
            private ERROR error;

            public List<Airport> getAirports() {
                return airports;
            }

            public void setAirports(List<Airport> airports) {
                this.airports = airports;
            }

            public ERROR getError() {
                return error;
            }

            public void setError(ERROR error) {
                this.error = error;
            }
        }

        /**
         * Also read by the fragment's onDetach, which dismisses it.
         */
        private ProgressDialog progressDialog;
        /**
         * Decides which constructor's data is used: coordinates when true, a place name when
         * false.
         */
        private final boolean autoLocation;
        /**
         * In manual mode these are filled in by geocoding in doInBackground before they are used.
         */
        private double latitude;
        private double longitude;
        private String location;
        private int radius;

        private AirportLoader(String location, int radius) {
            this.autoLocation = false;
            this.location = location;
            this.radius = radius;
        }

        private AirportLoader(double latitude, double longitude, int radius) {
            this.autoLocation = true;
            this.radius = radius;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.searching));
            progressDialog.show();
        }

        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();

            if (!autoLocation) {
                Address address = null;
                try {
                    // Geocoder I/O failures are logged and treated like an unknown place, so they
                    // are reported as INVALID_CITY.
                    address = getAddressFromString(location);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (address != null) {
                    latitude = address.getLatitude();
                    longitude = address.getLongitude();
                } else {
                    response.setError(ERROR.INVALID_CITY);
                    return response;
                }
            }

            List<Airport> airports;
            try {
                // The argument order is radius, then longitude, then latitude; any exception from
                // the lookup becomes OTHER_ERROR.
                airports = AirportLocator.getAirportsWithinGivenRadius(radius, longitude, latitude);
            } catch (Exception e) {
                e.printStackTrace();
                response.setError(ERROR.OTHER_ERROR);
                return response;
            }

            // An empty result is reported as AIRPORTS_NOT_FOUND, separately from a failed lookup.
            if (airports == null || airports.size() < 1) {
                response.setError(ERROR.AIRPORTS_NOT_FOUND);
            } else {
                for (Airport a : airports) {
                    // Distances are measured from the search centre, either the device or the
                    // geocoded place, before the sort uses them.
                    a.setDistance(latitude, longitude);
                }
                sortAirports(airports);
                response.setAirports(airports);
                response.setError(ERROR.NO_ERROR);
            }

            return response;
        }

        @Override
        protected void onPostExecute(Response response) {
            // The dialog may already be gone if onDetach dismissed it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Every path through doInBackground sets an error code, so the switch always has a
            // value.
            switch (response.getError()) {
                case NO_ERROR:
                    if (mListAdapter != null) {
                        // The unit flag is read when results arrive, so the list uses the unit
                        // checked at that moment rather than at search time.
                        mListAdapter.setUseMiles(mMilesRadioButton.isChecked());
                        mListAdapter.setAirportsList(response.getAirports());
                    }
                    break;
                case NO_CONNECTION:
                    // not used
                    break;
                case AIRPORTS_NOT_FOUND:
                    Toast.makeText(getActivity(), R.string.no_airports_found,
                            Toast.LENGTH_LONG).show();
                    break;
                case INVALID_CITY:
                    Toast.makeText(getActivity(), R.string.city_not_found,
                            Toast.LENGTH_LONG).show();
                    break;
                case OTHER_ERROR:
                    Toast.makeText(getActivity(), R.string.error,
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }

        /**
         * Asks the platform Geocoder for at most one match and returns it, or null when there is
         * none; the lookup blocks on the network, so it is called only from doInBackground.
         */
        private Address getAddressFromString(String address) throws IOException {
            Address result = null;

            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> list = geocoder.getFromLocationName(address, 1);

            if (list != null && list.size() >= 1) {
                result = list.get(0);
            }
            return result;
        }

        private void sortAirports(List<Airport> airports) {
            // airports without a known distance come first, the rest by ascending distance
            Collections.sort(airports, new Comparator<Airport>() {
                @Override
                public int compare(Airport lhs, Airport rhs) {
                    // For distances 12.0, none and 5.0 the order becomes none, 5.0, 12.0; equal
                    // distances compare as 0 and keep their order because Collections.sort is
                    // stable.
                    int result = 0;
                    if (!lhs.getDistance().isPresent() && !rhs.getDistance().isPresent()) {
                        result = 0;
                    } else if (!lhs.getDistance().isPresent()) {
                        result = -1;
                    } else if (!rhs.getDistance().isPresent()) {
                        result = 1;
                    } else if (lhs.getDistance().get() > rhs.getDistance().get()) {
                        result = 1;
                    } else if (rhs.getDistance().get() > lhs.getDistance().get()) {
                        result = -1;
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Outcome codes carried by Response; the task never sets NO_CONNECTION because search checks
     * the network before starting it.
     */
    private enum ERROR {
        NO_ERROR,
        NO_CONNECTION,
        INVALID_CITY,
        AIRPORTS_NOT_FOUND,
        OTHER_ERROR
    }

}
