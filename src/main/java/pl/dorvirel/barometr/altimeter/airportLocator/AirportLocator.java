/*
 * Fetches METAR reports over HTTP, either for one station by ICAO code or for every station within
 * a radius of a point. Each public method builds a query URL on the server base, which the
 * metar.server system property can override, and passes it to executeQuery. executeQuery rejects
 * any non-200 response and parses the XML body with AviationWeatherXMLHandler into Airport
 * objects. Every call blocks on the network until it gets a response or times out.
 */
package pl.dorvirel.barometr.altimeter.airportLocator;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AirportLocator {
    /**
     * In milliseconds, used for both the connect timeout and the socket-read timeout.
     */
    private static final int TIMEOUT = 15000;
    /**
     * The METAR data server; the system property "metar.server" points the app at another one,
     * such as the local stand-in.
     */
    private static final String SERVER_PROPERTY = "metar.server";
    private static final String SERVER = "https://aviationweather.gov/adds/dataserver_current/";

    /**
     * Trims before the length check, so " ABCD " is accepted. The query asks for the newest report
     * within three hours, and the method returns the first parsed Airport, or null when no valid
     * record came back.
     */
    public static Airport getLatestAirportConditionsForGivenICAO(String icaoCode) throws IOException, ParserConfigurationException, SAXException {
        Preconditions.checkNotNull(icaoCode, "icao code cannot be null");
        icaoCode = icaoCode.trim();
        Preconditions.checkArgument(icaoCode.length() == 4, "icao code must be 4 digit long");

        // The property is read on every call, so changing it takes effect on the next request.
        String request = System.getProperty(SERVER_PROPERTY, SERVER) +
                "httpparam?dataSource=metars&requestType=retrieve&format=xml&stationString=" +
                icaoCode + "&hoursBeforeNow=3&mostRecent=true";

        List<Airport> airports = executeQuery(request);

        return (airports.size() > 0) ? airports.get(0) : null;
    }

    /**
     * Zero is allowed and a negative radius throws IllegalArgumentException.
     */
    public static List<Airport> getAirportsWithinGivenRadius(int radiusInMiles, double longitude, double latitude) throws IOException, ParserConfigurationException, SAXException {
        Preconditions.checkArgument(radiusInMiles >= 0);

        // radialDistance is the radius followed by longitude,latitude in that order; for example
        // (50, 21.0, 52.2) gives "50;21.0,52.2". The server returns one latest report per station.
        String request = System.getProperty(SERVER_PROPERTY, SERVER) +
                "httpparam?dataSource=metars&requestType=retrieve&format=xml" +
                "&radialDistance=" + radiusInMiles + ";" + longitude + "," + latitude +
                "&hoursBeforeNow=3&mostRecentForEachStation=true";
        return executeQuery(request);
    }

    /**
     * Sends a GET with both timeouts. Any status other than 200 raises IOException carrying the
     * status line, and network, parser or number-format errors propagate to the caller.
     */
    private static List<Airport> executeQuery(String request) throws IOException, ParserConfigurationException, SAXException {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet get = new HttpGet(request);
        HttpResponse httpResponse = client.execute(get);

        StatusLine statusLine = httpResponse.getStatusLine();

        if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("Invalid response from server: " + statusLine.toString());
        }
        HttpEntity httpEntity = httpResponse.getEntity();
        InputStream inputStream = httpEntity.getContent();

        // instance of a SAX parser
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // creating a parser
        SAXParser sp = spf.newSAXParser();
        // creating an interface to XMLReader
        XMLReader xr = sp.getXMLReader();
        // external entities are never resolved
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Creating the XML handler
        AviationWeatherXMLHandler handler = new AviationWeatherXMLHandler();
        // Registering the XML handler on the XMLReader
        xr.setContentHandler(handler);
        // parsing the response
        xr.parse(new InputSource(inputStream));

        // Holds only records that passed AirportBuilder.isValid(), in document order, and is empty
        // if there were none.
        return handler.getAirports();
    }
}
