// Stand-in for the servers the app reads (they can't be had here): the NextBus-style XML feed,
// the alerts JSON feeds, the agency's advisories and station pages, and the route-deltas feed.
// It serves one generated data set on ports 80 and 443 of this machine (stubs/hosts points the
// app's host names here); predictions and vehicle positions are computed from the current time.
// For https it makes a self-signed certificate at run time with keytool, and the JVM trusts it
// through javax.net.ssl.trustStore. Tests and the start command start it; it is not in the app.
package opl.tnt.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer {
    static final int ROWS = 30, COLS = 40, STOPS_PER_ROUTE = 12, SECONDS_PER_STOP = 90;
    static final double LAT0 = 43.62, LAT_STEP = 0.006, LON0 = -79.58, LON_STEP = 0.008;
    static final String[] ROW_NAMES = {"Steeles", "Finch", "Cummer", "Sheppard", "Empress", "Park Home", "Drewry",
            "York Mills", "Lawrence", "Glengrove", "Fairlawn", "Eglinton", "Roselawn", "Chaplin", "St Clair", "Heath",
            "Davenport", "Dupont", "Bloor", "Harbord", "College", "Dundas", "Queen", "Richmond", "King", "Wellington",
            "Front", "Lake Shore", "Queens Quay", "Harbour"};
    static final String[] COL_NAMES = {"Kipling", "Islington", "Royal York", "Prince Edward", "Jane", "Runnymede",
            "Keele", "Dufferin", "Lansdowne", "Ossington", "Christie", "Bathurst", "Spadina", "St George", "Avenue",
            "Yonge", "Mount Pleasant", "Bayview", "Leslie", "Don Mills", "Broadview", "Pape", "Coxwell", "Woodbine",
            "Main", "Victoria Park", "Pharmacy", "Warden", "Birchmount", "Kennedy", "Midland", "Brimley", "McCowan",
            "Bellamy", "Markham", "Scarborough Golf", "Brimorton", "Morningside", "Neilson", "Meadowvale"};
    static final String[][] STATIONS = {{"Bloor-Yonge", "1:Yonge-University", "2:Bloor-Danforth"},
            {"Union", "1:Yonge-University"}, {"St George", "1:Yonge-University", "2:Bloor-Danforth"},
            {"Spadina", "1:Yonge-University", "2:Bloor-Danforth"}, {"Kennedy", "2:Bloor-Danforth", "3:Scarborough"},
            {"Sheppard-Yonge", "1:Yonge-University", "4:Sheppard"}, {"Finch", "1:Yonge-University"},
            {"Kipling", "2:Bloor-Danforth"}, {"Dundas", "1:Yonge-University"}, {"Queen", "1:Yonge-University"},
            {"King", "1:Yonge-University"}};

    /** A route: its tag and street, on a row (east/west) or a column (north/south) of the grid. */
    public static final class Route {
        final int tag;
        final boolean eastWest;
        final int line, start;

        Route(int tag, boolean eastWest, int line, int start) {
            this.tag = tag;
            this.eastWest = eastWest;
            this.line = line;
            this.start = start;
        }

        String street() {
            return eastWest ? ROW_NAMES[line] : COL_NAMES[line];
        }

        String title() {
            return tag + "-" + street();
        }

        boolean night() {
            return tag >= 300 && tag <= 385;
        }

        /** Direction 0 is East or South, 1 is West or North, as the feed's dirTag says. */
        String dirName(int d) {
            return eastWest ? (d == 0 ? "East" : "West") : (d == 0 ? "South" : "North");
        }

        String dirTag(int d) {
            return tag + "_" + d + "_" + tag;
        }

        /** Grid node of the i-th stop in direction d: direction 0 runs east (or south). */
        int[] node(int d, int i) {
            int along = start + (d == 0 ? i : STOPS_PER_ROUTE - 1 - i);
            return eastWest ? new int[]{line, along} : new int[]{along, line};
        }

        String stopTag(int d, int i) {
            return String.valueOf(tag * 1000 + d * 100 + i);
        }

        String dirTitle(int d) {
            int[] last = node(d, STOPS_PER_ROUTE - 1);
            return dirName(d) + " - " + tag + " " + street() + " towards " + (eastWest ? COL_NAMES[last[1]] : ROW_NAMES[last[0]]);
        }

        long headwaySeconds() {
            return night() ? 900 : 360;
        }
    }

    /** A stop pole: each side of the street (direction) at a grid node, shared by its routes. */
    static String stopId(int[] node, int d) {
        return String.valueOf(10000 + (node[0] * COLS + node[1]) * 2 + d);
    }

    static double lat(int[] node) {
        return LAT0 + (ROWS - 1 - node[0]) * LAT_STEP;
    }

    static double lon(int[] node) {
        return LON0 + node[1] * LON_STEP;
    }

    static String stopTitle(Route r, int[] node) {
        return r.eastWest ? ROW_NAMES[node[0]] + " St at " + COL_NAMES[node[1]] : COL_NAMES[node[1]] + " St at " + ROW_NAMES[node[0]];
    }

    /** The data set: 190 day routes (5-194) and 10 night routes (300-309), keyed by tag. */
    public static final Map<Integer, Route> routes = new LinkedHashMap<>();
    /** Route changes for the deltas feed: date (yyyyMMdd) to JSON objects. */
    public static final List<String[]> deltas = new ArrayList<>();

    static {
        for (int i = 0; i < 200; i++) {
            int tag = i < 190 ? 5 + i : 300 + (i - 190);
            boolean eastWest = i % 2 == 0;
            int line = eastWest ? (i / 2 * 7) % ROWS : (i / 2 * 11) % COLS;
            int start = eastWest ? (i * 3) % (COLS - STOPS_PER_ROUTE + 1) : (i * 5) % (ROWS - STOPS_PER_ROUTE + 1);
            routes.put(tag, new Route(tag, eastWest, line, start));
        }
    }

    /** Adds a route to the data set and records an ADD delta for today. */
    public static synchronized void addRoute(int tag, boolean eastWest, int line, int start) {
        routes.put(tag, new Route(tag, eastWest, line, start));
        deltas.add(new String[]{today(), delta(tag, "ADD", STOPS_PER_ROUTE * 2, 2)});
    }

    /** Removes a route from the data set and records a DELETE delta for today. */
    public static synchronized void deleteRoute(int tag) {
        routes.remove(tag);
        deltas.add(new String[]{today(), delta(tag, "DELETE", STOPS_PER_ROUTE * 2, 2)});
    }

    static String delta(int tag, String op, int stops, int directions) {
        return "{\"date\":" + today() + ",\"op\":\"" + op + "\",\"tag\":\"" + tag + "\",\"delta_stops\":" + stops
                + ",\"delta_directions\":" + directions + "}";
    }

    static String today() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date());
    }

    // ---------------------------------------------------------------- serving

    private static boolean started;

    /** Starts once per JVM; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (started || System.getProperty("opl.standin.started") != null) {
            return;
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        serve(new ServerSocket(80, 50, loopback));
        serve(sslContext().getServerSocketFactory().createServerSocket(443, 50, loopback));
        started = true;
        System.setProperty("opl.standin.started", "true");
    }

    /** Answers each connection on its own thread: one GET request, then the connection closes. */
    private static void serve(final ServerSocket server) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> answer(socket));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in " + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A key made now with keytool, for every stand-in host; its certificate goes to the trust store. */
    private static SSLContext sslContext() throws Exception {
        File dir = new File(System.getProperty("opl.standin.dir", "target/standin"));
        dir.mkdirs();
        File keyStore = new File(dir, "server.p12");
        File cert = new File(dir, "server.crt");
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getPath()));
        String pass = "standin";
        keyStore.delete();
        cert.delete();
        trustStore.delete();
        run("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=standin", "-ext", "SAN=dns:alerts-primary.example,dns:alerts-secondary.example,dns:deltas-db.example,dns:localhost",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass);
        run("keytool", "-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", pass, "-file", cert.getPath());
        run("keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", pass);
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("failed: " + String.join(" ", cmd));
        }
    }

    /** Reads the request line leniently (the deltas URL carries raw quotes) and the Host header. */
    private static void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            String host = "";
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase(Locale.US).startsWith("host:")) {
                    host = line.substring(5).trim().replaceAll(":\\d+$", "");
                }
            }
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            int mark = target.indexOf('?');
            String[] reply = reply(host, mark < 0 ? target : target.substring(0, mark), query(mark < 0 ? null : target.substring(mark + 1)));
            byte[] bytes = reply[2].getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            // The client went away; nothing to answer.
        }
    }

    /** Status line, content type and body for one request. */
    static synchronized String[] reply(String host, String path, Map<String, String> q) {
        String body;
        String type = "text/xml; charset=utf-8";
        try {
            if (host.equals("webservices.nextbus.com")) {
                body = nextbus(q, System.currentTimeMillis());
            } else if (host.startsWith("alerts-")) {
                type = "application/json";
                body = alertsJson();
            } else if (host.equals("deltas-db.example")) {
                type = "application/json";
                body = deltasJson(q.get("startAt"), q.get("endAt"));
            } else if (path.startsWith("/Service_Advisories/")) {
                type = "text/html";
                body = advisoriesPage();
            } else if (path.startsWith("/Subway/Stations/")) {
                type = "text/html";
                body = stationPage(path.split("/")[3]);
            } else {
                body = null;
            }
        } catch (RuntimeException e) {
            return new String[]{"400 Bad Request", "text/plain", String.valueOf(e.getMessage())};
        }
        return body == null ? new String[]{"404 Not Found", "text/plain", "not found"} : new String[]{"200 OK", type, body};
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v.replace("\"", ""), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    // ---------------------------------------------------------------- NextBus feed

    static String nextbus(Map<String, String> q, long now) {
        // The agency parameter a is never read, so any agency gets this one data set; the NextBus
        // feed needs a and answers per agency.
        String cmd = q.get("command");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body copyright=\"Stand-in data\">\n");
        if ("routeList".equals(cmd)) {
            for (Route r : routes.values()) {
                sb.append("<route tag=\"").append(r.tag).append("\" title=\"").append(esc(r.title())).append("\"/>\n");
            }
        } else if ("routeConfig".equals(cmd)) {
            Route r = route(q.get("r"));
            if (r == null) return error("Could not get route \"" + q.get("r") + "\"");
            routeConfig(sb, r);
        } else if ("predictions".equals(cmd)) {
            // A routeTag parameter is ignored here, so every route at the stop answers; the
            // NextBus feed can narrow stopId predictions to one route.
            if (q.containsKey("stopId")) {
                for (Route r : routes.values()) {
                    for (int d = 0; d < 2; d++) {
                        for (int i = 0; i < STOPS_PER_ROUTE; i++) {
                            if (stopId(r.node(d, i), d).equals(q.get("stopId"))) predictions(sb, r, d, i, now);
                        }
                    }
                }
            } else {
                Route r = route(q.get("r"));
                int[] di = r == null ? null : stop(r, q.get("s"));
                if (di == null) return error("Invalid stop " + q.get("s") + " for route " + q.get("r"));
                predictions(sb, r, di[0], di[1], now);
            }
        } else if ("vehicleLocations".equals(cmd)) {
            Route r = route(q.get("r"));
            // The t parameter is ignored and every vehicle on the route is listed; the NextBus
            // feed lists only vehicles reported since t.
            if (r != null) vehicles(sb, r, now);
            sb.append("<lastTime time=\"").append(now).append("\"/>\n");
        } else {
            return error("command not recognized");
        }
        return sb.append("</body>\n").toString();
    }

    static String error(String msg) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body><Error shouldRetry=\"false\">" + esc(msg) + "</Error></body>\n";
    }

    static Route route(String tag) {
        try {
            return routes.get(Integer.parseInt(tag));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int[] stop(Route r, String tag) {
        for (int d = 0; d < 2; d++) {
            for (int i = 0; i < STOPS_PER_ROUTE; i++) {
                if (r.stopTag(d, i).equals(tag)) return new int[]{d, i};
            }
        }
        return null;
    }

    static void routeConfig(StringBuilder sb, Route r) {
        int[] a = r.node(0, 0), b = r.node(0, STOPS_PER_ROUTE - 1);
        sb.append(String.format(Locale.US, "<route tag=\"%d\" title=\"%s\" color=\"ff0000\" oppositeColor=\"ffffff\" "
                        + "latMin=\"%.6f\" latMax=\"%.6f\" lonMin=\"%.6f\" lonMax=\"%.6f\">\n", r.tag, esc(r.title()),
                Math.min(lat(a), lat(b)), Math.max(lat(a), lat(b)), Math.min(lon(a), lon(b)), Math.max(lon(a), lon(b))));
        for (int d = 0; d < 2; d++) {
            for (int i = 0; i < STOPS_PER_ROUTE; i++) {
                int[] n = r.node(d, i);
                sb.append(String.format(Locale.US, "<stop tag=\"%s\" title=\"%s\" lat=\"%.6f\" lon=\"%.6f\" stopId=\"%s\"/>\n",
                        r.stopTag(d, i), esc(stopTitle(r, n)), lat(n), lon(n), stopId(n, d)));
            }
        }
        for (int d = 0; d < 2; d++) {
            sb.append("<direction tag=\"").append(r.dirTag(d)).append("\" title=\"").append(esc(r.dirTitle(d)))
                    .append("\" name=\"").append(r.dirName(d)).append("\" useForUI=\"true\">\n");
            for (int i = 0; i < STOPS_PER_ROUTE; i++) {
                sb.append("<stop tag=\"").append(r.stopTag(d, i)).append("\"/>\n");
            }
            sb.append("</direction>\n");
        }
        sb.append("</route>\n");
    }

    /** Vehicle n of a direction leaves its first stop at n * headway (epoch seconds). */
    static void predictions(StringBuilder sb, Route r, int d, int i, long now) {
        int[] n = r.node(d, i);
        sb.append("<predictions agencyTitle=\"Stand-in Transit\" routeTitle=\"").append(esc(r.title()))
                .append("\" routeTag=\"").append(r.tag).append("\" stopTitle=\"").append(esc(stopTitle(r, n)))
                .append("\" stopTag=\"").append(r.stopTag(d, i)).append("\">\n<direction title=\"")
                .append(esc(r.dirTitle(d))).append("\">\n");
        long t = now / 1000;
        long h = r.headwaySeconds();
        long first = (long) Math.ceil((t - (double) i * SECONDS_PER_STOP) / h);
        for (long v = first; v < first + 3; v++) {
            long arrival = v * h + (long) i * SECONDS_PER_STOP;
            long seconds = arrival - t;
            sb.append(String.format(Locale.US, "<prediction epochTime=\"%d\" seconds=\"%d\" minutes=\"%d\" isDeparture=\"false\" "
                            + "branch=\"%d\" dirTag=\"%s\" vehicle=\"%s\" block=\"%d_%d\" tripTag=\"%d\"/>\n",
                    arrival * 1000, seconds, seconds / 60, r.tag, r.dirTag(d), vehicleId(r, d, v), r.tag, v % 100, v));
        }
        sb.append("</direction>\n</predictions>\n");
    }

    static String vehicleId(Route r, int d, long v) {
        return String.valueOf(4000 + Math.floorMod(r.tag * 37 + d * 13 + v, 5000));
    }

    static void vehicles(StringBuilder sb, Route r, long now) {
        double t = now / 1000.0;
        long h = r.headwaySeconds();
        for (int d = 0; d < 2; d++) {
            long newest = (long) Math.floor(t / h);
            for (long v = newest; v * h + (STOPS_PER_ROUTE - 1) * SECONDS_PER_STOP >= t; v--) {
                double p = (t - v * h) / SECONDS_PER_STOP;
                int i = (int) Math.floor(p);
                double f = p - i;
                int[] a = r.node(d, i), b = r.node(d, Math.min(i + 1, STOPS_PER_ROUTE - 1));
                double heading = r.eastWest ? (d == 0 ? 90 : 270) : (d == 0 ? 180 : 0);
                sb.append(String.format(Locale.US, "<vehicle id=\"%s\" routeTag=\"%d\" dirTag=\"%s\" lat=\"%.6f\" lon=\"%.6f\" "
                                + "secsSinceReport=\"%d\" predictable=\"true\" heading=\"%.0f\" speedKmHr=\"28\"/>\n",
                        vehicleId(r, d, v), r.tag, r.dirTag(d), lat(a) + (lat(b) - lat(a)) * f, lon(a) + (lon(b) - lon(a)) * f,
                        (long) t % 20, heading));
            }
        }
    }

    // ---------------------------------------------------------------- other servers

    /** Alerts of the current day: a few route alerts and subway closures, one of them urgent. */
    static String alertsJson() {
        long now = System.currentTimeMillis() / 1000;
        String day = new SimpleDateFormat("EEE MMM d", Locale.US).format(new Date());
        String[][] items = {
                {"HIGH", "ALERT", "504 King: Diversion via Queen St due to construction."},
                {"LOW", "SUBWAY_CLOSURE", "Line 1: No subway service between St Clair and Lawrence this weekend."},
                {"URGENT", "SUBWAY_CLOSURE", "Line 2: No service between Kipling and Jane due to a signal problem."},
                {"LOW", "SUBWAY_CLOSURE", "Line 1: Early closure at 11 pm between Union and St George."},
                {"LOW", "SUBWAY_CLOSURE", "Line 2: Late opening at 10 am between Broadview and Warden."},
                {"LOW", "SUBWAY_CLOSURE", "Line 4: No service Sunday morning."},
                {"HIGH", "NEXTBUS_MESSAGE", "Predictions may be delayed on some routes."}};
        StringBuilder sb = new StringBuilder("{\"created_at\":\"" + now + "\",\"alerts\":[");
        for (int i = 0; i < items.length; i++) {
            sb.append(i == 0 ? "" : ",").append("{\"id\":\"a").append(i).append("\",\"priority\":\"").append(items[i][0])
                    .append("\",\"type\":\"").append(items[i][1]).append("\",\"message\":\"").append(items[i][2])
                    .append("\",\"start_date\":").append(now - 3600L * i).append(",\"readable_start_date\":\"")
                    .append(day).append("\"}");
        }
        return sb.append("]}").toString();
    }

    static String advisoriesPage() {
        return "<html><body><h1>Service Advisories</h1>"
                + "<div class=\"alert-content\">504 King: Diversion via Queen St due to construction. Last updated 9:00 am</div>"
                + "<div class=\"alert-content\">Line 1: Reduced service between St Clair and Lawrence. Last updated 8:30 am</div>"
                + "</body></html>";
    }

    /** The schedule page of a station of STATIONS (its name with underscores for spaces). */
    static String stationPage(String urlName) {
        for (String[] s : STATIONS) {
            if (!s[0].replace(" ", "_").equals(urlName)) continue;
            StringBuilder sb = new StringBuilder("<html><body><h1>" + s[0] + " Station</h1>");
            for (int l = 1; l < s.length; l++) {
                String[] line = s[l].split(":");
                boolean ns = line[0].equals("1");
                String[] dirs = ns ? new String[]{"northbound", "southbound"} : new String[]{"eastbound", "westbound"};
                sb.append("<div class=\"line-schedule\" data-line=\"").append(line[0]).append("\"><h2>").append(line[1])
                        .append("</h2><table><tr><th></th><th>Monday to Friday</th><th>Saturday/Holiday</th><th>Sunday</th></tr>");
                int offset = Math.abs(s[0].hashCode()) % 20;
                for (String dir : dirs) {
                    sb.append(String.format(Locale.US, "<tr><td>First train %s</td><td>5:%02d am</td><td>5:%02d am</td><td>7:%02d am</td></tr>",
                            dir, 30 + offset, 30 + offset, 30 + offset));
                    sb.append(String.format(Locale.US, "<tr><td>Last train %s</td><td>1:%02d am</td><td>1:%02d am</td><td>1:%02d am</td></tr>",
                            dir, 20 + offset, 20 + offset, 10 + offset));
                }
                sb.append("</table></div>");
            }
            return sb.append("</body></html>").toString();
        }
        return null;
    }

    /** Deltas whose date lies in [startAt, endAt], keyed as the real store keys them. */
    static String deltasJson(String startAt, String endAt) {
        int from = Integer.parseInt(startAt), to = Integer.parseInt(endAt);
        StringBuilder sb = new StringBuilder("{");
        int n = 0;
        for (String[] delta : deltas) {
            int date = Integer.parseInt(delta[0]);
            if (date >= from && date <= to) {
                sb.append(n == 0 ? "" : ",").append("\"d").append(n++).append("\":").append(delta[1]);
            }
        }
        return sb.append("}").toString();
    }

    /** Runs the stand-in on its own until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Feed stand-in serving " + routes.size() + " routes on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }
}
