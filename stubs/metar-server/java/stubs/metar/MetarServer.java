/*
 * Stand-in for the METAR data server (aviationweather.gov's dataserver), which cannot be reached
 * here. Serves the app's two query forms from a station file, over the JDK's HTTP server on
 * 127.0.0.1: stationString=XXXX gives that station's METAR; radialDistance=R;lon,lat gives every
 * station within R statute miles. Answers 500 when the station file cannot be read.
 *
 * Start: java -cp target/test-classes stubs.metar.MetarServer [port] [stations file]
 */
package stubs.metar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MetarServer implements AutoCloseable {
    private static final double EARTH_RADIUS_MILES = 3958.8;

    private final HttpServer server;
    private final Path stations;

    /** Port 0 takes a free one. */
    public MetarServer(int port, Path stations) throws IOException {
        this.stations = stations;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address to give the app as its metar.server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = metars(query(exchange.getRequestURI().getRawQuery()), Files.readAllLines(stations));
        } catch (IOException e) {
            status = 500;
            body = "station data unavailable";
        } catch (RuntimeException e) {
            status = 400;
            body = "bad request";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String metars(Map<String, String> params, List<String> lines) {
        String station = params.get("stationString");
        double radius = -1, lat = 0, lon = 0;
        if (station == null) {
            String[] radial = params.get("radialDistance").split("[;,]");
            radius = Double.parseDouble(radial[0]);
            lon = Double.parseDouble(radial[1]);
            lat = Double.parseDouble(radial[2]);
        }
        StringBuilder xml = new StringBuilder();
        int count = 0;
        for (String line : lines) {
            String[] f = line.split(",");
            if (line.startsWith("#") || f[0].equals("station_id") || f.length < 5) {
                continue;
            }
            double stationLat = Double.parseDouble(f[1]);
            double stationLon = Double.parseDouble(f[2]);
            boolean wanted = station != null ? f[0].equalsIgnoreCase(station)
                    : miles(lat, lon, stationLat, stationLon) <= radius;
            if (wanted) {
                count++;
                // Each METAR record here carries only these five fields, whereas records from the
                // real aviationweather.gov dataserver also hold others, such as raw_text and
                // observation_time.
                xml.append("<METAR><station_id>").append(f[0]).append("</station_id>")
                        .append("<latitude>").append(f[1]).append("</latitude>")
                        .append("<longitude>").append(f[2]).append("</longitude>")
                        .append("<altim_in_hg>").append(f[4]).append("</altim_in_hg>")
                        .append("<elevation_m>").append(f[3]).append("</elevation_m></METAR>");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><data num_results=\"" + count + "\">"
                + xml + "</data></response>";
    }

    /** Great-circle distance in statute miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/metar-server/stations.csv");
        MetarServer server = new MetarServer(port, file);
        System.out.println(String.format(Locale.ROOT, "METAR stand-in at %s (stop with Ctrl-C)", server.url()));
    }
}
