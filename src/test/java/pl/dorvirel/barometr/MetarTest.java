/*
 * Robolectric tests of QNH download and the airport locator, run against a stub METAR server built
 * from a CSV of stations and against the PlaceGeocoder shadow. The server's URL goes into the
 * metar.server system property before each test and is cleared after it. Downloads are triggered
 * from MainActivity's menu, from a volume key and from the repeating alarm, then checked through
 * the stored qnh preference, the altimeter wheel and toast texts. The locator tests type a radius,
 * a unit and a city or use a last-known location, then read the result rows and the ICAO code
 * chosen from them.
 */
package pl.dorvirel.barometr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.SAXException;

import pl.dorvirel.barometr.altimeter.QNHDownloaderReceiver;
import pl.dorvirel.barometr.altimeter.activities.AirportLocatorActivity;
import pl.dorvirel.barometr.altimeter.airportLocator.Airport;
import pl.dorvirel.barometr.altimeter.airportLocator.AviationWeatherXMLHandler;
import pl.dorvirel.barometr.altimeter.services.QNHDownloaderService;
import stubs.geocoder.PlaceGeocoder;
import stubs.metar.MetarServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class MetarTest {
    /**
     * Hectopascals in one inch of mercury: stations report inHg and the qnh preference holds the
     * product, e.g. 29.97 × 33.863888 ≈ 1014.9.
     */
    private static final float INHG = 33.863888f;
    private final Application app = RuntimeEnvironment.getApplication();
    private MetarServer server;

    @Before
    public void setUp() throws Exception {
        Device.addSensor(Sensor.TYPE_PRESSURE);
        Device.runTasksAtOnce();
        // The stub answers with the stations in this CSV; a test that needs other data closes it,
        // starts another and sets the property again.
        server = new MetarServer(0, Paths.get("stubs/metar-server/stations.csv"));
        System.setProperty("metar.server", server.url());
        // Default screen 1 is set before each test; the tests then read the altimeter wheel from
        // MainActivity.
        Device.prefs().edit().putString("defaultScreenNew", "1").commit();
    }

    @After
    public void tearDown() {
        // Closing the server and clearing the property keeps one test's stub from serving the
        // next.
        server.close();
        System.clearProperty("metar.server");
    }

    private void noNetwork() {
        // A null active network is what makes the app report no internet connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Stores the code, starts MainActivity, taps refresh and returns the latest toast, which
     * carries the outcome.
     */
    private String refreshQnh(String icao) {
        Device.prefs().edit().putString("altimeter_icao_code", icao).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.item_altimeter_refresh);
        Device.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void downloadQnhStoresAndShowsTheStationsPressure() {
        // No ICAO code is stored before this download; the stub answers it with 29.97 inHg.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.item_altimeter_refresh);
        Device.idle();
        assertEquals(29.97f * INHG, Device.prefs().getFloat("qnh", 0), 0.001f);
        Object wheel = main.findViewById(R.id.myAltimeterWheel1);
        // The wheel holds QNH as text with one decimal: 29.97 × 33.863888 = 1014.90 gives
        // "1014.9".
        assertEquals("1014.9", ReflectionHelpers.getField(wheel, "qnh"));

        // A lower-case code is accepted; epwa's 30.01 inHg is what the key presses below must
        // fetch.
        Device.prefs().edit().putString("altimeter_icao_code", "epwa").commit();
        // A key-down followed by a long press of volume up starts a new download, as the changed
        // qnh below shows.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        main.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        Device.idle();
        assertEquals(30.01f * INHG, Device.prefs().getFloat("qnh", 0), 0.001f);
    }

    @Test
    public void downloadQnhErrors() throws Exception {
        // Three letters fail validation before any request; zzzz is well formed but absent from
        // the stub.
        assertEquals("Invalid ICAO code", refreshQnh("epk"));
        assertEquals("Airport not found", refreshQnh("zzzz"));
        server.close();
        // A stub built from missing.csv makes even a known code end in the generic Error toast.
        server = new MetarServer(0, Paths.get("stubs/metar-server/missing.csv"));
        System.setProperty("metar.server", server.url());
        assertEquals("Error", refreshQnh("epkk"));
        noNetwork();
        assertEquals("No internet connection", refreshQnh("epkk"));
        // None of the failed refreshes wrote qnh, so the default passed to getFloat comes back.
        assertEquals(1013f, Device.prefs().getFloat("qnh", 1013f), 0f);
    }

    @Test
    public void automaticQnhDownloadOnItsAlarm() {
        // Downloads on, every 7200000 ms (two hours), for EPGD.
        Device.prefs().edit().putBoolean("QNHDownloaderServiceOnOff", true)
                .putString("QNHDownloaderServiceFrequency", "7200000").putString("altimeter_icao_code", "EPGD").commit();
        // Registering goes through the receiver's broadcast; idling lets it schedule the alarm.
        app.sendBroadcast(new Intent(QNHDownloaderReceiver.ACTION_REGISTER_ALARM));
        Device.idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(7200000, alarm.getIntervalMs());
        // The alarm's PendingIntent keeps the intent it would fire, so the service is run with
        // that intent directly, as the alarm would.
        Robolectric.buildIntentService(QNHDownloaderService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().handleIntent();
        assertEquals(30.08f * INHG, Device.prefs().getFloat("qnh", 0), 0.001f);

        Device.prefs().edit().putBoolean("QNHDownloaderServiceOnOff", false).commit();
        // With downloads off, the same broadcast leaves no alarm scheduled.
        app.sendBroadcast(new Intent(QNHDownloaderReceiver.ACTION_REGISTER_ALARM));
        Device.idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /**
     * Feeds one element to the SAX handler as a parser would, with its text split into the given
     * chunks.
     */
    private static void element(AviationWeatherXMLHandler handler, String name, String... chunks) throws SAXException {
        handler.startElement("", "", name, null);
        for (String chunk : chunks) {
            handler.characters(chunk.toCharArray(), 0, chunk.length());
        }
        handler.endElement("", "", name);
    }

    @Test
    public void stationTextDeliveredInChunksIsReadWhole() throws SAXException {
        // SAX may deliver an element's text over several characters() calls, so the handler must
        // join them: EP + KK is one code, 29. + 97 one pressure.
        AviationWeatherXMLHandler handler = new AviationWeatherXMLHandler();
        handler.startElement("", "", AviationWeatherXMLHandler.METAR, null);
        element(handler, AviationWeatherXMLHandler.ICAO_CODE, "EP", "KK");
        element(handler, AviationWeatherXMLHandler.PRESSURE, "29.", "97");
        handler.endElement("", "", AviationWeatherXMLHandler.METAR);
        Airport airport = handler.getAirports().get(0);
        assertEquals("EPKK", airport.getIcaoCode());
        // The airport's pressure comes back in hectopascals, converted from the 29.97 inHg text.
        assertEquals(29.97f * INHG, airport.getPressure(), 0.001f);
    }

    private ActivityController<AirportLocatorActivity> openLocator() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.item_altimeter_airport_locator);
        return Robolectric.buildActivity(AirportLocatorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Fills the radius, picks the unit, either enters a city in manual mode or chooses the current
     * location, presses search and returns the latest toast.
     */
    private static String search(AirportLocatorActivity screen, String radius, int unit, String city) {
        ((EditText) screen.findViewById(R.id.fragment_airport_locator_edit_text_radius)).setText(radius);
        ((RadioButton) screen.findViewById(unit)).setChecked(true);
        if (city != null) {
            ((RadioButton) screen.findViewById(R.id.fragment_airport_locator_radio_button_set_manually)).setChecked(true);
            ((EditText) screen.findViewById(R.id.fragment_airport_locator_edit_text_city)).setText(city);
        } else {
            ((RadioButton) screen.findViewById(R.id.fragment_airport_locator_radio_button_use_my_location)).setChecked(true);
        }
        screen.findViewById(R.id.fragment_airport_locator_button_search).performClick();
        Device.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String row(AirportLocatorActivity screen, int position) {
        android.widget.ListView list = (android.widget.ListView) screen.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Airport n is read from adapter position n + 1, so position 0 is never read as an airport
        // row here.
        android.view.View row = adapter.getView(position + 1, null, list);
        return ((TextView) row.findViewById(R.id.row_fragment_airport_locator_icao)).getText() + " "
                + ((TextView) row.findViewById(R.id.row_fragment_airport_locator_distance)).getText();
    }

    @Test
    public void airportLocatorFindsNearestStationsAndSetsIcao() {
        AirportLocatorActivity screen = openLocator().get();
        // The city field stays disabled until manual mode is chosen.
        assertFalse(screen.findViewById(R.id.fragment_airport_locator_edit_text_city).isEnabled());
        search(screen, "100", R.id.fragment_airport_locator_radio_button_kilometres, "Kraków");
        android.widget.ListView list = (android.widget.ListView) screen.findViewById(android.R.id.list);
        // Given the one-position offset in row(), a count of 3 covers the two airports checked
        // next.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("EPKK 12 kilometres", row(screen, 0));
        assertEquals("EPKT 77 kilometres", row(screen, 1));

        // This last-known GPS fix is what the use-my-location search reads.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        search(screen, "30", R.id.fragment_airport_locator_radio_button_miles, null);
        // Distances are shown in the unit picked, here miles.
        assertEquals("EPWA 5 miles", row(screen, 0));
        assertEquals("EPMO 22 miles", row(screen, 1));

        // The context menu item carries the pressed row through its menu info; position 2 is
        // adapter position 2, which row(screen, 1) showed as EPMO.
        RoboMenuItem setIcao = new RoboMenuItem(R.id.context_menu_fragment_airport_locator_set_icao) {
            @Override public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 2, 0);
            }
        };
        // Handling the item stores that airport's code as the altimeter's ICAO code.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, setIcao);
        assertEquals("EPMO", Device.prefs().getString("altimeter_icao_code", ""));
    }

    @Test
    public void airportSearchEndingAfterARotationShowsOnTheNewScreen() {
        ActivityController<AirportLocatorActivity> locator = openLocator();
        List<Runnable> background = new ArrayList<>();
        // Held-back tasks let the search start on one activity and finish after recreate() has
        // replaced it, as after a rotation.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        search(locator.get(), "100", R.id.fragment_airport_locator_radio_button_kilometres, "Kraków");
        AirportLocatorActivity rotated = locator.recreate().get();
        background.forEach(Runnable::run);
        Device.idle();
        // The result reaches the recreated activity's list, not only the old one.
        assertEquals("EPKK 12 kilometres", row(rotated, 0));
    }

    @Test
    public void airportLocatorErrors() {
        AirportLocatorActivity screen = openLocator().get();
        int miles = R.id.fragment_airport_locator_radio_button_miles;
        // No last-known location is set, so use-my-location cannot go on.
        assertEquals("Cannot determine your location", search(screen, "100", miles, null));
        assertEquals("Please set the radius", search(screen, "", miles, "Kraków"));
        assertEquals("The radius may be 500 miles at most", search(screen, "501", miles, "Kraków"));
        // A radius beyond int range gets the same answer as 501.
        assertEquals("The radius may be 500 miles at most", search(screen, "99999999999", miles, "Kraków"));
        assertEquals("Please enter a city", search(screen, "100", miles, ""));
        assertEquals("City not found", search(screen, "100", miles, "Atlantis"));
        // The city is found, but no station lies within 100 miles of it.
        assertEquals("No airports found", search(screen, "100", miles, "Reykjavik"));
        noNetwork();
        // Losing the network is reported even for a search that succeeded above.
        assertEquals("No internet connection", search(screen, "100", miles, "Kraków"));
    }
}
