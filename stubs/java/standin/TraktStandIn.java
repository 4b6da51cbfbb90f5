// Stand-in for the Trakt API (api.trakt.tv): a small HTTP server on 127.0.0.1 that answers the
// endpoints the app calls from its own data, a JSON file (system property trakt.standin.data,
// default stubs/trakt/account.json under the working directory):
//   client:    {id, secret}, the app's OAuth client; requests with another id are refused
//   device:    {expires_in (s), interval (s)} of the device codes it hands out
//   settings:  the /users/settings answer (user, account.vip, limits)
//   watched:   {movies: [{plays, last_watched_at, movie: {ids}}], shows: [{show: {ids}, seasons:
//              [{number, episodes: [{number, plays, last_watched_at}]}]}]}
//   playback:  [{progress, paused_at, type: movie|episode, movie | show + episode: {season, number}}]
//   favorites, collection, watchlist: {movies: [...], shows: [...]} with listed_at / collected_at
//   lists:     the user's lists, [{name, description, privacy, ids: {trakt, slug}, items: [...]}]
// Device login: POST /oauth/device/code gives a user code that stays pending (HTTP 400 on the token
// poll, 429 when polled faster than the interval, 410 once expired) until it is approved or denied
// at the verification URL (GET <base>/activate?code=XXXX, add &deny=1 to refuse: the poll then
// gets 418), or by approve(code) / deny(code). Every change the app sends (history, favorites,
// collection, lists, scrobbles) is applied to the data in memory, never to the file; state()
// returns a copy, and "scrobbles" there lists every scrobble received.
// Start: new TraktStandIn(file).start(0), then point the app's setting trakt_api_base_url at
// baseUrl(). java standin.TraktStandIn [port] runs it on its own.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public final class TraktStandIn {
    private final JSONObject data;
    private final HashMap<String, JSONObject> deviceCodes = new HashMap<>();
    private final HashMap<String, String> accessTokens = new HashMap<>();
    private final HashMap<String, String> refreshTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int nextListId = 1000;

    public TraktStandIn(File dataFile) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        if (!data.has("scrobbles")) data.put("scrobbles", new JSONArray());
    }

    public TraktStandIn() throws IOException, JSONException {
        this(new File(System.getProperty("trakt.standin.data", "stubs/trakt/account.json")));
    }

    public static void main(String[] args) throws Exception {
        TraktStandIn standIn = new TraktStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Trakt stand-in on " + standIn.baseUrl());
    }

    public synchronized TraktStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String clientId() {
        return data.optJSONObject("client").optString("id");
    }

    public String clientSecret() {
        return data.optJSONObject("client").optString("secret");
    }

    /** The user code handed out last, or "" when none was. */
    public synchronized String lastUserCode() {
        String last = "";
        long lastAt = -1L;
        for (JSONObject code : deviceCodes.values()) {
            if (code.optLong("created_at") > lastAt) {
                lastAt = code.optLong("created_at");
                last = code.optString("user_code");
            }
        }
        return last;
    }

    public synchronized boolean approve(String userCode) {
        return decide(userCode, "approved");
    }

    public synchronized boolean deny(String userCode) {
        return decide(userCode, "denied");
    }

    public synchronized JSONObject state() throws JSONException {
        return new JSONObject(data.toString());
    }

    private boolean decide(String userCode, String state) {
        for (JSONObject code : deviceCodes.values()) {
            if (code.optString("user_code").equalsIgnoreCase(userCode) && "pending".equals(code.optString("state"))) {
                try { code.put("state", state); } catch (JSONException e) { return false; }
                return true;
            }
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String text = read(exchange.getRequestBody());
            JSONObject json = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            Object[] answer;
            synchronized (this) {
                answer = route(method, path, query, json, exchange);
            }
            status = (Integer) answer[0];
            body = answer[1] == null ? "" : answer[1].toString();
        } catch (Exception e) {
            status = 500;
            body = "{\"error\":\"server_error\",\"error_description\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(String method, String path, String query, JSONObject json, HttpExchange exchange) throws Exception {
        if (path.equals("/activate")) return activate(query);
        if (method.equals("POST") && path.equals("/oauth/device/code")) return deviceCode(json);
        if (method.equals("POST") && path.equals("/oauth/device/token")) return deviceToken(json);
        if (method.equals("POST") && path.equals("/oauth/token")) return refresh(json);
        if (!clientId().equals(exchange.getRequestHeaders().getFirst("trakt-api-key"))) return answer(403, error("invalid_api_key"));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Tokens are only looked up in memory here and never run out, whatever expires_in says;
        // Trakt refuses an access token once it has expired.
        if (authorization == null || !accessTokens.containsKey(authorization.replaceFirst("^Bearer ", ""))) return answer(401, error("invalid_token"));
        if (method.equals("GET") && path.equals("/users/settings")) return answer(200, data.optJSONObject("settings"));
        // Query parameters such as extended are ignored here, unlike Trakt, which uses
        // extended=full to add full details to each item.
        if (method.equals("GET") && path.startsWith("/sync/")) return listGet(path);
        if (method.equals("GET") && path.equals("/users/me/lists")) return answer(200, listsWithoutItems());
        if (method.equals("POST") && path.equals("/users/me/lists")) return createList(json);
        if (method.equals("POST") && path.startsWith("/users/me/lists/") && path.endsWith("/items")) {
            return addListItems(path.substring("/users/me/lists/".length(), path.length() - "/items".length()), json);
        }
        if (method.equals("POST") && path.equals("/sync/history")) return history(json, true);
        if (method.equals("POST") && path.equals("/sync/history/remove")) return history(json, false);
        if (method.equals("POST") && path.equals("/sync/collection")) return addTo("collection", "collected_at", json);
        if (method.equals("POST") && path.equals("/sync/favorites")) return addTo("favorites", "listed_at", json);
        if (method.equals("POST") && path.equals("/sync/favorites/remove")) return removeFrom("favorites", json);
        if (method.equals("POST") && path.startsWith("/scrobble/")) return scrobble(path.substring("/scrobble/".length()), json);
        return answer(404, error("not_found"));
    }

    private Object[] activate(String query) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        // Any code is decided here without anyone signing in, unlike Trakt's activation page,
        // which has the user log in before approving.
        String code = params.get("code");
        if (code == null || code.isEmpty()) {
            return answer(200, "<html><body><form action=\"/activate\">Codice: <input name=\"code\"> "
                    + "<button>Autorizza</button> <button name=\"deny\" value=\"1\">Rifiuta</button></form></body></html>");
        }
        boolean refuse = params.containsKey("deny");
        boolean done = refuse ? deny(code) : approve(code);
        return answer(done ? 200 : 404, "<html><body>" + (done ? (refuse ? "Rifiutato." : "Woohoo! Autorizzato.") : "Codice non valido.") + "</body></html>");
    }

    private Object[] deviceCode(JSONObject json) throws JSONException {
        if (!clientId().equals(json.optString("client_id"))) return answer(401, error("invalid_client"));
        JSONObject device = data.optJSONObject("device");
        JSONObject code = new JSONObject();
        code.put("device_code", token(20));
        code.put("user_code", token(4).toUpperCase(Locale.ROOT));
        code.put("created_at", System.currentTimeMillis());
        code.put("expires_in", device == null ? 600 : device.optInt("expires_in", 600));
        code.put("interval", device == null ? 5 : device.optInt("interval", 5));
        code.put("state", "pending");
        code.put("last_poll", 0L);
        deviceCodes.put(code.getString("device_code"), code);
        JSONObject answer = new JSONObject();
        answer.put("device_code", code.getString("device_code"));
        answer.put("user_code", code.getString("user_code"));
        answer.put("verification_url", baseUrl() + "/activate");
        answer.put("expires_in", code.getInt("expires_in"));
        answer.put("interval", code.getInt("interval"));
        return answer(200, answer);
    }

    private Object[] deviceToken(JSONObject json) throws JSONException {
        if (!clientId().equals(json.optString("client_id")) || !clientSecret().equals(json.optString("client_secret"))) {
            return answer(401, error("invalid_client"));
        }
        JSONObject code = deviceCodes.get(json.optString("code"));
        if (code == null) return answer(404, "");
        long now = System.currentTimeMillis();
        long lastPoll = code.optLong("last_poll");
        code.put("last_poll", now);
        if (now > code.getLong("created_at") + code.getInt("expires_in") * 1000L) return answer(410, "");
        switch (code.getString("state")) {
            case "denied": return answer(418, "");
            case "used": return answer(409, "");
            case "approved":
                code.put("state", "used");
                return answer(200, newTokens());
            default:
                // A poll sooner than the interval after the previous one is told to slow down.
                if (lastPoll > 0L && now - lastPoll < code.getInt("interval") * 1000L) return answer(429, "");
                return answer(400, "");
        }
    }

    private Object[] refresh(JSONObject json) throws JSONException {
        if (!clientId().equals(json.optString("client_id")) || !clientSecret().equals(json.optString("client_secret"))) {
            return answer(401, error("invalid_client"));
        }
        String refreshToken = json.optString("refresh_token");
        // Only the refresh_token grant is accepted here; Trakt's /oauth/token also exchanges an
        // authorization code (grant_type authorization_code), which gets invalid_grant in this
        // stub.
        if (!"refresh_token".equals(json.optString("grant_type")) || !refreshTokens.containsKey(refreshToken)) {
            return answer(400, error("invalid_grant"));
        }
        accessTokens.remove(refreshTokens.remove(refreshToken));
        return answer(200, newTokens());
    }

    private JSONObject newTokens() throws JSONException {
        String access = token(32);
        String refresh = token(32);
        accessTokens.put(access, refresh);
        refreshTokens.put(refresh, access);
        JSONObject tokens = new JSONObject();
        tokens.put("access_token", access);
        tokens.put("token_type", "bearer");
        tokens.put("expires_in", 7776000);
        tokens.put("refresh_token", refresh);
        tokens.put("scope", "public");
        tokens.put("created_at", System.currentTimeMillis() / 1000L);
        return tokens;
    }

    /** GET /sync/watched|playback|favorites|collection|watchlist/<type>. */
    private Object[] listGet(String path) throws JSONException {
        String[] parts = path.split("/");
        if (parts.length != 4) return answer(404, error("not_found"));
        String group = parts[2];
        String type = parts[3];
        if (group.equals("playback")) {
            JSONArray out = new JSONArray();
            JSONArray playback = data.optJSONArray("playback");
            for (int i = 0; playback != null && i < playback.length(); i++) {
                JSONObject entry = playback.getJSONObject(i);
                if (type.equals(entry.optString("type") + "s")) out.put(entry);
            }
            return answer(200, out);
        }
        JSONObject lists = data.optJSONObject(group);
        if (lists == null) return answer(404, error("not_found"));
        JSONArray out = lists.optJSONArray(type);
        return answer(200, out == null ? new JSONArray() : out);
    }

    private JSONArray listsWithoutItems() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray lists = data.optJSONArray("lists");
        for (int i = 0; lists != null && i < lists.length(); i++) {
            JSONObject list = new JSONObject(lists.getJSONObject(i).toString());
            list.remove("items");
            out.put(list);
        }
        return out;
    }

    private Object[] createList(JSONObject json) throws JSONException {
        JSONArray lists = data.optJSONArray("lists");
        if (lists == null) data.put("lists", lists = new JSONArray());
        int limit = data.optJSONObject("settings").optJSONObject("limits").optJSONObject("list").optInt("count", 0);
        if (limit > 0 && lists.length() >= limit) return answer(420, "");
        JSONObject list = new JSONObject();
        list.put("name", json.optString("name"));
        list.put("description", json.optString("description"));
        list.put("privacy", json.optString("privacy", "private"));
        JSONObject ids = new JSONObject();
        ids.put("trakt", nextListId++);
        ids.put("slug", json.optString("name").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""));
        list.put("ids", ids);
        list.put("items", new JSONArray());
        lists.put(list);
        JSONObject created = new JSONObject(list.toString());
        created.remove("items");
        return answer(201, created);
    }

    private Object[] addListItems(String listId, JSONObject json) throws JSONException {
        JSONArray lists = data.optJSONArray("lists");
        for (int i = 0; lists != null && i < lists.length(); i++) {
            JSONObject list = lists.getJSONObject(i);
            JSONObject ids = list.optJSONObject("ids");
            String decoded = URLDecoder.decode(listId, StandardCharsets.UTF_8);
            if (ids != null && (decoded.equals(String.valueOf(ids.optLong("trakt"))) || decoded.equals(ids.optString("slug")))) {
                // Items are appended even when they are already on the list. The answer has only
                // added counts, unlike Trakt, which also reports existing and not_found items.
                int movies = appendIds(list.getJSONArray("items"), json.optJSONArray("movies"), "movie");
                int shows = appendIds(list.getJSONArray("items"), json.optJSONArray("shows"), "show");
                return answer(201, added(movies, shows, 0));
            }
        }
        return answer(404, error("not_found"));
    }

    private int appendIds(JSONArray target, JSONArray items, String kind) throws JSONException {
        int count = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject entry = new JSONObject();
            entry.put("type", kind);
            entry.put("listed_at", now());
            entry.put(kind, new JSONObject().put("ids", items.getJSONObject(i).optJSONObject("ids")));
            target.put(entry);
            count++;
        }
        return count;
    }

    /** Adds or removes plays: movies by ids, shows by ids and seasons[].episodes[].number. */
    private Object[] history(JSONObject json, boolean add) throws JSONException {
        JSONObject watched = data.optJSONObject("watched");
        if (watched == null) data.put("watched", watched = new JSONObject().put("movies", new JSONArray()).put("shows", new JSONArray()));
        int movies = 0;
        int episodes = 0;
        JSONArray movieList = watched.getJSONArray("movies");
        JSONArray sentMovies = json.optJSONArray("movies");
        for (int i = 0; sentMovies != null && i < sentMovies.length(); i++) {
            long tmdb = tmdbOf(sentMovies.getJSONObject(i));
            int index = indexOf(movieList, "movie", tmdb);
            if (add) {
                JSONObject entry = index >= 0 ? movieList.getJSONObject(index) : new JSONObject().put("plays", 0).put("movie", new JSONObject().put("ids", sentMovies.getJSONObject(i).optJSONObject("ids")));
                entry.put("plays", entry.optInt("plays") + 1);
                entry.put("last_watched_at", now());
                if (index < 0) movieList.put(entry);
                movies++;
            } else if (index >= 0) {
                movieList.remove(index);
                movies++;
            }
        }
        JSONArray showList = watched.getJSONArray("shows");
        JSONArray sentShows = json.optJSONArray("shows");
        for (int i = 0; sentShows != null && i < sentShows.length(); i++) {
            JSONObject sent = sentShows.getJSONObject(i);
            long tmdb = tmdbOf(sent);
            int index = indexOf(showList, "show", tmdb);
            JSONObject show = index >= 0 ? showList.getJSONObject(index) : new JSONObject().put("show", new JSONObject().put("ids", sent.optJSONObject("ids"))).put("seasons", new JSONArray());
            JSONArray seasons = sent.optJSONArray("seasons");
            for (int s = 0; seasons != null && s < seasons.length(); s++) {
                JSONObject season = seasons.getJSONObject(s);
                JSONObject target = child(show.getJSONArray("seasons"), season.optInt("number"), add, true);
                JSONArray sentEpisodes = season.optJSONArray("episodes");
                for (int e = 0; target != null && sentEpisodes != null && e < sentEpisodes.length(); e++) {
                    int number = sentEpisodes.getJSONObject(e).optInt("number");
                    JSONArray targetEpisodes = target.getJSONArray("episodes");
                    JSONObject episode = child(targetEpisodes, number, add, false);
                    if (add) {
                        episode.put("plays", episode.optInt("plays") + 1);
                        episode.put("last_watched_at", now());
                        episodes++;
                    } else if (episode != null) {
                        for (int k = 0; k < targetEpisodes.length(); k++) {
                            if (targetEpisodes.getJSONObject(k).optInt("number") == number) targetEpisodes.remove(k);
                        }
                        episodes++;
                    }
                }
            }
            if (add && index < 0) showList.put(show);
        }
        JSONObject answer = new JSONObject();
        // Only added or deleted counts are returned; Trakt also lists not_found items, which this
        // stub drops without a word.
        answer.put(add ? "added" : "deleted", new JSONObject().put("movies", movies).put("episodes", episodes));
        return answer(add ? 201 : 200, answer);
    }

    /** The entry of array whose "number" is number; made when create is set and it is missing. */
    private JSONObject child(JSONArray array, int number, boolean create, boolean season) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optInt("number") == number) return array.getJSONObject(i);
        }
        if (!create) return null;
        JSONObject entry = new JSONObject().put("number", number);
        if (season) entry.put("episodes", new JSONArray());
        array.put(entry);
        return entry;
    }

    private Object[] addTo(String group, String dateField, JSONObject json) throws JSONException {
        JSONObject lists = data.optJSONObject(group);
        if (lists == null) data.put(group, lists = new JSONObject());
        int movies = 0;
        int shows = 0;
        for (String kind : new String[]{"movie", "show"}) {
            JSONArray sent = json.optJSONArray(kind + "s");
            JSONArray target = lists.optJSONArray(kind + "s");
            if (target == null) lists.put(kind + "s", target = new JSONArray());
            for (int i = 0; sent != null && i < sent.length(); i++) {
                // Items already present are skipped and left out of the count, while Trakt reports
                // them under existing, a key this answer never has.
                if (indexOf(target, kind, tmdbOf(sent.getJSONObject(i))) >= 0) continue;
                target.put(new JSONObject().put(dateField, now()).put(kind, new JSONObject().put("ids", sent.getJSONObject(i).optJSONObject("ids"))));
                if (kind.equals("movie")) movies++; else shows++;
            }
        }
        return answer(201, added(movies, shows, 0));
    }

    private Object[] removeFrom(String group, JSONObject json) throws JSONException {
        JSONObject lists = data.optJSONObject(group);
        int removed = 0;
        for (String kind : new String[]{"movie", "show"}) {
            JSONArray sent = json.optJSONArray(kind + "s");
            JSONArray target = lists == null ? null : lists.optJSONArray(kind + "s");
            for (int i = 0; target != null && sent != null && i < sent.length(); i++) {
                int index = indexOf(target, kind, tmdbOf(sent.getJSONObject(i)));
                if (index >= 0) {
                    target.remove(index);
                    removed++;
                }
            }
        }
        return answer(200, new JSONObject().put("deleted", new JSONObject().put("items", removed)));
    }

    /** Records the scrobble and keeps the paused position as a playback entry. */
    private Object[] scrobble(String action, JSONObject json) throws JSONException {
        JSONObject entry = new JSONObject(json.toString());
        entry.put("action", action);
        entry.put("received_at", now());
        data.getJSONArray("scrobbles").put(entry);
        JSONArray playback = data.optJSONArray("playback");
        if (playback == null) data.put("playback", playback = new JSONArray());
        boolean movie = json.has("movie");
        for (int i = playback.length() - 1; i >= 0; i--) {
            JSONObject old = playback.getJSONObject(i);
            boolean same = movie ? tmdbOf(old.optJSONObject("movie")) == tmdbOf(json.optJSONObject("movie"))
                    : tmdbOf(old.optJSONObject("show")) == tmdbOf(json.optJSONObject("show"))
                    && old.optJSONObject("episode") != null && json.optJSONObject("episode") != null
                    && old.optJSONObject("episode").optInt("season") == json.optJSONObject("episode").optInt("season")
                    && old.optJSONObject("episode").optInt("number") == json.optJSONObject("episode").optInt("number");
            if (same) playback.remove(i);
        }
        // A stop at 80% or more only clears the playback entry here and leaves watched untouched.
        // Trakt instead records such a scrobble as a play in the history and answers with action
        // scrobble.
        if (action.equals("pause") && json.optDouble("progress", 0d) < 80d) {
            JSONObject paused = new JSONObject();
            paused.put("progress", json.optDouble("progress", 0d));
            paused.put("paused_at", now());
            paused.put("type", movie ? "movie" : "episode");
            if (movie) {
                paused.put("movie", json.optJSONObject("movie"));
            } else {
                paused.put("show", json.optJSONObject("show"));
                paused.put("episode", json.optJSONObject("episode"));
            }
            playback.put(paused);
        }
        JSONObject answer = new JSONObject(json.toString());
        answer.put("id", data.getJSONArray("scrobbles").length());
        answer.put("action", action);
        return answer(201, answer);
    }

    private static int indexOf(JSONArray array, String kind, long tmdb) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry != null && tmdbOf(entry.optJSONObject(kind)) == tmdb) return i;
        }
        return -1;
    }

    /**
     * Items match only by tmdb id, and one without it counts as 0, so all such items match each
     * other; Trakt also matches by its trakt, imdb, tvdb or slug ids.
     */
    private static long tmdbOf(JSONObject media) {
        JSONObject ids = media == null ? null : media.optJSONObject("ids");
        return ids == null ? 0L : ids.optLong("tmdb", 0L);
    }

    private static JSONObject added(int movies, int shows, int episodes) throws JSONException {
        return new JSONObject().put("added", new JSONObject().put("movies", movies).put("shows", shows).put("episodes", episodes));
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Object[] answer(int status, Object body) {
        return new Object[]{status, body};
    }

    private String token(int bytes) {
        StringBuilder out = new StringBuilder();
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
