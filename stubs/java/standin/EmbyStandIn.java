// Stand-in for an Emby server: a small HTTP server on 127.0.0.1 that answers the two calls the
// player makes to resolve an Emby stream link (<base>/videos/<id>/stream.<ext>?api_key=KEY) to
// the Telegram download link stored as the item's path:
//   GET <base>/Items/<id>/PlaybackInfo?api_key=KEY  -> {MediaSources: [{Id, Name, Path, Container, Protocol}]}
//   GET <base>/Items/<id>?Fields=Path,MediaSources&api_key=KEY -> {Id, Name, Type, Path, MediaSources}
// from its data, a JSON file (system property emby.standin.data, default stubs/emby/library.json
// under the working directory): {api_key, items: [{Id, Name, Type, Container, Path}]}. The key may
// also come in the X-Emby-Token header; a wrong key gets 401, an unknown item or any other path
// 404. Every request is recorded (requests()).
// Start: new EmbyStandIn().start(0); a link is streamLink(id). java standin.EmbyStandIn [port]
// runs it on its own.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmbyStandIn {
    private static final Pattern ITEM = Pattern.compile("^(.*)/Items/([^/]+)(/PlaybackInfo)?$", Pattern.CASE_INSENSITIVE);

    private final JSONObject data;
    private final ArrayList<String> requests = new ArrayList<>();
    private HttpServer server;

    public EmbyStandIn(File dataFile) throws IOException, JSONException {
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public EmbyStandIn() throws IOException, JSONException {
        this(new File(System.getProperty("emby.standin.data", "stubs/emby/library.json")));
    }

    public static void main(String[] args) throws Exception {
        EmbyStandIn standIn = new EmbyStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Emby stand-in on " + standIn.baseUrl() + ", e.g. " + standIn.streamLink("5002"));
    }

    public synchronized EmbyStandIn start(int port) throws IOException {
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

    /** The server's base, as an Emby link names it: http://127.0.0.1:PORT/emby. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/emby";
    }

    public String apiKey() {
        return data.optString("api_key");
    }

    /** The stream link of an item, as an Emby client hands it to a player. */
    public String streamLink(String itemId) {
        return baseUrl() + "/videos/" + itemId + "/stream.mkv?Static=true&api_key=" + apiKey();
    }

    /** The paths (with query) of the requests received so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                requests.add(exchange.getRequestURI().toString());
            }
            String key = query(exchange.getRequestURI().getRawQuery(), "api_key");
            if (key == null) key = exchange.getRequestHeaders().getFirst("X-Emby-Token");
            Matcher matcher = ITEM.matcher(path);
            JSONObject item = matcher.matches() ? findItem(matcher.group(2)) : null;
            if (!"GET".equals(exchange.getRequestMethod()) || !matcher.matches()) {
                status = 404;
                body = "{\"error\":\"not found\"}";
            } else if (!apiKey().equals(key)) {
                status = 401;
                body = "{\"error\":\"Access token is invalid or expired.\"}";
            } else if (item == null) {
                status = 404;
                body = "{\"error\":\"Item not found\"}";
            } else if (matcher.group(3) != null) {
                status = 200;
                body = new JSONObject().put("MediaSources", new JSONArray().put(mediaSource(item)))
                        .put("PlaySessionId", "standin-" + item.getString("Id")).toString();
            } else {
                status = 200;
                body = new JSONObject().put("Id", item.getString("Id")).put("Name", item.optString("Name"))
                        .put("Type", item.optString("Type")).put("Path", item.optString("Path"))
                        .put("MediaSources", new JSONArray().put(mediaSource(item))).toString();
            }
        } catch (JSONException e) {
            status = 500;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject findItem(String id) throws JSONException {
        JSONArray items = data.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).optString("Id").equals(id)) return items.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject mediaSource(JSONObject item) throws JSONException {
        return new JSONObject().put("Id", item.getString("Id")).put("Name", item.optString("Name"))
                .put("Path", item.optString("Path")).put("Container", item.optString("Container"))
                .put("Protocol", item.optString("Path").startsWith("http") ? "Http" : "File");
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equalsIgnoreCase(name)) {
                return URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
