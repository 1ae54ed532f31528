// Stand-in server (stubs/server): answers, on this machine, for the outside servers the app
// calls. Plain http reaches it as a proxy (JVM setting http.proxyHost/Port, so the request line
// holds the whole URL); https reaches it on port 443 through the host names of stubs/server/hosts
// (JVM setting jdk.net.hosts.file), with its own certificate (target/standin.jks, made by the
// build and trusted through javax.net.ssl.trustStore). Every answer is built from its own data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {
    public static final int PROXY_PORT = Integer.getInteger("http.proxyPort", 18080);
    public static final String DATA = System.getProperty("standin.data", "stubs/server/data");

    /** Every URL asked, in order; http://standin.local/requests lists them. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();

    private final Weather weather;
    private final MapData map;
    private HttpServer http;
    private HttpsServer https;

    public StandInServer() throws IOException {
        weather = new Weather(Paths.get(DATA));
        map = new MapData(weather, Paths.get(DATA, "layers.txt"));
    }

    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try {
            http = HttpServer.create(new InetSocketAddress(local, PROXY_PORT), 50);
            https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
        } catch (BindException e) {
            throw new IllegalStateException("A stand-in server is running already, or the ports are taken: " + e.getMessage());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS before Robolectric adds Conscrypt to the JVM's security providers.
        tls.createSSLEngine();
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        if (!host.equals("standin.local")) REQUESTS.add(scheme + "://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        Reply reply;
        try {
            reply = route(host, uri.getRawPath(), query(uri.getRawQuery()), Weather.now());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Parameters of a query; empty pieces ("&&") are passed over. */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    Reply route(String host, String path, Map<String, String> q, ZonedDateTime now) {
        if (host.equals("standin.local") && path.equals("/requests")) {
            return new Reply(200, "text/plain", String.join("\n", REQUESTS));
        }
        boolean awc = host.endsWith("aviationweather.gov");
        if (awc && path.equals("/adds/dataserver_current/httpparam")) {
            return adds(q, now);
        } else if (awc && path.startsWith("/adds/metars")) {
            return new Reply(200, "text/html", weather.historyHtml(weather.select(q.getOrDefault("station_ids", "")), now));
        }
        if (host.equals("pilotweb.nas.faa.gov") && path.equals("/PilotWeb/notamRetrievalByICAOAction.do")) {
            return new Reply(200, "text/html", weather.pilotWebHtml(q.getOrDefault("retrieveLocId", ""), now));
        }
        if (awc && path.startsWith("/adds/dataserver_current/current/")) {
            boolean tafs = path.endsWith("tafs.cache.csv.gz");
            return new Reply(200, "application/x-gzip", tafs ? map.tafsCsv(now) : map.metarsCsv(now));
        } else if (awc && path.startsWith("/gis/scripts/")) {
            String script = path.substring("/gis/scripts/".length());
            if (script.equals("wxicon.php")) {
                return new Reply(200, "image/png", MapData.icon(q.getOrDefault("code", ""), q.getOrDefault("color", "000000")));
            }
            String layer = script.replace("JSON.php", "").toLowerCase(java.util.Locale.ROOT);
            return new Reply(200, "application/json", map.geoJson(layer, q, now));
        } else if (path.equals("/ridge2/ajax/radar_paths.php")) {
            return new Reply(200, "text/javascript", MapData.radarFrames(now));
        } else if (path.equals("/proxy/products.php")) {
            return new Reply(200, "application/json", MapData.satelliteTime(now));
        } else if (MapData.TILE_HOSTS.contains(host)) {
            return new Reply(200, "image/png", MapData.tile(host + path + (q.containsKey("x") ? " " + q.get("x") + "," + q.get("y") : "")));
        }
        if (awc && path.equals("/data/products/gairmet/combined/")) {
            return new Reply(200, "text/html", Charts.gairmetIndex(now));
        }
        String format = Charts.format(path);
        if (format != null) {
            return new Reply(200, "image/" + format, Charts.image(host, path, format));
        }
        return new Reply(404, "text/plain", "Not found: " + host + path);
    }

    /**
     * Only flightPath, radialDistance, stationString and dataSource are read; ADDS parameters such
     * as hoursBeforeNow are ignored here, unlike the ADDS data server, which limits the reports by
     * them.
     */
    private Reply adds(Map<String, String> q, ZonedDateTime now) {
        List<Weather.Station> stations;
        if (q.containsKey("flightPath")) {
            stations = weather.alongPath(q.get("flightPath"));
        } else if (q.containsKey("radialDistance")) {
            String[] radial = q.get("radialDistance").split("[;,]");
            stations = radial.length < 3 ? weather.select("")
                    : weather.near(Double.parseDouble(radial[2]), Double.parseDouble(radial[1]), Double.parseDouble(radial[0]));
        } else {
            stations = weather.select(q.getOrDefault("stationString", ""));
        }
        boolean tafs = "tafs".equalsIgnoreCase(q.get("dataSource"));
        return new Reply(200, "text/xml", tafs ? weather.tafXml(stations, now) : weather.metarXml(stations, now));
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
