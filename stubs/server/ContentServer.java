package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the unavailable content server: a small HTTP server on the loopback address that
 * answers the app's API (BSUser.ApiType) from the data files under server/data on the class path.
 * Lists are filtered per request, EPG times are computed for the day asked, and "{base}" in the data
 * becomes this server's address. Sign-in and account calls are always refused (403).
 * Run: java -cp <classes>:<fastjson jar> server.ContentServer [port]   (default 18080)
 */
public class ContentServer {
    public static final int DEFAULT_PORT = 18080;
    /** Newest items answered for the "recently added" group. */
    public static final String GROUP_RECENT = "-4";
    public static final int RECENT_LIMIT = 5;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    private final HttpServer http;
    private final JSONArray channels;
    /** Per channel id, a cycle of programmes (name, desc, minutes, catchup) repeated from 00:00. */
    private final JSONArray epg;
    /** groups (id, type 1 movies / 2 series, name, restricted) and items (VOD catalogue). */
    private final JSONArray vodGroups;
    private final JSONArray vodItems;
    /** Dashboard rows: category c, optional type, genres, sort (VA or RD) and limit. */
    private final JSONArray dashboard;
    private final JSONObject profiles;

    public ContentServer(int port) throws IOException {
        channels = (JSONArray) load("channels.json");
        epg = (JSONArray) load("epg.json");
        JSONObject vod = (JSONObject) load("vod.json");
        vodGroups = vod.getJSONArray("groups");
        vodItems = vod.getJSONArray("items");
        dashboard = (JSONArray) load("dashboard.json");
        profiles = (JSONObject) load("profiles.json");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static ContentServer start(int port) throws IOException {
        ContentServer server = new ContentServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Content server on http://localhost:" + port + "/");
    }

    /** A data file parsed with its key order kept. */
    private static Object load(String name) throws IOException {
        InputStream in = ContentServer.class.getResourceAsStream("data/" + name);
        if (in == null)
            throw new IOException("server/data/" + name + " is not on the class path");
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return JSON.parse(out.toString("UTF-8"), Feature.OrderedField);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + http.getAddress().getPort());
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            Object answer;
            switch (exchange.getRequestURI().getPath()) {
                case "/api/channels":
                    answer = channels;
                    break;
                case "/api/epg":
                    answer = epg(q.get("day"), base);
                    break;
                case "/api/vod/groups":
                    answer = vodGroups(intParam(q, "t"));
                    break;
                case "/api/vod/channels":
                    answer = vodChannels(q.get("g"), intParam(q, "t"));
                    break;
                case "/api/vod/search":
                    answer = vodSearch(q.get("k"), intParam(q, "t"));
                    break;
                case "/api/vod/details":
                    answer = vodDetails(q.get("id"));
                    break;
                case "/api/dashboard":
                    answer = dashboard(intParam(q, "c"));
                    break;
                case "/api/profiles":
                    answer = profiles;
                    break;
                case "/api/playback":
                    answer = new JSONArray(new ArrayList<Object>(playbackChids()));
                    break;
                case "/api/login":
                case "/api/authorize":
                case "/api/account":
                    send(exchange, 403, error("refused"), base);
                    return;
                default:
                    answer = null;
                    break;
            }
            if (answer == null)
                send(exchange, 404, error("not found"), base);
            else
                send(exchange, 200, answer, base);
        } catch (IllegalArgumentException e) {
            send(exchange, 400, error("bad request"), "");
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject(true);
        o.put("error", message);
        return o;
    }

    private static void send(HttpExchange exchange, int code, Object answer, String base) throws IOException {
        byte[] body = JSON.toJSONString(answer).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(URLDecoder.decode(pair, "UTF-8"), "");
            else q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** The integer parameter, 0 when absent or empty; not a number is a bad request. */
    private static int intParam(Map<String, String> q, String name) {
        String v = q.get(name);
        return (v == null || v.isEmpty()) ? 0 : Integer.parseInt(v);
    }

    /** chids of the channels with catch-up playback. */
    private Set<Integer> playbackChids() {
        Set<Integer> chids = new LinkedHashSet<>();
        for (int i = 0; i < channels.size(); i++) {
            JSONObject c = channels.getJSONObject(i);
            if (c.getBooleanValue("hasPlayBack")) chids.add(c.getIntValue("chid"));
        }
        return chids;
    }

    /**
     * Each channel's programme cycle laid out from 00:00 of the day asked until the day ends, so
     * some programme covers every moment of it; without a day, yesterday and today (the catch-up
     * window). Ended catch-up programmes of playback channels get a playback URL.
     */
    private JSONArray epg(String dayParam, String base) {
        LocalDate first, last;
        try {
            boolean window = dayParam == null || dayParam.isEmpty();
            last = window ? LocalDate.now() : LocalDate.parse(dayParam);
            first = window ? last.minusDays(1) : last;
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(e);
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime dayEnd = last.plusDays(1).atStartOfDay();
        Set<Integer> playback = playbackChids();
        JSONArray answer = new JSONArray();
        for (int i = 0; i < epg.size(); i++) {
            JSONObject channel = epg.getJSONObject(i);
            int chid = channel.getIntValue("id");
            JSONArray cycle = channel.getJSONArray("cycle");
            JSONArray programmes = new JSONArray();
            LocalDateTime start = first.atStartOfDay();
            for (int p = 0; start.isBefore(dayEnd); p = (p + 1) % cycle.size()) {
                JSONObject template = cycle.getJSONObject(p);
                LocalDateTime end = start.plusMinutes(template.getIntValue("minutes"));
                JSONObject bean = new JSONObject(true);
                bean.put("id", chid + "-" + start.format(STAMP));
                bean.put("name", template.getString("name"));
                bean.put("desc", template.getString("desc"));
                bean.put("time", start.format(TIME));
                bean.put("endTime", end.format(TIME));
                if (playback.contains(chid) && template.getBooleanValue("catchup") && !end.isAfter(now))
                    bean.put("playbackUrl", base + "/media/playback/" + chid + "/" + start.format(STAMP) + ".mp4");
                programmes.add(bean);
                start = end;
            }
            JSONObject entry = new JSONObject(true);
            entry.put("id", chid);
            entry.put("epg", programmes);
            answer.add(entry);
        }
        return answer;
    }

    private JSONObject group(String id) {
        for (int i = 0; i < vodGroups.size(); i++) {
            if (vodGroups.getJSONObject(i).getString("id").equals(id))
                return vodGroups.getJSONObject(i);
        }
        return null;
    }

    /** An item is restricted when its group is. */
    private boolean isRestricted(JSONObject item) {
        JSONObject g = group(item.getString("group"));
        return g != null && g.getBooleanValue("restricted");
    }

    /** The groups of catalogue type t with their item counts. */
    private JSONArray vodGroups(int type) {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < vodGroups.size(); i++) {
            JSONObject g = vodGroups.getJSONObject(i);
            if (g.getIntValue("type") != type) continue;
            int count = 0;
            for (int j = 0; j < vodItems.size(); j++) {
                if (g.getString("id").equals(vodItems.getJSONObject(j).getString("group"))) count++;
            }
            JSONObject bean = new JSONObject(true);
            bean.put("id", g.getString("id"));
            bean.put("name", g.getString("name"));
            bean.put("restricted", g.getBooleanValue("restricted"));
            bean.put("count", count);
            answer.add(bean);
        }
        return answer;
    }

    /**
     * The items of group g, or for the recently added group the newest unrestricted items of type
     * t; null (404) for an unknown group.
     */
    private JSONArray vodChannels(String groupId, int type) {
        List<JSONObject> items = new ArrayList<>();
        if (GROUP_RECENT.equals(groupId)) {
            for (int i = 0; i < vodItems.size(); i++) {
                JSONObject item = vodItems.getJSONObject(i);
                if (item.getIntValue("type") == type && !isRestricted(item)) items.add(item);
            }
            items.sort(Comparator.comparing((JSONObject item) -> item.getString("added")).reversed());
            if (items.size() > RECENT_LIMIT) items = items.subList(0, RECENT_LIMIT);
        } else {
            if (groupId == null || group(groupId) == null) return null;
            for (int i = 0; i < vodItems.size(); i++) {
                JSONObject item = vodItems.getJSONObject(i);
                if (groupId.equals(item.getString("group"))) items.add(item);
            }
        }
        JSONArray answer = new JSONArray();
        for (JSONObject item : items) answer.add(summary(item));
        return answer;
    }

    /**
     * Unrestricted items whose title contains the keyword (case-insensitive), of type t when t is
     * given (0 searches all), as {"channels":[...]}.
     */
    private JSONObject vodSearch(String keyword, int type) {
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (int i = 0; i < vodItems.size(); i++) {
            JSONObject item = vodItems.getJSONObject(i);
            if (type != 0 && item.getIntValue("type") != type) continue;
            if (isRestricted(item)) continue;
            if (item.getString("title").toLowerCase(Locale.ROOT).contains(key)) found.add(summary(item));
        }
        JSONObject answer = new JSONObject(true);
        answer.put("channels", found);
        return answer;
    }

    private JSONObject vodDetails(String id) {
        for (int i = 0; i < vodItems.size(); i++) {
            JSONObject item = vodItems.getJSONObject(i);
            if (item.getString("_id").equals(id)) {
                JSONObject bean = summary(item);
                bean.put("backdrop", "{base}/media/backdrop/" + id + ".jpg");
                bean.put("overview", item.getString("overview"));
                bean.put("genre", item.getString("genre"));
                bean.put("url", "{base}/media/" + id + ".mp4");
                return bean;
            }
        }
        return null;
    }

    /** The list form of an item (VodChannelBean keys); details add the rest. */
    private JSONObject summary(JSONObject item) {
        String id = item.getString("_id");
        String year = item.getString("released").substring(0, 4);
        JSONObject bean = new JSONObject(true);
        bean.put("_id", id);
        bean.put("title", item.getString("title"));
        bean.put("fullTitle", item.getString("title") + " (" + year + ")");
        bean.put("poster", "{base}/media/poster/" + id + ".jpg");
        bean.put("year", year);
        bean.put("restricted", isRestricted(item));
        return bean;
    }

    /**
     * The row of category c as TMediaBean items: unrestricted items of the row's type and genres,
     * sorted by vote (VA) or release date (RD), newest/best first, cut to its limit; [] for a
     * category without a row.
     */
    private JSONArray dashboard(int category) {
        JSONObject row = null;
        for (int i = 0; i < dashboard.size(); i++) {
            if (dashboard.getJSONObject(i).getIntValue("c") == category) row = dashboard.getJSONObject(i);
        }
        JSONArray answer = new JSONArray();
        if (row == null) return answer;
        JSONArray genres = row.getJSONArray("genres");
        List<JSONObject> beans = new ArrayList<>();
        for (int i = 0; i < vodItems.size(); i++) {
            JSONObject item = vodItems.getJSONObject(i);
            if (isRestricted(item)) continue;
            if (row.containsKey("type") && item.getIntValue("type") != row.getIntValue("type")) continue;
            if (genres != null && !hasGenre(item.getString("genre"), genres)) continue;
            beans.add(media(item));
        }
        String sort = row.getString("sort");
        if ("VA".equals(sort))
            beans.sort(Comparator.comparingDouble((JSONObject b) -> b.getDoubleValue("VA")).reversed());
        else if ("RD".equals(sort))
            beans.sort(Comparator.comparing((JSONObject b) -> b.getString("RD")).reversed());
        int limit = row.containsKey("limit") ? row.getIntValue("limit") : beans.size();
        answer.addAll(beans.subList(0, Math.min(limit, beans.size())));
        return answer;
    }

    private static boolean hasGenre(String itemGenres, JSONArray genres) {
        Set<String> own = new HashSet<>();
        for (String g : itemGenres.split(",")) own.add(g.trim().toLowerCase(Locale.ROOT));
        for (int i = 0; i < genres.size(); i++) {
            if (own.contains(genres.getString(i).toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** An item as a dashboard TMediaBean. */
    private static JSONObject media(JSONObject item) {
        String id = item.getString("_id");
        JSONObject bean = new JSONObject(true);
        bean.put("ID", id);
        bean.put("TT", item.getString("title"));
        bean.put("OV", item.getString("overview"));
        bean.put("VA", item.getDoubleValue("vote"));
        bean.put("RD", item.getString("released"));
        bean.put("TP", item.getIntValue("type"));
        bean.put("RT", item.getIntValue("runtime"));
        bean.put("NS", item.getIntValue("seasons"));
        bean.put("NE", item.getIntValue("episodes"));
        bean.put("GI", item.getString("genre"));
        bean.put("PP", "{base}/media/poster/" + id + ".jpg");
        bean.put("BP", "{base}/media/backdrop/" + id + ".jpg");
        return bean;
    }
}
