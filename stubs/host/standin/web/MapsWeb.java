// Stand-in servers for the fuel-station search (Places XML) and the service-centre web service, on 127.0.0.1, answering from the asked position and the fixed places of the data files here; also gives the device a location.
package standin.web;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import com.sun.net.httpserver.HttpExchange;
import com.welvara.multimediaplatform.Gas_Activity;
import com.welvara.multimediaplatform.GblPref;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public final class MapsWeb {
    static final String DIR = "stubs/host/standin/web/";
    public static final String PLACES_PATH = "/maps/api/place/search/xml";
    public static final String SERVICE_PATH = "/ws_service/make_xml.php";

    private static HttpServer server;

    private MapsWeb() {
    }

    /**
     * Starts the servers, points the app's URL settings at them and puts the device at
     * -Dposition=LAT,LNG, with its storage mounted (the ride logs replayed on the map live there).
     */
    public static void attach(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String[] pos = System.getProperty("position", "45.8566,9.3977").split(",");
        setPosition(app, Double.parseDouble(pos[0]), Double.parseDouble(pos[1]));
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(PLACES_PATH, MapsWeb::places);
        server.createContext(SERVICE_PATH, MapsWeb::serviceCentres);
        server.start();
        Gas_Activity.PLACES_URL = base() + PLACES_PATH;
        GblPref.WebServiceURL = base() + SERVICE_PATH;
    }

    public static void detach() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** http://127.0.0.1:PORT, the base of both services. */
    public static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last known location of the GPS provider, with location permissions granted. */
    public static void setPosition(Application app, double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        lm.simulateLocation(l);
    }

    /** GET ?location=LAT,LNG&radius=M&types=gas_station: the stations within the radius, nearest first. */
    private static void places(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] at = q.getOrDefault("location", "").split(",");
        // A missing or malformed location makes this parse throw NumberFormatException, so the
        // handler fails instead of answering with the INVALID_REQUEST status the Places service
        // gives for such a request.
        double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
        double radius = Double.parseDouble(q.getOrDefault("radius", "0"));
        StringBuilder xml = new StringBuilder();
        int n = 0;
        // The types parameter is never read and no key is asked for. Every row of
        // fuel_stations.csv within the radius comes back, all in one reply and nearest first. The
        // Places service instead filters by type, requires a key, ranks by prominence unless
        // distance ranking is asked for, and pages its results.
        for (Place p : places(lat, lng, "fuel_stations.csv", 2)) {
            if (p.distance > radius) continue;
            n++;
            xml.append("<result><name>").append(esc(p.row[0])).append("</name><vicinity>").append(esc(p.row[1]))
                    .append("</vicinity><type>gas_station</type><geometry><location><lat>").append(num(p.lat))
                    .append("</lat><lng>").append(num(p.lng)).append("</lng></location></geometry></result>\n");
        }
        reply(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaceSearchResponse>\n<status>"
                + (n > 0 ? "OK" : "ZERO_RESULTS") + "</status>\n" + xml + "</PlaceSearchResponse>\n");
    }

    /** POST ?lat=LAT&lng=LNG (form user, pswd): the service centres, nearest first, distance in metres. */
    private static void serviceCentres(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><markers>");
        String[] names = {"name", "address", "city", "tel", "email"};
        String[] brands = {"brand", "brand_2", "brand_3", "brand_4"};
        for (Place p : places(lat, lng, "service_centres.csv", 5)) {
            xml.append("<marker");
            for (int i = 0; i < names.length; i++) xml.append(' ').append(names[i]).append("=\"").append(esc(p.row[i])).append('"');
            xml.append(" lat=\"").append(num(p.lat)).append("\" lng=\"").append(num(p.lng)).append('"');
            for (int i = 0; i < brands.length; i++) xml.append(' ').append(brands[i]).append("=\"").append(esc(p.row[7 + i])).append('"');
            xml.append(" distance=\"").append(p.distance).append("\" />");
        }
        reply(ex, xml.append("</markers>").toString());
    }

    private static final class Place {
        String[] row;
        double lat, lng, distance;
    }

    /** The rows of a data file (latitude and longitude in columns c, c+1) with their distance from lat,lng, nearest first. */
    private static List<Place> places(double lat, double lng, String file, int c) throws IOException {
        List<Place> out = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DIR + file), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            Place p = new Place();
            p.row = line.split(";", -1);
            p.lat = Double.parseDouble(p.row[c]);
            p.lng = Double.parseDouble(p.row[c + 1]);
            p.distance = metres(lat, lng, p.lat, p.lng);
            out.add(p);
        }
        out.sort((x, y) -> Double.compare(x.distance, y.distance));
        return out;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String num(double v) {
        return String.format(Locale.US, "%.7f", v);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
