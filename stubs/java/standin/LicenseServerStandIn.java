// Stand-in for the licence service the app asks by phone number (MainActivity.lookupLicense): a
// small HTTP server on 127.0.0.1 that knows no licence, so every GET /api/license?phone=<digits>
// is refused with HTTP 404 and {"valid": false, "reason": "registration_required"}; the app then
// shows its not-registered message. It keeps the phone numbers it was asked in lookups().
// Start: new LicenseServerStandIn().start(0), then point the app's setting license_api_base_url at
// baseUrl(). java standin.LicenseServerStandIn [port] runs it on its own.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LicenseServerStandIn {
    private final List<String> lookups = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        LicenseServerStandIn standIn = new LicenseServerStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence server stand-in on " + standIn.baseUrl());
    }

    public synchronized LicenseServerStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<String> lookups() {
        return new ArrayList<>(lookups);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        boolean lookup = "GET".equals(exchange.getRequestMethod()) && "/api/license".equals(exchange.getRequestURI().getPath())
                && query != null && query.startsWith("phone=");
        if (lookup) {
            synchronized (this) {
                lookups.add(URLDecoder.decode(query.substring(6), "UTF-8"));
            }
        }
        byte[] body = (lookup ? "{\"valid\": false, \"reason\": \"registration_required\"}" : "{\"error\": \"not_found\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
