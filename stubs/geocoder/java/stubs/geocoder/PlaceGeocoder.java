/*
 * Stand-in for the host's geocoding service: a Robolectric shadow of android.location.Geocoder
 * whose getFromLocationName looks the name up (case-insensitively) in a place-name file,
 * stubs/geocoder/places.csv unless the system property geocoder.places names another. Apply it
 * with @Config(shadows = PlaceGeocoder.class).
 */
package stubs.geocoder;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlaceGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("geocoder.places",
                "stubs/geocoder/places.csv")), StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (found.size() < maxResults && f.length == 3 && f[0].equalsIgnoreCase(locationName.trim())) {
                Address address = new Address(Locale.getDefault());
                address.setLocality(f[0]);
                address.setLatitude(Double.parseDouble(f[1]));
                address.setLongitude(Double.parseDouble(f[2]));
                found.add(address);
            }
        }
        return found;
    }
}
