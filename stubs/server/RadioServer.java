// Stand-in for the radio app's own server (it can't be had here): serves the stations, notices,
// song names, logos and stream reports that the app's URL strings ask 127.0.0.1:18181 for.
// Run on its own: java stubs/server/RadioServer.java [data file] [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data file is JSON with one station or notice object a line: a station line holds, beside
 * the app's fields, "changed" (when it last changed) and "song" (what it plays now); a notice
 * line holds "active".
 */
public class RadioServer {

    public final List<String> stations = new CopyOnWriteArrayList<>();
    public final List<String> notices = new CopyOnWriteArrayList<>();
    // "good <nid>" or "bad <nid>", in the order they came
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final byte[] logo;

    public RadioServer(String data, byte[] logo, int port) throws IOException {
        this.logo = logo;
        load(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static RadioServer start(Path dataFile, int port) throws IOException {
        return new RadioServer(Files.readString(dataFile), Files.readAllBytes(dataFile.resolveSibling("logo.png")), port);
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/server/stations.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18181;
        start(data, port);
        System.out.println("Radio server on http://127.0.0.1:" + port);
    }

    public void load(String data) {
        stations.clear();
        notices.clear();
        for (String line : data.split("\n")) {
            line = line.trim().replaceAll(",$", "");
            if (line.startsWith("{\"nid\"")) {
                stations.add(line);
            }
            else if (line.startsWith("{\"active\"")) {
                notices.add(line);
            }
        }
    }

    public void stop() {
        http.stop(0);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private String station(String nid) {
        for (String station : stations) {
            if (field(station, "nid").equals(nid)) {
                return station;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String json = null;
        if (path.matches("/api/[^/]+/stations")) {
            // Only the stations changed after last_update; all of them when it is empty
            String last_update = query.getOrDefault("last_update", "");
            long since = last_update.isEmpty() ? Long.MIN_VALUE : Long.parseLong(last_update);
            long newest = 0;
            StringBuilder list = new StringBuilder();
            for (String station : stations) {
                long changed = Long.parseLong(field(station, "changed"));
                newest = Math.max(newest, changed);
                if (changed > since) {
                    list.append(list.length() > 0 ? "," : "").append(station);
                }
            }
            json = "{\"last_update\":\"" + newest + "\",\"stations\":[" + list + "]}";
        }
        else if (path.matches("/api/[^/]+/stations/\\d+")) {
            String station = station(path.substring(path.lastIndexOf('/') + 1));
            json = "{\"stations\":[" + (station == null ? "" : station) + "]}";
        }
        else if (path.matches("/api/[^/]+/notices")) {
            StringBuilder list = new StringBuilder();
            for (String notice : notices) {
                if (field(notice, "active").equals("1")) {
                    list.append(list.length() > 0 ? "," : "").append(notice);
                }
            }
            json = "{\"notices\":[" + list + "]}";
        }
        else if (path.equals("/api/song_name")) {
            String station = station(query.getOrDefault("id", ""));
            json = "{\"name\":\"" + (station == null ? "" : field(station, "song")) + "\"}";
        }
        else if (path.equals("/api/station_good") || path.equals("/api/station_bad")) {
            reports.add(path.substring("/api/station_".length()) + " " + query.get("nid"));
            json = "{\"received\":true}";
        }
        boolean image = path.startsWith("/logos/");
        boolean found = image || json != null;
        byte[] body = image ? logo : (found ? json : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
