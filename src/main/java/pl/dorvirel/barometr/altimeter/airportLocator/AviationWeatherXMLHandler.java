/*
 * Turns a METAR XML response into a list of Airport objects through SAX callbacks. startElement
 * creates a fresh builder for each METAR element, characters collects the text of the current
 * element, and endElement copies the recognized child values into that builder and, when the METAR
 * closes, builds and stores it if valid. builder and tempVal are shared between callbacks during a
 * parse, and getAirports is read once parsing is done.
 */
package pl.dorvirel.barometr.altimeter.airportLocator;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AviationWeatherXMLHandler extends DefaultHandler {

    public static final String METAR = "METAR";
    public static final String ICAO_CODE = "station_id";
    public static final String PRESSURE = "altim_in_hg";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ALTITUDE = "elevation_m";
    /**
     * Converts inches of mercury to hPa: for example, 29.92 inHg × 33.863888 gives about 1013.2
     * hPa.
     */
    public static final float inHgToHpa = 33.863888f;

    private Airport.AirportBuilder builder;
    private List<Airport> airports;
    private String tempVal;

    public AviationWeatherXMLHandler() {
        airports = new ArrayList<Airport>();
    }

    public List<Airport> getAirports() {
        return airports;
    }

    // Called when tag starts
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Resets on every element start, so at endElement tempVal holds only that element's own
        // text.
        tempVal = "";
        if (qName.equalsIgnoreCase(METAR)) {
            builder = new Airport.AirportBuilder();
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // A parser may deliver one element's text in several chunks, so each is appended.
        tempVal += new String(ch, start, length);
    }

    // Called when tag closing
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A record that fails isValid() is dropped without error, so a missing pressure or a code
        // that is not four letters removes that station from the result.
        if (qName.equalsIgnoreCase(METAR)) {
            if (builder.isValid()) {
                airports.add(builder.build());
            }
        } else if (qName.equalsIgnoreCase(ICAO_CODE)) {
            builder.setIcaoCode(tempVal.trim());
        } else if (qName.equalsIgnoreCase(LATITUDE)) {
            // Malformed or empty text throws NumberFormatException, which ends the whole parse;
            // surrounding whitespace is accepted by the parser.
            builder.setLatitude(Double.parseDouble(tempVal));
        } else if (qName.equalsIgnoreCase(LONGITUDE)) {
            builder.setLongitude(Double.parseDouble(tempVal));
        } else if (qName.equalsIgnoreCase(PRESSURE)) {
            // The pressure arrives in inHg and is stored in hPa.
            builder.setPressure(Float.parseFloat(tempVal) * inHgToHpa);
        } else if (qName.equalsIgnoreCase(ALTITUDE)) {
            builder.setAltitude(Float.parseFloat(tempVal));
        }
    }

}
