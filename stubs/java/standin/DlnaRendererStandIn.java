/*
 * Runs a renderer that only listens on loopback, on several daemon threads: one SSDP loop replying
 * to discovery, one HTTP accept loop that gives each connection its own thread, and at most one
 * fetch thread started by Play. The connection threads change playback state only inside the
 * synchronized control method, and tests read the results from the public volatile and concurrent
 * fields. Unlike a real renderer it decodes and shows nothing: playing means reading the stream,
 * and the reported position comes from the wall clock alone.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not part of the app: a plain DLNA/UPnP media renderer (a "TV") for runs and tests,
 * because no real renderer can be had here. It lives in-process and on 127.0.0.1 only: it answers
 * SSDP M-SEARCH by unicast on the given port (the app sends there when the system property
 * lorvalor.cast.host is 127.0.0.1), serves its device description, takes the AVTransport actions
 * SetAVTransportURI, Play, Pause, Stop, Seek, GetTransportInfo and GetPositionInfo, and on Play
 * fetches the URI it was given, as a renderer would, counting the bytes. It fetches loopback URIs
 * only. Everything it received is kept in public fields for the caller to check.
 */
public final class DlnaRendererStandIn implements Closeable {
    public static final String CONTROL_PATH = "/AVTransport/control";

    public final String friendlyName;
    public final String udn = "uuid:" + UUID.randomUUID();
    /** Every AVTransport action received, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    public final AtomicLong bytesFetched = new AtomicLong();
    public volatile String currentUri = "";
    public volatile String currentMetadata = "";
    public volatile String transportState = "NO_MEDIA_PRESENT";
    /** HTTP status of the last fetch of currentUri, or a negative value when it failed to connect. */
    public volatile int fetchStatus;
    public volatile String fetchError = "";

    private final DatagramSocket ssdp;
    private final ServerSocket http;
    private volatile boolean closed;
    private volatile Thread fetcher;
    private long positionMs;
    private long playingSinceMs;

    /**
     * Binds the SSDP socket on 127.0.0.1:ssdpPort (the app uses 1900) and the HTTP server on an
     * ephemeral loopback port, and starts serving both on daemon threads.
     */
    public DlnaRendererStandIn(String friendlyName, int ssdpPort) throws IOException {
        this.friendlyName = friendlyName;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(loopback, ssdpPort));
        http = new ServerSocket(0, 50, loopback);
        daemon(this::ssdpLoop, "dlna-standin-ssdp");
        daemon(this::httpLoop, "dlna-standin-http");
    }

    public String location() {
        return "http://127.0.0.1:" + http.getLocalPort() + "/description.xml";
    }

    public String controlUrl() {
        return "http://127.0.0.1:" + http.getLocalPort() + CONTROL_PATH;
    }

    @Override
    public void close() {
        closed = true;
        ssdp.close();
        try {
            http.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void ssdpLoop() {
        byte[] buffer = new byte[8192];
        while (!closed) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(request);
                String text = new String(request.getData(), request.getOffset(), request.getLength(), StandardCharsets.UTF_8);
                String st = header(text, "ST");
                // Only an M-SEARCH for ssdp:all, a MediaRenderer type or an AVTransport type gets
                // a reply. A real UPnP device also answers upnp:rootdevice and its own UDN and
                // sends NOTIFY announcements, and this one does neither.
                if (!text.startsWith("M-SEARCH") || !text.contains("ssdp:discover") || !answers(st)) continue;
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                        + "\r\nSERVER: StandIn/1.0 UPnP/1.0 DlnaRendererStandIn/1.0\r\nST: " + st
                        + "\r\nUSN: " + udn + "::" + st + "\r\n\r\n";
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(bytes, bytes.length, request.getAddress(), request.getPort()));
            } catch (IOException e) {
                if (!closed) fetchError = "ssdp: " + e;
            }
        }
    }

    private static boolean answers(String st) {
        return st.equals("ssdp:all") || st.startsWith("urn:schemas-upnp-org:device:MediaRenderer:")
                || st.startsWith("urn:schemas-upnp-org:service:AVTransport:");
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return "";
    }

    private void httpLoop() {
        while (!closed) {
            try {
                Socket client = http.accept();
                daemon(() -> serve(client), "dlna-standin-client");
            } catch (IOException e) {
                if (!closed) fetchError = "http: " + e;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String head = readHead(in);
            String[] requestLine = head.split("\r\n", 2)[0].split(" ");
            int length = head.isEmpty() ? 0 : Integer.parseInt(header(head, "Content-Length").isEmpty() ? "0" : header(head, "Content-Length"));
            byte[] body = in.readNBytes(length);
            OutputStream out = socket.getOutputStream();
            if (requestLine.length < 2) return;
            if (requestLine[0].equals("GET") && requestLine[1].equals("/description.xml")) {
                respond(out, 200, description());
            } else if (requestLine[0].equals("POST") && requestLine[1].equals(CONTROL_PATH)) {
                String action = header(head, "SOAPACTION").replace("\"", "");
                action = action.substring(action.indexOf('#') + 1);
                String answer = control(action, new String(body, StandardCharsets.UTF_8));
                if (answer == null) {
                    respond(out, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"));
                } else {
                    respond(out, 200, envelope("<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + answer + "</u:" + action + "Response>"));
                }
            } else {
                respond(out, 404, "Not Found");
            }
        } catch (IOException | RuntimeException e) {
            fetchError = "serve: " + e;
        }
    }

    /**
     * Applies one AVTransport action and gives the inner XML of its response, or null for an action
     * a plain renderer does not have.
     */
    private synchronized String control(String action, String body) {
        actions.add(action);
        switch (action) {
            case "SetAVTransportURI":
                currentUri = unescape(tag(body, "CurrentURI"));
                currentMetadata = unescape(tag(body, "CurrentURIMetaData"));
                positionMs = 0;
                transportState = "STOPPED";
                return "";
            case "Play":
                if (!"PLAYING".equals(transportState)) playingSinceMs = System.currentTimeMillis();
                transportState = "PLAYING";
                if (fetcher == null && !currentUri.isEmpty()) {
                    fetcher = new Thread(this::fetch, "dlna-standin-fetch");
                    fetcher.setDaemon(true);
                    fetcher.start();
                }
                return "";
            case "Pause":
                positionMs = position();
                transportState = "PAUSED_PLAYBACK";
                return "";
            case "Stop":
                positionMs = 0;
                transportState = "STOPPED";
                return "";
            case "Seek":
                // Only an H:MM:SS target is understood and the Unit argument is never read. Any
                // other target form seeks to 0 instead of being refused with a UPnP error.
                positionMs = parseTime(tag(body, "Target"));
                playingSinceMs = System.currentTimeMillis();
                return "";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + transportState + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                // TrackDuration is always NOT_IMPLEMENTED. RelTime grows with the clock whether or
                // not any bytes arrive, so unlike a real renderer the position is not tied to the
                // media.
                return "<Track>1</Track><TrackDuration>NOT_IMPLEMENTED</TrackDuration><TrackMetaData></TrackMetaData><TrackURI>"
                        + escape(currentUri) + "</TrackURI><RelTime>" + formatTime(position()) + "</RelTime><AbsTime>NOT_IMPLEMENTED</AbsTime>";
            default:
                actions.remove(actions.size() - 1);
                return null;
        }
    }

    private long position() {
        return "PLAYING".equals(transportState) ? positionMs + System.currentTimeMillis() - playingSinceMs : positionMs;
    }

    /**
     * Reads the stream as a renderer plays it, until its end, a Stop or close. Loopback URIs only.
     */
    private void fetch() {
        String uri = currentUri;
        try {
            URL url = new URL(uri);
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                fetchError = "not a loopback URI: " + uri;
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            fetchStatus = connection.getResponseCode();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                // Pause leaves this loop reading, so bytesFetched keeps growing while paused. Only
                // Stop, a new SetAVTransportURI (which sets STOPPED), the end of the stream or
                // close ends it.
                while (!closed && !"STOPPED".equals(transportState) && (n = in.read(buffer)) > 0) {
                    bytesFetched.addAndGet(n);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            if (fetchStatus == 0) fetchStatus = -1;
            fetchError = "fetch: " + e;
        } finally {
            fetcher = null;
        }
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + escape(friendlyName) + "</friendlyName><manufacturer>Stand-in</manufacturer>"
                + "<modelName>DlnaRendererStandIn</modelName><UDN>" + udn + "</UDN><serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                + "<controlURL>" + CONTROL_PATH + "</controlURL><eventSubURL>/AVTransport/event</eventSubURL>"
                + "</service></serviceList></device></root>";
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner + "</s:Body></s:Envelope>";
    }

    private static void respond(OutputStream out, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Internal Server Error";
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\nSERVER: StandIn/1.0 UPnP/1.0 DlnaRendererStandIn/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            byte[] sofar = head.toByteArray();
            int n = sofar.length;
            if (n >= 4 && sofar[n - 4] == '\r' && sofar[n - 3] == '\n' && sofar[n - 2] == '\r' && sofar[n - 1] == '\n') break;
        }
        return head.toString(StandardCharsets.UTF_8.name());
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String formatTime(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static long parseTime(String text) {
        String[] parts = text.split(":");
        if (parts.length != 3) return 0;
        return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000 + (long) (Double.parseDouble(parts[2]) * 1000);
    }
}
