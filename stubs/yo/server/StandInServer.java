/*
 * Stands in for the two servers the program talks to, which can't be had here: the location server
 * (request=world: a location's details by id, by coordinates or "auto", answered in XML, a root with
 * an <l> element or an <error> element) and the weather server (request=current and
 * request=forecast: a location's weather from a provider, answered in JSON with "$t" texts,
 * nextUpdateSec and an "error" node on failure). One small HTTP server on 127.0.0.1 answers both,
 * at any path, from the data folder that the tester writes; each answer is computed from it for
 * the requested location, provider and the server's clock.
 *
 * Data folder:
 *   locations/<id>.json  the location <id> (digits of a GeoNames id, "gn:" left out): its keys
 *                        become the <l> element, a string an attribute and an object a child
 *                        element (its "$t" the element's text), as ServerLocationInfo reads them:
 *                        name, path, latitude, longitude (which place it for requests by
 *                        coordinates), e_time_zone, season_map, icao. The reply adds e_digest, a
 *                        digest of the file that the weather replies repeat (location/digest).
 *                        An optional "country" names the country after the name in search answers.
 *   auto                 the location id that "id=auto" (detection by address) finds.
 *   weather/<id>/<provider>.json  {"station": {"id": "icao:EGLL", "icao_id": "EGLL", "name": ...},
 *                        "link": {"url": ..., "$t": ...}, "records": [record, ...]}, station and
 *                        link optional:
 *                        a record holds "time" and string values "temperature", "feelsLike" (°C),
 *                        "clouds" (clear, fair, partlyCloudy, mostlyCloudy, overcast),
 *                        "description", "precipitation" (no, rain, snow...), "intensity" (light,
 *                        regular, heavy), "probability" (0..1), "windSpeed", "windGusts" (m/s),
 *                        "windDirection" (degrees or "variable"). "time" is an ISO instant, or
 *                        "HH:MM" (GMT) for a record that comes back every day. Without a provider
 *                        in the request, the first file by name answers.
 * The current weather is the last record at or before now; the forecast is the run of intervals
 * between the records from the one that holds now, FORECAST_DAYS ahead. nextUpdateSec counts to
 * the next record.
 *
 * The location search (path .../autocomplete, term=..., max_response_count=N) answers a JSON array of
 * the locations whose name, or a word in it, starts with the term, ignoring case, in file name order:
 * {"geoname_id", "name", "value": "name, country"}.
 *
 * The radar page (request=radar, lat=..., long=... in degrees) answers an HTML page: the locations within
 * RADAR_KM of the point, nearest first (all of them without a point), each with its distance and the
 * precipitation of its current weather (as request=current gives it: mode and intensity, else the clouds).
 *
 * Start: java yo.server.StandInServer DATA_FOLDER [PORT], or new StandInServer(folder).start(),
 * which gives the address to set on YoServer.
 */
package yo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class StandInServer {
    public static final int FORECAST_DAYS = 5;
    public static final double RADAR_KM = 300;
    private static final long HOUR_MS = 60 * 60 * 1000;
    private static final long DAY_MS = 24 * HOUR_MS;

    private final File myDataDir;
    private HttpServer myServer;

    public StandInServer(File dataDir) {
        myDataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInServer DATA_FOLDER [PORT]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]));
        String url = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in server at " + url + ", data " + new File(args[0]).getAbsolutePath());
    }

    /**
     * Starts on a free port; returns the server's address, such as http://127.0.0.1:41234.
     */
    public String start() throws IOException {
        return start(0);
    }

    public String start(int port) throws IOException {
        myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        myServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        myServer.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + myServer.getAddress().getPort();
    }

    public void stop() {
        myServer.stop(0);
    }

    private void respond(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String request = params.get("request");
        byte[] body;
        String type;
        int code = 200;
        try {
            if (exchange.getRequestURI().getPath().endsWith("/autocomplete")) {
                body = answerSuggestions(params).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            else if ("world".equals(request)) {
                body = answerLocation(params);
                type = "text/xml; charset=utf-8";
            }
            else if ("current".equals(request) || "forecast".equals(request)) {
                body = answerWeather(request, params, new Date()).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            else if ("radar".equals(request)) {
                body = answerRadar(params, new Date()).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
            else {
                code = 404;
                body = ("unknown request: " + request).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String key = i == -1 ? pair : pair.substring(0, i);
            String value = i == -1 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    /**
     * "gn:2643743" and "2643743" name the file locations/2643743.json.
     */
    private static String fileId(String id) {
        return id.startsWith("gn:") ? id.substring(3) : id;
    }

    private JSONObject readJson(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Changes whenever the location's file does.
     */
    private static String digest(File file) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(String.format("%02x", hash[i]));
        return sb.toString();
    }

    // ---- location server --------------------------------------------------------------------

    private byte[] answerLocation(Map<String, String> params) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("response");
        doc.appendChild(root);
        String id = params.get("id");
        String error = null;
        if ("auto".equals(id)) {
            File auto = new File(myDataDir, "auto");
            id = auto.exists() ? new String(Files.readAllBytes(auto.toPath()), StandardCharsets.UTF_8).trim() : null;
            if (id == null) error = "Location not detected";
        }
        else if (id == null) {
            if (params.get("lat") == null || params.get("lon") == null) error = "Neither id nor coordinates given";
            else id = findNearestId(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
            if (error == null && id == null) error = "No location near lat=" + params.get("lat") + ", lon=" + params.get("lon");
        }
        File file = id == null ? null : new File(myDataDir, "locations/" + fileId(id) + ".json");
        if (error == null && !file.exists()) error = "Location not found, id=" + id;
        if (error != null) {
            Element e = doc.createElement("error");
            e.setAttribute("id", "1");
            e.setTextContent(error);
            root.appendChild(e);
        }
        else {
            Element l = doc.createElement("l");
            l.setAttribute("id", fileId(id));
            fillElement(doc, l, readJson(file));
            l.setAttribute("e_digest", digest(file));
            root.appendChild(l);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private static void fillElement(Document doc, Element element, JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if ("id".equals(key) && element.hasAttribute("id")) continue;
            if ("$t".equals(key)) {
                element.setTextContent(String.valueOf(value));
            }
            else if (value instanceof JSONObject) {
                Element child = doc.createElement(key);
                fillElement(doc, child, (JSONObject)value);
                element.appendChild(child);
            }
            else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray)value;
                for (int i = 0; i < array.length(); i++) {
                    Element child = doc.createElement(key);
                    fillElement(doc, child, array.getJSONObject(i));
                    element.appendChild(child);
                }
            }
            else {
                element.setAttribute(key, String.valueOf(value));
            }
        }
    }

    private String findNearestId(double lat, double lon) throws IOException, JSONException {
        File[] files = new File(myDataDir, "locations").listFiles();
        if (files == null) return null;
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (File file : files) {
            if (!file.getName().endsWith(".json")) continue;
            JSONObject json = readJson(file);
            if (!json.has("latitude") || !json.has("longitude")) continue;
            double dLat = json.getDouble("latitude") - lat;
            double dLon = (json.getDouble("longitude") - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < best) {
                best = d;
                nearest = file.getName().substring(0, file.getName().length() - ".json".length());
            }
        }
        return nearest;
    }

    private JSONArray answerSuggestions(Map<String, String> params) throws IOException, JSONException {
        String term = params.get("term");
        term = term == null ? "" : term.toLowerCase(Locale.ROOT);
        int max = params.containsKey("max_response_count") ? Integer.parseInt(params.get("max_response_count")) : 20;
        JSONArray found = new JSONArray();
        File[] files = new File(myDataDir, "locations").listFiles();
        if (files == null || term.length() == 0) return found;
        Arrays.sort(files);
        for (File file : files) {
            if (found.length() >= max) break;
            if (!file.getName().endsWith(".json")) continue;
            JSONObject json = readJson(file);
            String name = json.optString("name", "");
            String lower = name.toLowerCase(Locale.ROOT);
            if (!lower.startsWith(term) && !lower.contains(" " + term)) continue;
            String value = json.has("country") ? name + ", " + json.getString("country") : name;
            found.put(new JSONObject()
                    .put("geoname_id", file.getName().substring(0, file.getName().length() - ".json".length()))
                    .put("name", name)
                    .put("value", value));
        }
        return found;
    }

    // ---- radar page -------------------------------------------------------------------------

    private String answerRadar(Map<String, String> params, Date now) throws Exception {
        boolean hasPoint = params.get("lat") != null && params.get("long") != null;
        double lat = hasPoint ? Double.parseDouble(params.get("lat")) : 0;
        double lon = hasPoint ? Double.parseDouble(params.get("long")) : 0;
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Radar</title></head><body>\n");
        page.append(hasPoint ? "<h1>Radar at " + lat + ", " + lon + "</h1>\n" : "<h1>Radar</h1>\n");
        List<Object[]> found = new ArrayList<>();
        File[] files = new File(myDataDir, "locations").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!file.getName().endsWith(".json")) continue;
                JSONObject json = readJson(file);
                if (!json.has("latitude") || !json.has("longitude")) continue;
                double dLat = json.getDouble("latitude") - lat;
                double dLon = (json.getDouble("longitude") - lon) * Math.cos(Math.toRadians(lat));
                double km = hasPoint ? Math.sqrt(dLat * dLat + dLon * dLon) * 111.2 : 0;
                if (km <= RADAR_KM) found.add(new Object[] {km, file, json.optString("name", "")});
            }
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        if (found.isEmpty()) page.append("<p>No weather within ").append((int) RADAR_KM).append(" km</p>\n");
        else page.append("<ul>\n");
        for (Object[] item : found) {
            File file = (File) item[1];
            String id = file.getName().substring(0, file.getName().length() - ".json".length());
            Map<String, String> query = new HashMap<>();
            query.put("location", id);
            JSONObject current = answerWeather("current", query, now);
            String weather;
            if (current.has("error")) weather = "no weather";
            else {
                JSONObject sky = current.getJSONObject("weather").getJSONObject("sky");
                JSONObject precipitation = sky.optJSONObject("precipitation");
                if (precipitation != null && !"no".equals(precipitation.optString("mode", "no"))) {
                    weather = precipitation.getString("mode") + (precipitation.has("intensity") ? ", " + precipitation.getString("intensity") : "");
                }
                else weather = "no precipitation, " + (sky.has("clouds") ? sky.getJSONObject("clouds").getString("value") : "sky unknown");
            }
            page.append("<li>").append(escapeHtml((String) item[2]));
            if (hasPoint) page.append(" (").append(Math.round((Double) item[0])).append(" km)");
            page.append(": ").append(escapeHtml(weather)).append("</li>\n");
        }
        if (!found.isEmpty()) page.append("</ul>\n");
        return page.append("</body></html>\n").toString();
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- weather server ---------------------------------------------------------------------

    private JSONObject answerWeather(String request, Map<String, String> params, Date now) throws Exception {
        String id = params.get("location");
        if (id == null) return createError("2", "location missing");
        id = fileId(id);
        File locationFile = new File(myDataDir, "locations/" + id + ".json");
        if (!locationFile.exists()) return createError("1", "Location not found, id=" + id);
        String provider = params.get("provider");
        File dir = new File(myDataDir, "weather/" + id);
        if (provider == null) {
            String[] names = dir.list();
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    if (name.endsWith(".json")) {
                        provider = name.substring(0, name.length() - ".json".length());
                        break;
                    }
                }
            }
        }
        File file = new File(dir, provider + ".json");
        if (provider == null || !file.exists()) {
            return createError("3", "No weather for location " + id + " from provider " + provider);
        }
        JSONObject data = readJson(file);
        List<Occurrence> occurrences = expand(data.optJSONArray("records"), now);

        JSONObject weather = new JSONObject();
        weather.put("provider", new JSONObject().put("id", provider));
        if (data.has("link")) weather.put("link", data.get("link"));
        Date next = null;
        if ("current".equals(request)) {
            Occurrence last = null;
            for (Occurrence o : occurrences) {
                if (o.time > now.getTime()) {
                    next = new Date(o.time);
                    break;
                }
                last = o;
            }
            if (last == null) return createError("4", "No weather record before " + formatIso(now) + " for location " + id);
            if (data.has("station")) weather.put("station", data.get("station"));
            weather.put("updateTime", value(formatIso(new Date(last.time))));
            putWeather(weather, last.record);
        }
        else {
            JSONArray intervals = new JSONArray();
            long horizon = now.getTime() + FORECAST_DAYS * DAY_MS;
            for (int i = 0; i + 1 < occurrences.size(); i++) {
                Occurrence o = occurrences.get(i);
                long end = occurrences.get(i + 1).time;
                if (end <= now.getTime() || o.time >= horizon) continue;
                if (next == null) next = new Date(end);
                JSONObject interval = new JSONObject();
                interval.put("start", formatIso(new Date(o.time)));
                interval.put("end", formatIso(new Date(end)));
                putWeather(interval, o.record);
                intervals.put(interval);
            }
            if (intervals.length() == 0) return createError("4", "No forecast after " + formatIso(now) + " for location " + id);
            weather.put("intervals", new JSONObject().put("interval", intervals));
        }
        long nextUpdateSec = next == null ? 3600 : (next.getTime() - now.getTime()) / 1000;
        nextUpdateSec = Math.max(60, Math.min(nextUpdateSec, 3 * 3600));

        JSONObject response = new JSONObject();
        response.put("serverTime", formatIso(now));
        response.put("nextUpdateSec", String.valueOf(nextUpdateSec));
        JSONObject headers = new JSONObject();
        headers.put("Date", formatHttpDate(now));
        headers.put("Expires", formatHttpDate(new Date(now.getTime() + nextUpdateSec * 1000)));
        response.put("httpHeaders", headers);
        response.put("location", new JSONObject().put("id", id).put("digest", value(digest(locationFile))));
        response.put("weather", weather);
        return response;
    }

    private static JSONObject createError(String id, String text) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("id", id).put("$t", text));
    }

    private static JSONObject value(String value) throws JSONException {
        return new JSONObject().put("value", value);
    }

    /**
     * A flat record as the weather nodes that the program reads.
     */
    private static void putWeather(JSONObject node, JSONObject record) throws JSONException {
        if (record.has("temperature")) node.put("temperature", value(record.getString("temperature")));
        if (record.has("feelsLike")) node.put("feelsLike", value(record.getString("feelsLike")));
        JSONObject sky = new JSONObject();
        if (record.has("clouds")) sky.put("clouds", value(record.getString("clouds")));
        if (record.has("description")) sky.put("description", value(record.getString("description")));
        if (record.has("precipitation")) {
            JSONObject precipitation = new JSONObject().put("mode", record.getString("precipitation"));
            if (record.has("intensity")) precipitation.put("intensity", record.getString("intensity"));
            if (record.has("probability")) precipitation.put("probability", record.getString("probability"));
            sky.put("precipitation", precipitation);
        }
        node.put("sky", sky);
        JSONObject wind = new JSONObject();
        if (record.has("windSpeed")) wind.put("speed", value(record.getString("windSpeed")));
        if (record.has("windGusts")) wind.put("gusts", value(record.getString("windGusts")));
        if (record.has("windDirection")) {
            String direction = record.getString("windDirection");
            wind.put("direction", "variable".equals(direction) ? new JSONObject().put("variable", "true") : value(direction));
        }
        node.put("wind", wind);
    }

    private static class Occurrence {
        final long time;
        final JSONObject record;

        Occurrence(long time, JSONObject record) {
            this.time = time;
            this.record = record;
        }
    }

    /**
     * Every record at its time, in time order; a daily record on each day from the day before now
     * to the day after the forecast's end.
     */
    private static List<Occurrence> expand(JSONArray records, Date now) throws Exception {
        List<Occurrence> list = new ArrayList<>();
        if (records == null) return list;
        long today = now.getTime() / DAY_MS * DAY_MS;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            String time = record.getString("time");
            if (time.matches("\\d{1,2}:\\d{2}")) {
                String[] hm = time.split(":");
                long offset = Integer.parseInt(hm[0]) * HOUR_MS + Integer.parseInt(hm[1]) * 60000L;
                for (int d = -1; d <= FORECAST_DAYS + 1; d++) {
                    list.add(new Occurrence(today + d * DAY_MS + offset, record));
                }
            }
            else {
                list.add(new Occurrence(parseIso(time).getTime(), record));
            }
        }
        list.sort((a, b) -> Long.compare(a.time, b.time));
        return list;
    }

    private static SimpleDateFormat createFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String formatIso(Date date) {
        return createFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(date);
    }

    private static Date parseIso(String text) throws java.text.ParseException {
        return createFormat(text.endsWith("Z") ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ssXXX").parse(text);
    }

    private static String formatHttpDate(Date date) {
        return createFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(date);
    }
}
