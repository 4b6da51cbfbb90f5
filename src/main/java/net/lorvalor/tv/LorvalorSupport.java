/*
 * Static helpers for a media app. They find and drive network renderers through SSDP search, a
 * device-description fetch and AVTransport SOAP calls. They also keep on-device caches and a
 * rotating diagnostic log in check, fit the window to a TV or a handheld, choose a streaming plan
 * for multi-part files, and store Trakt sync state in SQLite. Renderer use runs in order: bind the
 * SSDP socket, send searches, read each reply's Location, fetch the description into a device
 * record, then play, seek, stop or query through sendSoapAction, which with network lookup shares
 * the volatile defaultNetwork. Database methods that take a Context open the user-state database,
 * run ensureSchema and close it; those handed a database leave it open.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class LorvalorSupport {
    /**
     * Network that SOAP control requests are opened on and that findBestNetwork falls back to;
     * when null, connections use the system's default routing. It is volatile, so a value written
     * on one thread is seen by discovery and control threads without locking.
     */
    public static volatile Network defaultNetwork;

    /**
     * Binds the SSDP socket to the given network so probes and replies travel on that interface;
     * call it before sending. With a null network it only logs and leaves the socket unbound. A
     * bind failure is logged with its exception and not rethrown, so the caller carries on with
     * default routing.
     */
    public static void bindSsdpSocket(Activity activity, Network network, DatagramSocket socket) {
        if (network == null) {
            appendDebugLog(activity, "dlna_network", "no_wifi_or_ethernet_network", null);
            return;
        }
        try {
            network.bindSocket(socket);
            appendDebugLog(activity, "dlna_network", "bound_ssdp_socket network=" + network, null);
        } catch (Exception ex) {
            ex.getMessage();
            appendDebugLog(activity, "dlna_network_bind_failed", ex.getMessage() == null ? "" : ex.getMessage(), ex);
        }
    }


    /**
     * Host that SSDP, the Cast probes and the TV discovery are sent to instead of multicast,
     * broadcast and the local /24 (system property lorvalor.cast.host, e.g. 127.0.0.1). Empty when
     * unset, which keeps those defaults.
     */
    public static String castDiscoveryHost() {
        return System.getProperty("lorvalor.cast.host", "");
    }


    /**
     * Sends one M-SEARCH per search target. With the cast host set, each probe goes only by
     * unicast to that host on port 1900. Otherwise it goes to the given multicast address, to the
     * limited broadcast address and to each interface's broadcast address. An exception skips the
     * remaining sends for that target only, and the loop moves on to the next target.
     */
    public static void sendSsdpSearch(DatagramSocket socket, InetAddress multicastAddress, String[] searchTargets) {
        for (String searchTarget : searchTargets) {
            try {
                // The HOST header always names the standard SSDP multicast group and port, even on
                // the unicast path. MX 3 asks devices to spread their replies over up to three
                // seconds.
                String probe = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: " + searchTarget + "\r\nUSER-AGENT: Android/1.0 UPnP/1.1 LorvalorTV/1.0\r\n\r\n";
                byte[] bytes = probe.getBytes(StandardCharsets.UTF_8);
                if (!castDiscoveryHost().isEmpty()) {
                    socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(castDiscoveryHost()), 1900));
                    continue;
                }
                socket.send(new DatagramPacket(bytes, bytes.length, multicastAddress, 1900));
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("255.255.255.255"), 1900));
                for (InetAddress broadcast : LorvalorSupport.getBroadcastAddresses()) {
                    socket.send(new DatagramPacket(bytes, bytes.length, broadcast, 1900));
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }


    /**
     * Collects the broadcast address of each address on interfaces that are up and not loopback.
     * IPv6 addresses have no broadcast address and are skipped as null. A failure while
     * enumerating ends the scan and returns what was collected so far, possibly an empty list.
     */
    public static ArrayList<InetAddress> getBroadcastAddresses() {
        ArrayList<InetAddress> out = new ArrayList<InetAddress>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif == null || !nif.isUp() || nif.isLoopback()) continue;
                for (InterfaceAddress ifAddr : nif.getInterfaceAddresses()) {
                    InetAddress broadcast = ifAddr == null ? null : ifAddr.getBroadcast();
                    if (broadcast == null) continue;
                    out.add(broadcast);
                }
            }
        } catch (Exception exception) {
        }
        return out;
    }


    /**
     * Returns the trimmed value of the first header whose name, trimmed and compared
     * case-insensitively, is "location"; it returns empty when there is none. Splitting at the
     * first colon keeps later colons in the value, so "Location: a:b:c" gives "a:b:c". Lines with
     * no colon, or starting with one, are skipped.
     */
    public static String parseLocationHeader(String response) {
        String needle = "location".toLowerCase(Locale.ROOT);
        for (String line : response.split("\r\n")) {
            int idx = line.indexOf(58);
            if (idx <= 0 || !needle.equals(line.substring(0, idx).trim().toLowerCase(Locale.ROOT))) continue;
            return line.substring(idx + 1).trim();
        }
        return "";
    }


    /**
     * Downloads a UPnP device description and turns it into a device record. It returns null when
     * the request or the XML parse fails, or when no service type contains "avtransport". The
     * connection is opened on the given network when one is supplied, and 4.5 s connect and read
     * timeouts bound a silent host. The connection is disconnected in finally on every path.
     */
    public static MediaMetadata4 fetchDlnaDevice(String locationUrl, Network network) {
        HttpURLConnection connection = null;
        try {
            URL location = new URL(locationUrl);
            connection = (HttpURLConnection)(network == null ? location.openConnection() : network.openConnection(location));
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(4500);
            connection.setRequestProperty("User-Agent", "LorvalorTV/1.0 UPnP/1.1");
            try (InputStream in = connection.getInputStream();){
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                String friendlyName = LorvalorSupport.firstElementText(document, "friendlyName");
                String manufacturer = LorvalorSupport.firstElementText(document, "manufacturer");
                String model = LorvalorSupport.firstElementText(document, "modelName");
                String type = LorvalorSupport.firstElementText(document, "deviceType");
                String controlPath = "";
                // Only the first service whose type contains avtransport, in any case, is used.
                // Its controlURL becomes the endpoint for every later SOAP action on this device.
                NodeList services = document.getElementsByTagName("service");
                for (int i = 0; i < services.getLength(); ++i) {
                    Node service = services.item(i);
                    String serviceType = LorvalorSupport.childText(service, "serviceType");
                    if (serviceType == null || !serviceType.toLowerCase(Locale.ROOT).contains("avtransport")) continue;
                    controlPath = LorvalorSupport.childText(service, "controlURL");
                    break;
                }
                if (TextUtils.isEmpty(controlPath)) {
                    return null;
                }
                // The control path is resolved against the description URL. A relative path such
                // as "ctl" lands next to the description file, while an absolute "/ctl" keeps only
                // the description's host and port.
                URL controlUrl = new URL(location, controlPath);
                // The description host is used as the display name when friendlyName is missing.
                // The subtitle joins manufacturer and model with one space, skipping whichever is
                // empty.
                String name = TextUtils.isEmpty(friendlyName) ? location.getHost() : friendlyName;
                ArrayList<String> metaParts = new ArrayList<String>();
                if (!TextUtils.isEmpty(manufacturer)) {
                    metaParts.add(manufacturer);
                }
                if (!TextUtils.isEmpty(model)) {
                    metaParts.add(model);
                }
                return new MediaMetadata4(name, TextUtils.join(" ", metaParts), type, locationUrl, controlUrl.toString());
            }
        } catch (Exception ex) {
            ex.getMessage();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Starts playback by trying candidate MIME types in order until SetAVTransportURI followed by
     * Play succeeds for one of them. A missing device or control URL throws
     * IllegalArgumentException. If every candidate fails, the first failure is rethrown, unchecked
     * even when it is a checked exception.
     */
    public static void playOnDlna(MediaMetadata4 device, String streamUrl, String title, String mimeType) {
        if (device == null || TextUtils.isEmpty(device.controlUrl)) {
            throw new IllegalArgumentException("Dispositivo DLNA non valido");
        }
        // With no mimeType given, the type is guessed from the lower-cased title's extension: mp3,
        // flac, wav, mkv, avi and webm map to their types, and anything else gives video/mp4. A
        // null title counts as empty and so also gives video/mp4.
        String resolvedMime = TextUtils.isEmpty(mimeType) ? (title == null ? "" : title.toLowerCase(Locale.ROOT)).endsWith(".mp3") ? "audio/mpeg" : ((title == null ? "" : title.toLowerCase(Locale.ROOT)).endsWith(".flac") ? "audio/flac" : ((title == null ? "" : title.toLowerCase(Locale.ROOT)).endsWith(".wav") ? "audio/wav" : ((title == null ? "" : title.toLowerCase(Locale.ROOT)).endsWith(".mkv") ? "video/x-matroska" : ((title == null ? "" : title.toLowerCase(Locale.ROOT)).endsWith(".avi") ? "video/x-msvideo" : ((title == null ? "" : title.toLowerCase(Locale.ROOT)).endsWith(".webm") ? "video/webm" : "video/mp4"))))) : mimeType;
        ArrayList<String> mimeCandidates = new ArrayList<String>();
        // Candidates keep insertion order without duplicates. For example, "song.flac" tries
        // audio/flac, audio/mpeg and application/octet-stream, and "film.mkv" tries
        // video/x-matroska, video/mp4, video/mpeg and application/octet-stream. For an mp4 the
        // second video/mp4 is dropped.
        LorvalorSupport.addUnique(resolvedMime, mimeCandidates);
        if (resolvedMime.startsWith("audio/")) {
            LorvalorSupport.addUnique("audio/mpeg", mimeCandidates);
            LorvalorSupport.addUnique("application/octet-stream", mimeCandidates);
        } else {
            LorvalorSupport.addUnique("video/mp4", mimeCandidates);
            LorvalorSupport.addUnique("video/mpeg", mimeCandidates);
            LorvalorSupport.addUnique("application/octet-stream", mimeCandidates);
        }
        Exception last = null;
        for (String candidate : mimeCandidates.toArray(new String[0])) {
            try {
                try {
                    // Each attempt first sends Stop and ignores any failure, so the renderer is
                    // idle before a new URI is set.
                    LorvalorSupport.stopDlna(device);
                }
                catch (Exception exception) {
                }
                String didl = LorvalorSupport.buildDidlMetadata(title, streamUrl, candidate);
                // The DIDL document is escaped a second time here because it travels as text
                // inside the CurrentURIMetaData element, while the stream URL is escaped once for
                // CurrentURI.
                LorvalorSupport.sendSoapAction(device.controlUrl, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + LorvalorSupport.xmlEscape(streamUrl) + "</CurrentURI><CurrentURIMetaData>" + LorvalorSupport.xmlEscape(didl) + "</CurrentURIMetaData>");
                LorvalorSupport.sendSoapAction(device.controlUrl, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
                return;
            }
            catch (Exception ex) {
                // Only the first failure is kept, so the error reported belongs to the preferred
                // MIME type rather than to the octet-stream fallback.
                if (last == null) {
                    last = ex;
                }
                ex.getMessage();
            }
        }
        if (last != null) {
            throw LorvalorSupport.sneakyThrow(last);
        }
    }


    /**
     * Sends Stop for instance 0. A null device or empty control URL is silently ignored, unlike
     * play, seek and query, which reject it. Errors from the request itself propagate to the
     * caller.
     */
    public static void stopDlna(MediaMetadata4 device) {
        if (device == null || TextUtils.isEmpty(device.controlUrl)) {
            return;
        }
        LorvalorSupport.sendSoapAction(device.controlUrl, "Stop", "<InstanceID>0</InstanceID>");
    }


    /**
     * Seeks to a relative time. device must be non-null. positionMs is floored to whole seconds,
     * and negative values clamp to 0. Any failure, including an HTTP error status, is rethrown as
     * UnsupportedOperationException with the original as its cause.
     */
    public static void seekDlna(MediaMetadata4 device, long positionMs) {
        String controlUrl = device.controlUrl;
        if (TextUtils.isEmpty(controlUrl)) {
            throw new IllegalArgumentException("Dispositivo DLNA non valido");
        }
        try {
            long totalSeconds = Math.max(0L, positionMs / 1000L);
            // For example, 3723500 ms gives 3723 s and "01:02:03". Hours are not capped, so 100
            // hours prints as "100:00:00".
            String target = String.format(Locale.US, "%02d:%02d:%02d", totalSeconds / 3600L, totalSeconds / 60L % 60L, totalSeconds % 60L);
            LorvalorSupport.sendSoapAction(controlUrl, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + target + "</Target>");
        }
        catch (Exception ex) {
            throw new UnsupportedOperationException("Il dispositivo DLNA non supporta il seek su questo brano.", ex);
        }
    }


    /**
     * Reads the renderer's state with two requests. A GetTransportInfo failure propagates to the
     * caller. A GetPositionInfo failure is swallowed, leaving position and duration at 0 while
     * state and status are still returned. The fields start as empty strings and zero, and
     * findTagText never returns null, so none of them ends up null.
     */
    public static PlaybackState queryDlnaTransportInfo(MediaMetadata4 device) throws IOException, ParserConfigurationException, SAXException {
        String controlUrl = device.controlUrl;
        if (TextUtils.isEmpty(controlUrl)) {
            throw new IllegalArgumentException("Dispositivo DLNA non valido");
        }
        PlaybackState result = new PlaybackState();
        result.state = "";
        result.status = "";
        result.positionMs = 0L;
        result.durationMs = 0L;
        String transport = LorvalorSupport.sendSoapAction(controlUrl, "GetTransportInfo", "<InstanceID>0</InstanceID>");
        Document transportDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(transport.getBytes(StandardCharsets.UTF_8)));
        result.state = LorvalorSupport.findTagText(transportDoc, "CurrentTransportState");
        result.status = LorvalorSupport.findTagText(transportDoc, "CurrentTransportStatus");
        try {
            String position = LorvalorSupport.sendSoapAction(controlUrl, "GetPositionInfo", "<InstanceID>0</InstanceID>");
            Document positionDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(position.getBytes(StandardCharsets.UTF_8)));
            result.positionMs = LorvalorSupport.parseDurationMs(LorvalorSupport.findTagText(positionDoc, "RelTime"));
            result.durationMs = LorvalorSupport.parseDurationMs(LorvalorSupport.findTagText(positionDoc, "TrackDuration"));
            LorvalorSupport.findTagText(positionDoc, "TrackURI");
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        return result;
    }


    /**
     * Finds the text of the first element named localName. The plain tag-name lookup matches the
     * full node name, so a prefixed element such as "u:RelTime" is missed. The fallback therefore
     * scans every element and also accepts a name ending in ":" plus localName. It returns the
     * trimmed text, or empty when nothing matches.
     */
    public static String findTagText(Document document, String localName) {
        NodeList all;
        String byLocal = LorvalorSupport.firstElementText(document, localName);
        if (!TextUtils.isEmpty(byLocal)) {
            return byLocal;
        }
        for (int i = 0; i < (all = document.getElementsByTagName("*")).getLength(); ++i) {
            Node node = all.item(i);
            if (node == null) continue;
            String local = node.getLocalName();
            String name = node.getNodeName();
            if (!localName.equals(local) && !localName.equals(name) && (name == null || !name.endsWith(":".concat(localName)))) continue;
            return node.getTextContent() == null ? "" : node.getTextContent().trim();
        }
        return "";
    }


    /**
     * Converts an H:MM:SS or H:MM:SS.fff time to milliseconds. Empty text, NOT_IMPLEMENTED, fewer
     * than three colon-separated parts or unparsable numbers give 0, and the result never drops
     * below 0. For example, "01:02:03.5" gives (3600 + 120 + 3.5) × 1000 = 3723500. Parts after
     * the third are ignored.
     */
    public static long parseDurationMs(String raw) {
        if (TextUtils.isEmpty(raw) || "NOT_IMPLEMENTED".equalsIgnoreCase(raw)) {
            return 0L;
        }
        String[] parts = raw.trim().split(":");
        if (parts.length < 3) {
            return 0L;
        }
        try {
            long h = Long.parseLong(parts[0]);
            long m = Long.parseLong(parts[1]);
            double s = Double.parseDouble(parts[2]);
            return Math.max(0L, (long)(((double)(h * 3600L + m * 60L) + s) * 1000.0));
        }
        catch (Exception ex) {
            return 0L;
        }
    }


    /**
     * Posts one AVTransport SOAP action and returns the response body as text. The request goes
     * through defaultNetwork when that is set. A non-2xx status raises IllegalStateException
     * carrying the status code and the error body. That exception and any checked I/O exception
     * escape unchecked through sneakyThrow, so callers see them without a throws clause.
     */
    public static String sendSoapAction(String controlUrl, String action, String bodyXml) {
        HttpURLConnection connection = null;
        try {
            // bodyXml is inserted as raw markup, so callers must escape any text they place inside
            // it, as playOnDlna does with xmlEscape.
            String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + bodyXml + "</u:" + action + "></s:Body></s:Envelope>";
            byte[] bytes = soap.getBytes(StandardCharsets.UTF_8);
            URL url = new URL(controlUrl);
            Network network = defaultNetwork;
            // Opening the connection on the shared network routes control traffic over the same
            // interface that discovery chose; null falls back to system routing.
            connection = (HttpURLConnection)(network == null ? url.openConnection() : network.openConnection(url));
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(9000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#" + action + "\"");
            // Content-Length is the UTF-8 byte count, not the character count, so titles with
            // non-ASCII letters inside the metadata still match the body that is sent.
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            try (OutputStream out = connection.getOutputStream();){
                out.write(bytes);
            }
            // getResponseCode completes the request if needed and blocks for the status line, up
            // to the 9 s read timeout.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                String error = "";
                // The error stream can be null when the server sent no body; the exception message
                // then ends with empty error text.
                InputStream stream = connection.getErrorStream();
                if (stream != null) {
                    error = LorvalorSupport.readStream(stream);
                }
                connection.disconnect();
                throw new IllegalStateException("DLNA " + action + " fallito: HTTP " + code + " " + error);
            }
            String answer = "";
            InputStream stream = connection.getInputStream();
            if (stream != null) {
                answer = LorvalorSupport.readStream(stream);
            }
            connection.disconnect();
            return answer;
        }
        catch (Throwable ex) {
            throw LorvalorSupport.sneakyThrow(ex);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Builds a single-item DIDL-Lite description for the stream, falling back to video/mp4 when
     * the MIME type is empty. Types starting with "audio/" are classed as music tracks, and every
     * other type as a video item. Title, URL and protocolInfo are escaped because they sit in
     * element text or in an attribute.
     */
    public static String buildDidlMetadata(String title, String streamUrl, String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "video/mp4";
        }
        String upnpClass = mimeType.startsWith("audio/") ? "object.item.audioItem.musicTrack" : "object.item.videoItem";
        String protocolInfo = "http-get:*:" + mimeType + ":DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"lorvalor\" parentID=\"0\" restricted=\"1\"><dc:title>" + LorvalorSupport.xmlEscape(title) + "</dc:title><upnp:class>" + upnpClass + "</upnp:class><res protocolInfo=\"" + LorvalorSupport.xmlEscape(protocolInfo) + "\">" + LorvalorSupport.xmlEscape(streamUrl) + "</res></item></DIDL-Lite>";
    }


    /**
     * Appends value only when it is non-empty and not already present, which keeps first-seen
     * order. The contains check is a linear scan over the list.
     */
    public static void addUnique(String value, ArrayList<String> values) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (!values.contains(value)) {
            values.add(value);
        }
    }


    /**
     * Returns the trimmed text of the first direct child whose node name equals name exactly, or
     * empty when parent is null or nothing matches. It never looks at grandchildren, so each
     * service's own serviceType and controlURL are read rather than those of a nested element.
     */
    public static String childText(Node parent, String name) {
        if (parent == null) {
            return "";
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child == null || !name.equals(child.getNodeName())) continue;
            return child.getTextContent() == null ? "" : child.getTextContent().trim();
        }
        return "";
    }


    /**
     * Returns the trimmed text of the first element anywhere in the document with exactly this tag
     * name, or empty. The text includes all descendant text nodes joined together.
     */
    public static String firstElementText(Document document, String localName) {
        NodeList nodes = document.getElementsByTagName(localName);
        if (nodes.getLength() == 0 || nodes.item(0) == null || nodes.item(0).getTextContent() == null) {
            return "";
        }
        return nodes.item(0).getTextContent().trim();
    }


    /**
     * Reads the stream as UTF-8 text, stopping at end of stream or once at least 64 KiB has been
     * collected. The size check runs after each read, so the result can exceed 64 KiB by less than
     * one 4 KiB buffer. The stream is not closed here.
     */
    public static String readStream(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        int total = 0;
        while ((read = input.read(buffer)) >= 0 && total < 65536) {
            out.write(buffer, 0, read);
            total += read;
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }


    /**
     * Replaces & first so that the ampersands of the entities added afterwards are not escaped
     * again; null becomes empty. All five predefined XML entities are covered, so the result fits
     * element text and attributes in either quote style.
     */
    public static String xmlEscape(String value) {
        String safe = value == null ? "" : value;
        return safe.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The Wi-Fi (else Ethernet) network the DLNA search and control go through; none with the
     * cast host setting (lorvalor.cast.host), whose host is reached directly, not on that network.
     */
    public static Network findBestNetwork(ContextWrapper wrapper) {
        if (!castDiscoveryHost().isEmpty()) return null;
        try {
            ConnectivityManager manager = (ConnectivityManager)wrapper.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return defaultNetwork;
            }
            Network fallback = null;
            // Networks are scanned in the order the system returns them. The first one with
            // transport 1 is returned at once, the first with transport 3 is remembered, and
            // networks with no capabilities are skipped.
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                if (caps == null) continue;
                if (caps.hasTransport(1)) {
                    return network;
                }
                if (fallback != null || !caps.hasTransport(3)) continue;
                fallback = network;
            }
            // Returns defaultNetwork, which may be null, when neither kind of network is present;
            // the catch below does the same when the lookup throws.
            return fallback == null ? defaultNetwork : fallback;
        }
        catch (Exception ex) {
            ex.getMessage();
            return defaultNetwork;
        }
    }

    /**
     * Walks a file or a directory tree and returns the total byte size, adding each regular file
     * except .nomedia to output. A null or missing file gives 0, and a directory whose listing
     * fails contributes 0. Recursion depth follows directory depth.
     */
    public static long sumFileSizes(File file, ArrayList<File> output) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            if (!LorvalorSupport.isNoMediaFile(file)) {
                output.add(file);
            }
            return Math.max(0L, file.length());
        }
        long total = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += LorvalorSupport.sumFileSizes(child, output);
            }
        }
        return total;
    }


    /**
     * Deletes a file or a tree depth-first. For each regular file actually removed, result gains
     * one in count and the file's size in bytes. .nomedia files are never deleted, and a directory
     * that still holds one, or any child that failed, stays because delete fails on a non-empty
     * directory. Returns whether this entry itself was deleted.
     */
    public static boolean deleteRecursive(File file, TimedCount result) {
        if (file == null || !file.exists() || LorvalorSupport.isNoMediaFile(file)) {
            return false;
        }
        boolean file2 = file.isFile();
        // The size must be read before delete, because length() of a removed file is 0.
        long bytes = file2 ? Math.max(0L, file.length()) : 0L;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    LorvalorSupport.deleteRecursive(child, result);
                }
            }
        }
        boolean deleted = file.delete();
        if (deleted && file2) {
            result.count++;
            result.bytes += bytes;
        }
        return deleted;
    }


    /**
     * Deletes the least recently modified files under dir until the total is at most maxBytes; a
     * non-directory or a limit of 0 or less does nothing. Ties on time are broken by absolute
     * path, so the order is stable. Directories themselves are left in place. Example: limit 100
     * and files of 40 (oldest), 30 and 80 give 150; deleting 40 leaves 110, deleting 30 leaves 80,
     * and the loop stops.
     */
    public static void trimCacheToLimit(File dir, long maxBytes, TimedCount result) {
        if (!dir.isDirectory() || maxBytes <= 0L) {
            return;
        }
        ArrayList<File> files = new ArrayList<File>();
        long total = LorvalorSupport.sumFileSizes(dir, files);
        if (total <= maxBytes) {
            return;
        }
        Collections.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getAbsolutePath));
        for (File file : files) {
            if (total <= maxBytes) break;
            if (file == null || LorvalorSupport.isNoMediaFile(file)) continue;
            long size = Math.max(0L, file.length());
            // A file that fails to delete keeps its size in total, so the loop goes on to the
            // next-oldest file.
            if (!LorvalorSupport.deleteRecursive(file, result)) continue;
            total -= size;
        }
    }


    /**
     * Empties dir but keeps dir itself and any .nomedia directly inside it. Deletion failures are
     * absorbed by deleteRecursive and show only as missing counts in result.
     */
    public static void cleanDirectory(File dir, TimedCount result) {
        if (!dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (LorvalorSupport.isNoMediaFile(child)) continue;
            LorvalorSupport.deleteRecursive(child, result);
        }
    }


    /**
     * The log lives in a diagnostics folder under the app's private files directory, and the
     * folder is created on demand.
     */
    public static File getDebugLogFile(Context context) {
        File dir = new File(context.getFilesDir(), "diagnostics");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "lorvalor-tv-debug.log");
    }


    /**
     * The match is on the exact file name and is case-sensitive.
     */
    public static boolean isNoMediaFile(File file) {
        return file != null && ".nomedia".equals(file.getName());
    }

    /**
     * Truncates the log by opening it without append, then writes a marker entry so the emptied
     * file records that it was cleared and on which device. It is synchronized on the class like
     * appendDebugLog, so a clear cannot interleave with an entry being written.
     */
    public static synchronized void clearDebugLog(MainActivity activity) {
        File file = LorvalorSupport.getDebugLogFile(activity);
        try {
            new FileOutputStream(file, false).close();
        }
        catch (Exception ex) {
            Log.w("LorvalorDiag", "debug log clear failed", (Throwable)ex);
        }
        LorvalorSupport.appendDebugLog((Context)activity, "debug_log_cleared", "manual clear requested", null);
    }


    /**
     * Rotation keeps one generation: once the log passes 1 MiB it replaces the previous file,
     * whose old contents are lost, and the next append starts a fresh log. The results of delete
     * and renameTo are not checked.
     */
    public static void rotateDebugLog(File file) {
        if (!file.exists() || file.length() <= 1048576L) {
            return;
        }
        File previous = new File(file.getParentFile(), "lorvalor-tv-debug.previous.log");
        previous.delete();
        file.renameTo(previous);
    }


    /**
     * Mirrors the event to logcat, then appends an entry: a blank line, the timestamp and event,
     * the device summary, the details if any, and the stack trace if any. Rotation is checked
     * before each write. A null context does nothing at all, not even logcat. Write errors go to
     * logcat instead of being thrown. The method is synchronized so entries from different threads
     * never interleave.
     */
    public static synchronized void appendDebugLog(Context context, String event, String details, Throwable error) {
        if (context == null) {
            return;
        }
        LorvalorSupport.logDiagnostic(event, details, error);
        try {
            File file = LorvalorSupport.getDebugLogFile(context);
            LorvalorSupport.rotateDebugLog(file);
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");){
                writer.write("\n");
                // The timestamp is in the device's local time zone with millisecond precision.
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
                writer.write(" | ");
                writer.write(event == null ? "" : event);
                writer.write("\n");
                writer.write(LorvalorSupport.deviceInfo(context));
                writer.write("\n");
                if (!TextUtils.isEmpty(details)) {
                    writer.write(details);
                    writer.write("\n");
                }
                if (error != null) {
                    StringWriter stack = new StringWriter();
                    error.printStackTrace(new PrintWriter(stack));
                    writer.write(stack.toString());
                    writer.write("\n");
                }
            }
        }
        catch (Exception ex) {
            Log.w("LorvalorDiag", "debug log write failed", (Throwable)ex);
        }
    }


    /**
     * Builds a short header naming the log file, its size in bytes at call time (0 when the file
     * does not exist) and the device and Android version. The log contents are not included.
     */
    public static String buildDebugLogReport(MainActivity activity) {
        File file = LorvalorSupport.getDebugLogFile(activity);
        return "lorvalor-tv-debug-log\ncreated_at: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + "\nfile: " + file.getName() + "\nsize: " + file.length() + "\ndevice: " + Build.MANUFACTURER + " " + Build.MODEL + "\nandroid: " + Build.VERSION.RELEASE + " api " + Build.VERSION.SDK_INT;
    }


    /**
     * Writes a single-line logcat message under the tag LorvalorDiag. Newlines and carriage
     * returns become spaces, and details over 900 characters are cut to 899 plus "...". A
     * throwable makes it a warning with the stack; otherwise it is logged at info level.
     */
    public static void logDiagnostic(String event, String details, Throwable error) {
        StringBuilder message = new StringBuilder();
        message.append(event == null ? "" : event);
        if (!TextUtils.isEmpty(details)) {
            String safe = (details == null ? "" : details).replace('\n', ' ').replace('\r', ' ').trim();
            message.append(" | ").append(safe.length() > 900 ? safe.substring(0, Math.max(0, 899)) + "..." : safe);
        }
        if (error != null) {
            Log.w("LorvalorDiag", message.toString(), error);
        } else {
            Log.i("LorvalorDiag", message.toString());
        }
    }


    /**
     * Returns the trimmed value cut to 120 characters. Null or blank input becomes "-", and that
     * dash then appears in log lines and in the plan's file name.
     */
    public static String shortText(String value) {
        String safe = value == null ? "" : value.trim();
        if (TextUtils.isEmpty(safe)) {
            return "-";
        }
        return safe.length() > 120 ? safe.substring(0, 120) : safe;
    }


    /**
     * Starts from the resource display metrics and fills them from the default display where that
     * is available; any failure keeps the resource values. The result is a single line of device,
     * Android version, resolution and density.
     */
    public static String deviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        try {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null && windowManager.getDefaultDisplay() != null) {
                windowManager.getDefaultDisplay().getMetrics(metrics);
            }
        }
        catch (Exception exception) {
        }
        return "device=" + Build.MANUFACTURER + " " + Build.MODEL + " android=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + " resolution=" + metrics.widthPixels + "x" + metrics.heightPixels + " density=" + metrics.density;
    }


    /**
     * A UI mode type of 4 (television) is enough on its own. Otherwise the device must have a
     * package manager, no touchscreen and no telephony, a smallest width that is unknown (0) or at
     * least 600 dp, and a leanback feature. Example: a 720 dp device without touchscreen and with
     * leanback counts as a TV, while a 480 dp one never does.
     */
    public static boolean isTelevision(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        if ((config.uiMode & 0xF) == 4) {
            return true;
        }
        PackageManager pm = activity.getPackageManager();
        if (pm == null) {
            return false;
        }
        if (pm.hasSystemFeature("android.hardware.touchscreen") || pm.hasSystemFeature("android.hardware.telephony")) {
            return false;
        }
        int smallestWidthDp = config.smallestScreenWidthDp;
        if (smallestWidthDp > 0 && smallestWidthDp < 600) {
            return false;
        }
        return pm.hasSystemFeature("android.software.leanback_only") || pm.hasSystemFeature("android.software.leanback");
    }


    /**
     * On a TV the window goes fullscreen and hides the status and navigation bars, using the
     * legacy immersive-sticky flags and, from API 30, the insets controller as well. On other
     * devices it clears fullscreen, colours both bars with the given values, keeps content within
     * them and shows both bars again.
     */
    public static void applySystemBars(Activity activity, int statusColor, int navColor) {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        if (LorvalorSupport.isTelevision(activity)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decor = window.getDecorView();
            if (decor != null) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    WindowInsetsHelper.applyTransientBarsBehavior(controller);
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                }
            }
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.enableDecorFitting(window);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navColor);
        View decor = window.getDecorView();
        if (decor != null) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                WindowInsetsHelper.applySwipeBarsBehavior(controller);
                controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        }
    }


    /**
     * Installs a CrashReporter as the default uncaught-exception handler, wrapping whichever
     * handler was there before. It returns early when the current default already is a
     * CrashReporter, so repeated calls from several screens never stack wrappers. The reporter
     * receives the application context, not the activity.
     */
    public static void installCrashHandler(Activity activity, String source) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashReporter) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(activity.getApplicationContext(), previous));
        LorvalorSupport.appendDebugLog((Context)activity, "crash_handler_installed", "screen=".concat(source), null);
    }

    /**
     * Condenses a stream's parts into a plan: total bytes, the number of parts with full raw
     * metadata, the parts above 1900 MiB, a bitrate estimate and a reason code. Codec and HDR
     * hints come from the display name joined with every part's file name, all lower-cased. The
     * reason code records which branch below was taken.
     */
    public static StreamDescriptor buildPlaybackPlan(PlayerActivity activity, ArrayList<ChatTarget2> parts, boolean aviLike, String fileName, long durationMs) {
        long bytes = 0L;
        int partCount = parts == null ? 0 : parts.size();
        int rawReady = 0;
        int tdlibUnsafeParts = 0;
        if (parts != null) {
            for (ChatTarget2 part : parts) {
                // Null parts add 0 and negative sizes clamp to 0, so the total only grows.
                bytes += part == null ? 0L : Math.max(0L, part.sizeBytes);
            }
        }
        if (parts != null) {
            for (ChatTarget2 part : parts) {
                // A part counts as raw-ready only when its document id, access hash and file
                // reference are non-blank and its dc id is positive. These string fields must be
                // non-null, because trim is called on them directly.
                if (part == null || part.mtprotoDocumentId.trim().isEmpty() || part.mtprotoAccessHash.trim().isEmpty() || part.mtprotoFileReference.trim().isEmpty() || part.mtprotoDcId <= 0) continue;
                ++rawReady;
            }
        }
        if (parts != null) {
            for (ChatTarget2 part : parts) {
                // 1992294400 bytes is exactly 1900 MiB; only parts strictly larger are counted.
                if (part == null || part.sizeBytes <= 1992294400L) continue;
                ++tdlibUnsafeParts;
            }
        }
        String lower = LorvalorSupport.shortText(fileName).toLowerCase(Locale.ROOT);
        if (parts != null) {
            StringBuilder allNames = new StringBuilder(lower);
            for (ChatTarget2 part : parts) {
                if (part == null) continue;
                allNames.append(' ');
                allNames.append(part.fileName);
            }
            lower = allNames.toString().toLowerCase(Locale.ROOT);
        }
        boolean hevc = lower.contains("h265") || lower.contains("h.265") || lower.contains("hevc");
        // The \b pattern matches "dv" only as a whole word, so "dvd" does not match while
        // "movie.dv.mkv" does.
        boolean hdr = lower.contains("hdr") || lower.contains("dolby vision") || lower.matches(".*\\bdv\\b.*");
        // A total of at least 35 GiB counts as 4K even when no resolution token appears in any
        // name.
        boolean fourK = lower.contains("2160") || lower.contains("4k") || lower.contains("uhd") || bytes >= 35L * 1024L * 1024L * 1024L;
        int estimatedBitrateMbps = LorvalorSupport.estimateBitrateScore(bytes, Math.max(0L, durationMs), fourK, hevc, hdr);
        RawMtprotoFlags rawFlags = RawMtprotoFlags.load(activity);
        // Every plan with Telegram parts uses backend 2; only plans without parts use 1.
        int backend = partCount > 0 ? 2 : 1;
        String reason = "NO_TELEGRAM_REFS";
        // Reasons are checked in this order: no parts, AVI-like, any oversize part, then size and
        // bitrate. For oversize parts the raw checks run as flags, then metadata completeness,
        // then session, and the first that fails names the reason.
        if (partCount <= 0) {
            reason = "NO_TELEGRAM_REFS";
            backend = 1;
        } else if (aviLike) {
            reason = "AVI_LOCAL_HTTP_RANGE_FOR_EXO_SEEK";
        } else if (tdlibUnsafeParts > 0) {
            if (!rawFlags.isRawEligible(bytes)) {
                reason = "TDLIB_UNSAFE_PARTS_RAW_NOT_ALLOWED";
            } else if (rawReady < partCount) {
                reason = "TDLIB_UNSAFE_PARTS_METADATA_INCOMPLETE";
            } else if (!NativeRawMtprotoBridge.isSessionAvailable(activity)) {
                reason = "TDLIB_UNSAFE_PARTS_SESSION_UNAVAILABLE";
            } else {
                reason = "RAW_BACKEND_SELECTED_FOR_TDLIB_UNSAFE_PARTS";
            }
        } else {
            String rawTitle = LorvalorSupport.shortText(fileName).toLowerCase(Locale.ROOT);
            // This title check reads only the display name, not the part names used for the codec
            // hints above.
            boolean trustHeavyTitle = rawTitle.contains("4k") || rawTitle.contains("2160") || rawTitle.contains("uhd") || rawTitle.contains("remux") || rawTitle.contains("dolby vision") || rawTitle.matches(".*\\bdv\\b.*");
            // Example: 3 GB over 90 minutes estimates ceil(4.44 × 1.25) = 6 Mbps, so with a plain
            // title the plan falls through to EXO_SEEKABLE_LOCAL_HTTP_RANGE. A 4 GB file instead
            // gives LARGE_FILE_LOCAL_HTTP_RANGE.
            if (bytes >= 4000000000L || estimatedBitrateMbps >= 20 || trustHeavyTitle) {
                reason = bytes >= 4000000000L ? "LARGE_FILE_LOCAL_HTTP_RANGE" : "BITRATE_LOCAL_HTTP_RANGE";
            } else if (estimatedBitrateMbps > 72) {
                if (!rawFlags.isRawEligible(bytes)) {
                    reason = "TDLIB_RANGE_SELECTED_FOR_HIGH_BITRATE_RAW_NOT_ALLOWED";
                } else if (rawReady < partCount) {
                    reason = "TDLIB_RANGE_SELECTED_FOR_HIGH_BITRATE_METADATA_INCOMPLETE";
                } else if (!NativeRawMtprotoBridge.isSessionAvailable(activity)) {
                    reason = "TDLIB_RANGE_SELECTED_FOR_HIGH_BITRATE_SESSION_UNAVAILABLE";
                } else {
                    reason = "RAW_BACKEND_SELECTED_FOR_HIGH_BITRATE";
                }
            } else {
                reason = "EXO_SEEKABLE_LOCAL_HTTP_RANGE";
            }
        }
        return new StreamDescriptor(backend, bytes, partCount, rawReady, tdlibUnsafeParts, estimatedBitrateMbps, Math.max(0L, durationMs), reason, LorvalorSupport.shortText(fileName), rawFlags.describe());
    }


    /**
     * With a size and at least one minute of duration, computes bits per second in Mbps and
     * multiplies by a margin of 1.25, or 1.15 from 60 Mbps up, rounded up and at least 1. Example:
     * 10 GB over 7200 s gives 11.1 × 1.25 = 13.9, so 14. Without a usable duration it uses size
     * tiers: 70 GiB or more gives 90 (110 with HDR), 40 GiB or more 80 (90), a 4K hint 45 with
     * HEVC or 65 without, 8 GiB or more 25, and otherwise 12.
     */
    public static int estimateBitrateScore(long partBytes, long durationMs, boolean likely4k, boolean likelyH265, boolean likelyHdr) {
        if (partBytes > 0L && durationMs >= 60000L) {
            double mbps = (double)partBytes * 8.0 / Math.max(1.0, (double)durationMs / 1000.0) / 1000000.0;
            double safety = mbps >= 60.0 ? 1.15 : 1.25;
            return Math.max(1, (int)Math.ceil(mbps * safety));
        }
        if (partBytes >= 70L * 1024L * 1024L * 1024L) {
            return likelyHdr ? 110 : 90;
        }
        if (partBytes >= 40L * 1024L * 1024L * 1024L) {
            return likelyHdr ? 90 : 80;
        }
        if (likely4k) {
            return likelyH265 ? 45 : 65;
        }
        if (partBytes >= 8L * 1024L * 1024L * 1024L) {
            return 25;
        }
        return 12;
    }


    /**
     * Runs all cache cleanup passes and returns their combined count of files removed and bytes
     * freed; a null context returns an empty result. Each pass handles a missing directory by
     * doing nothing, so the order of the passes only affects which files remain when a trim runs.
     */
    public static TimedCount cleanupStorage(Context context) {
        TimedCount result = new TimedCount();
        if (context == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        File files = context.getFilesDir();
        if (files != null) {
            // The temp folder is emptied entirely, apart from a .nomedia file at its top level.
            LorvalorSupport.cleanDirectory(new File(files, "tdlib/files/temp"), result);
            File documents = new File(files, "tdlib/files/documents");
            if (documents.isDirectory()) {
                File[] children = documents.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child == null || !child.exists() || LorvalorSupport.isNoMediaFile(child)) continue;
                        String name = child.getName().toLowerCase(Locale.ROOT);
                        // A video is stale only when its name ends with, or contains, a video
                        // extension, so a partial name like "x.mkv.part" also matches, when it is
                        // at least 64 MiB, and when it is unmodified for 6 hours (21600000 ms).
                        // Example: a 100 MiB mp4 last touched 7 hours ago is deleted; touched 2
                        // hours ago, it stays unless the 512 MiB trim removes it.
                        boolean largeVideo = (name.endsWith(".mkv") || name.contains(".mkv.") || name.endsWith(".mp4") || name.contains(".mp4.") || name.endsWith(".avi") || name.contains(".avi.") || name.endsWith(".mov") || name.endsWith(".ts") || name.endsWith(".m2ts")) && child.length() >= 64L * 1024L * 1024L && now - child.lastModified() >= 21600000L;
                        // Database-like files and APKs in documents are deleted whatever their age
                        // or size.
                        boolean oldDatabase = name.startsWith("lorvalor_media_index") || name.startsWith("lorvalor_user_state") || name.endsWith(".apk") || name.endsWith(".db") || name.endsWith(".db.gz") || name.endsWith(".sqlite") || name.endsWith(".sqlite3") || name.endsWith(".db-wal") || name.endsWith(".db-shm");
                        if (!largeVideo && !oldDatabase) continue;
                        LorvalorSupport.deleteRecursive(child, result);
                    }
                    // After the targeted deletions, the documents folder is trimmed oldest-first
                    // to 512 MiB.
                    LorvalorSupport.trimCacheToLimit(documents, 512L * 1024L * 1024L, result);
                }
            }
            LorvalorSupport.cleanDirectory(new File(files, "apk_updates"), result);
        }
        File noBackup = context.getNoBackupFilesDir();
        if (noBackup != null) {
            long persistentCacheLimitBytes;
            File persistentImages = new File(noBackup, "persistent-image-cache");
            String qualityPref = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).getString("detail_tmdb_image_quality", "w780");
            String modePref = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).getString("detail_tmdb_cache_mode", "automatica");
            String quality = qualityPref == null ? "" : qualityPref.trim().toLowerCase(Locale.ROOT);
            String mode = modePref == null ? "automatica" : modePref.trim().toLowerCase(Locale.ROOT);
            // The configured size is clamped to 64 through 4096 MB, with 512 when unset.
            long configuredMb = Math.max(64, Math.min(4096, context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE).getInt("detail_tmdb_cache_max_mb", 512)));
            long requestedLimit = configuredMb * 1024L * 1024L;
            // The configured size is capped per mode: quality w500 or mode minima allows at most
            // 256 MiB, normale 512 MiB and estesa 1 GiB. Example: 300 MB configured with normale
            // gives min(300 MiB, 512 MiB) = 300 MiB.
            if ("w500".equals(quality) || "minima".equals(mode)) {
                persistentCacheLimitBytes = Math.min(requestedLimit, 0x10000000L);
            } else if ("normale".equals(mode)) {
                persistentCacheLimitBytes = Math.min(requestedLimit, 0x20000000L);
            } else if ("estesa".equals(mode)) {
                persistentCacheLimitBytes = Math.min(requestedLimit, 0x40000000L);
            } else {
                // Any other mode picks the cap by free space: under 2 GiB allows 256 MiB, under 4
                // GiB allows 512 MiB, and otherwise 1 GiB. A usable space of 0 (unknown) falls
                // into the 1 GiB case.
                long usable = noBackup.getUsableSpace();
                persistentCacheLimitBytes = usable > 0L && usable < 0x80000000L ? Math.min(requestedLimit, 0x10000000L) : (usable > 0L && usable < 0x100000000L ? Math.min(requestedLimit, 0x20000000L) : Math.min(requestedLimit, 0x40000000L));
            }
            LorvalorSupport.trimCacheToLimit(persistentImages, persistentCacheLimitBytes, result);
            // These two caches have fixed limits of 32 MiB and 64 MiB respectively.
            LorvalorSupport.trimCacheToLimit(new File(noBackup, "media-card-cache"), 0x2000000L, result);
            LorvalorSupport.trimCacheToLimit(new File(noBackup, "detail-payload-cache"), 0x4000000L, result);
        }
        File cache = context.getCacheDir();
        if (cache != null) {
            LorvalorSupport.cleanDirectory(new File(cache, "lorvalor-stream-cache"), result);
        }
        if (result.count > 0 || result.bytes > 0L) {
            Log.i("LorvalorStorageJanitor", "storage cleanup files=" + result.count + " bytes=" + result.bytes);
            long freedBytes = result.bytes;
            String freed;
            // Scales by 1024 at most three times, stopping at GB. For example, 1536 bytes prints
            // "1.5 KB" and 5242880 prints "5.0 MB"; amounts under 1024 bytes print as plain bytes.
            if (freedBytes >= 1024L) {
                double value = freedBytes;
                String[] units = {"KB", "MB", "GB"};
                int unit = -1;
                do {
                    value /= 1024.0;
                    unit++;
                } while (value >= 1024.0 && unit < 2);
                freed = String.format(Locale.US, "%.1f %s", Double.valueOf(value), units[unit]);
            } else {
                freed = freedBytes + " B";
            }
            LorvalorSupport.appendDebugLog(context, "storage_cleanup", "file=" + result.count + " liberati=" + freed, null);
        }
        return result;
    }

    /**
     * Migration that can run repeatedly: it adds any missing columns to the media tables, then
     * creates the Trakt tables and indexes if they are absent. trakt_account and
     * trakt_account_limits hold at most one row through CHECK(id=1). If a media table is missing,
     * ensureColumn logs the failed ALTER and the remaining steps still run.
     */
    public static void ensureSchema(SQLiteDatabase database) {
        LorvalorSupport.ensureColumn(database, "media_playback_progress", "source", "TEXT DEFAULT 'local'");
        LorvalorSupport.ensureColumn(database, "media_playback_progress", "updated_at_ms", "INTEGER NOT NULL DEFAULT 0");
        LorvalorSupport.ensureColumn(database, "media_watch_state", "manual_priority", "INTEGER NOT NULL DEFAULT 0");
        LorvalorSupport.ensureColumn(database, "media_watch_state", "source", "TEXT DEFAULT 'local'");
        LorvalorSupport.ensureColumn(database, "media_watch_state", "updated_at_ms", "INTEGER NOT NULL DEFAULT 0");
        LorvalorSupport.ensureColumn(database, "media_favorites", "source", "TEXT DEFAULT 'local'");
        LorvalorSupport.ensureColumn(database, "media_favorites", "updated_at_ms", "INTEGER NOT NULL DEFAULT 0");
        database.execSQL("CREATE TABLE IF NOT EXISTS trakt_account (id INTEGER PRIMARY KEY CHECK(id=1)," + "username TEXT,display_name TEXT,avatar_url TEXT," + "connected INTEGER NOT NULL DEFAULT 0," + "token_cipher TEXT,refresh_cipher TEXT," + "expires_at_ms INTEGER NOT NULL DEFAULT 0," + "last_sync_ms INTEGER NOT NULL DEFAULT 0," + "last_status TEXT,last_error TEXT," + "created_at_ms INTEGER NOT NULL DEFAULT 0," + "updated_at_ms INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE TABLE IF NOT EXISTS trakt_pending_actions (" + "id INTEGER PRIMARY KEY AUTOINCREMENT," + "action_type TEXT NOT NULL," + "item_id INTEGER NOT NULL DEFAULT 0," + "payload_json TEXT," + "created_at_ms INTEGER NOT NULL DEFAULT 0," + "updated_at_ms INTEGER NOT NULL DEFAULT 0," + "attempts INTEGER NOT NULL DEFAULT 0," + "next_retry_ms INTEGER NOT NULL DEFAULT 0," + "last_error TEXT," + "status TEXT NOT NULL DEFAULT 'pending'" + ")");
        // The composite key lets saveItemState's replace-on-conflict keep exactly one row per item
        // and state type.
        database.execSQL("CREATE TABLE IF NOT EXISTS trakt_item_state (" + "item_id INTEGER NOT NULL," + "state_type TEXT NOT NULL," + "value INTEGER NOT NULL DEFAULT 0," + "source TEXT NOT NULL DEFAULT 'trakt'," + "source_updated_at_ms INTEGER NOT NULL DEFAULT 0," + "updated_at_ms INTEGER NOT NULL DEFAULT 0," + "extra_json TEXT," + "PRIMARY KEY(item_id, state_type)" + ")");
        database.execSQL("CREATE TABLE IF NOT EXISTS trakt_content_mapping (" + "item_id INTEGER PRIMARY KEY," + "media_type TEXT," + "tmdb_id INTEGER NOT NULL DEFAULT 0," + "tmdb_show_id INTEGER NOT NULL DEFAULT 0," + "season_number INTEGER NOT NULL DEFAULT 0," + "episode_number INTEGER NOT NULL DEFAULT 0," + "syncable INTEGER NOT NULL DEFAULT 0," + "updated_at_ms INTEGER NOT NULL DEFAULT 0," + "reason TEXT" + ")");
        database.execSQL("CREATE TABLE IF NOT EXISTS trakt_sync_log (id INTEGER PRIMARY KEY AUTOINCREMENT,phase TEXT,status TEXT,message TEXT,created_at_ms INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE TABLE IF NOT EXISTS trakt_library_lists (" + "library_id INTEGER PRIMARY KEY," + "list_id TEXT," + "list_slug TEXT," + "list_name TEXT," + "last_export_ms INTEGER NOT NULL DEFAULT 0," + "last_item_count INTEGER NOT NULL DEFAULT 0," + "last_error TEXT," + "updated_at_ms INTEGER NOT NULL DEFAULT 0" + ")");
        database.execSQL("CREATE TABLE IF NOT EXISTS trakt_account_limits (" + "id INTEGER PRIMARY KEY CHECK(id=1)," + "vip INTEGER NOT NULL DEFAULT 0," + "collection_item_count INTEGER NOT NULL DEFAULT 0," + "list_count INTEGER NOT NULL DEFAULT 0," + "list_item_count INTEGER NOT NULL DEFAULT 0," + "watchlist_item_count INTEGER NOT NULL DEFAULT 0," + "favorite_item_count INTEGER NOT NULL DEFAULT 0," + "updated_at_ms INTEGER NOT NULL DEFAULT 0," + "last_error TEXT" + ")");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_trakt_pending_status_retry ON trakt_pending_actions(status, next_retry_ms, updated_at_ms)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_trakt_pending_item_type ON trakt_pending_actions(item_id, action_type, status)");
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_trakt_item_state_type ON trakt_item_state(state_type, value, source_updated_at_ms)");
    }


    public static void ensureColumn(SQLiteDatabase database, String table, String column, String definition) {
        boolean exists = false;
        try {
            Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (cursor.moveToNext()) {
                    if (!column.equalsIgnoreCase(cursor.getString(1))) continue;
                    exists = true;
                    break;
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch (Exception ignored) {
            exists = false;
        }
        if (!exists) {
            try {
                database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
            catch (Exception exception) {
                Log.w("LorvalorTraktStore", "Migrazione colonna fallita " + table + "." + column, (Throwable)exception);
            }
        }
    }


    /**
     * Queues an action as pending, with zero attempts and a retry time of 0 so it is due at once.
     * A non-positive item id or an empty type is ignored. For "progress", older pending progress
     * rows for the same item are deleted first, so only the newest remains. Errors, including a
     * null payload, are logged; the database is closed either way.
     */
    public static void queuePendingAction(Context context, String actionType, long itemId, JSONObject payload) {
        if (itemId <= 0L || TextUtils.isEmpty(actionType)) {
            return;
        }
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            long now = System.currentTimeMillis();
            if ("progress".equals(actionType)) {
                db.delete("trakt_pending_actions", "item_id=? AND action_type=? AND status='pending'", new String[]{String.valueOf(itemId), actionType});
            }
            ContentValues values = new ContentValues();
            values.put("action_type", actionType);
            values.put("item_id", itemId);
            values.put("payload_json", payload.toString());
            values.put("created_at_ms", now);
            values.put("updated_at_ms", now);
            values.put("attempts", 0);
            values.put("next_retry_ms", 0);
            values.put("last_error", "");
            values.put("status", "pending");
            db.insert("trakt_pending_actions", null, values);
        }
        catch (Exception ex) {
            Log.w("LorvalorTraktStore", "Coda Trakt non aggiornata", (Throwable)ex);
        }
        finally {
            db.close();
        }
    }


    /**
     * Counts every pending row whatever its next_retry_ms, so actions still waiting for a retry
     * are included. Database errors propagate.
     */
    public static int countPendingActions(Context context) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM trakt_pending_actions WHERE status='pending'", null);
            try {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
            finally {
                cursor.close();
            }
        }
        finally {
            db.close();
        }
    }


    /**
     * Marks the row with this id as done and clears its error. An unknown id updates nothing. Done
     * rows stay in the table.
     */
    public static void markPendingActionDone(Context context, long id) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            ContentValues values = new ContentValues();
            values.put("status", "done");
            values.put("updated_at_ms", System.currentTimeMillis());
            values.put("last_error", "");
            db.update("trakt_pending_actions", values, "id=?", new String[]{String.valueOf(id)});
        }
        finally {
            db.close();
        }
    }


    /**
     * Backoff: failed is attempts + 1 (at least 1) and the delay is 2^min(failed, 8) × 30 s,
     * capped at 6 h. Example: the first failure waits 60 s, the third 240 s, and the eighth and
     * later 7680 s (128 minutes). The row stays pending.
     */
    public static void scheduleRetry(Context context, com.google.android.gms.common.api.internal.PendingTraktAction action, String error) {
        int failed = Math.max(1, action.attempts + 1);
        long delay = Math.min(21600000L, (long)Math.pow(2.0, Math.min(8, failed)) * 30000L);
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            ContentValues values = new ContentValues();
            values.put("attempts", failed);
            values.put("next_retry_ms", System.currentTimeMillis() + delay);
            values.put("updated_at_ms", System.currentTimeMillis());
            values.put("last_error", error == null ? "" : error);
            values.put("status", "pending");
            db.update("trakt_pending_actions", values, "id=?", new String[]{String.valueOf(action.id)});
        }
        finally {
            db.close();
        }
    }


    /**
     * Loads the single account row. When no row exists it returns a new UserAccount with that
     * class's defaults. Null text columns become empty strings, and connected is true only when
     * the stored value is exactly 1.
     */
    public static UserAccount loadAccount(Context context) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            Cursor cursor = db.rawQuery("SELECT username, display_name, avatar_url, connected, token_cipher, refresh_cipher, expires_at_ms, last_sync_ms, last_status, last_error FROM trakt_account WHERE id=1", null);
            try {
                if (cursor.moveToFirst()) {
                    UserAccount result = new UserAccount();
                    result.username = cursor.getString(0) == null ? "" : cursor.getString(0);
                    result.displayName = cursor.getString(1) == null ? "" : cursor.getString(1);
                    cursor.getString(2);
                    result.connected = cursor.getInt(3) == 1;
                    result.accessTokenCipher = cursor.getString(4) == null ? "" : cursor.getString(4);
                    result.refreshCipher = cursor.getString(5) == null ? "" : cursor.getString(5);
                    result.expiresAtMs = cursor.getLong(6);
                    result.lastSyncMs = cursor.getLong(7);
                    result.lastStatus = cursor.getString(8) == null ? "" : cursor.getString(8);
                    result.lastError = cursor.getString(9) == null ? "" : cursor.getString(9);
                    return result;
                }
                return new UserAccount();
            }
            finally {
                cursor.close();
            }
        }
        finally {
            db.close();
        }
    }


    /**
     * Updates row 1 first and inserts only when no row was updated, so the other columns of an
     * existing row are kept. last_sync_ms advances only when the status is "success". Each call
     * also appends one entry to the sync log.
     */
    public static void saveSyncStatus(Context context, String status, String error) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("id", 1);
            values.put("last_status", status);
            values.put("last_error", error == null ? "" : error);
            values.put("updated_at_ms", now);
            if ("success".equals(status)) {
                values.put("last_sync_ms", now);
            }
            if (db.update("trakt_account", values, "id=1", null) == 0) {
                values.put("created_at_ms", now);
                db.insertWithOnConflict("trakt_account", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            LorvalorSupport.insertSyncLog(db, status, error);
        }
        finally {
            db.close();
        }
    }


    /**
     * Clears the token columns, sets the status to disconnected and creates row 1 if it is
     * missing. It then deletes every queued action whatever its status, so nothing syncs after
     * disconnecting. The username and display name stay as stored.
     */
    public static void disconnectTraktAccount(Context context) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            ContentValues values = new ContentValues();
            values.put("connected", 0);
            values.put("token_cipher", "");
            values.put("refresh_cipher", "");
            values.put("expires_at_ms", 0);
            values.put("last_status", "disconnected");
            values.put("last_error", "");
            values.put("updated_at_ms", System.currentTimeMillis());
            if (db.update("trakt_account", values, "id=1", null) == 0) {
                values.put("id", 1);
                values.put("created_at_ms", System.currentTimeMillis());
                db.insertWithOnConflict("trakt_account", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.delete("trakt_pending_actions", null, null);
        }
        finally {
            db.close();
        }
    }


    /**
     * Appends a sync log row, then prunes the log to the newest 200 rows by id. Errors are
     * swallowed, so a failed log write never fails the save that called it.
     */
    public static void insertSyncLog(SQLiteDatabase db, String status, String error) {
        try {
            ContentValues values = new ContentValues();
            values.put("phase", "sync");
            values.put("status", status);
            values.put("message", error == null ? "" : error);
            values.put("created_at_ms", System.currentTimeMillis());
            db.insert("trakt_sync_log", null, values);
            db.delete("trakt_sync_log", "id NOT IN (SELECT id FROM trakt_sync_log ORDER BY id DESC LIMIT 200)", null);
        }
        catch (Exception ignored) {
        }
    }


    /**
     * Upserts the mapping keyed by item_id; a local id of 0 or less is skipped. syncable is stored
     * as 1 when the body is mapped and as 0 otherwise.
     */
    public static void saveContentMapping(Context context, TraktScrobbleBody body, String reason) {
        if (body.localId <= 0L) {
            return;
        }
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            ContentValues values = new ContentValues();
            values.put("item_id", body.localId);
            values.put("media_type", body.type);
            values.put("tmdb_id", body.movieTmdbId);
            values.put("tmdb_show_id", body.showTmdbId);
            values.put("season_number", body.season);
            values.put("episode_number", body.episode);
            values.put("syncable", body.mapped ? 1 : 0);
            values.put("updated_at_ms", System.currentTimeMillis());
            values.put("reason", reason);
            db.insertWithOnConflict("trakt_content_mapping", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        finally {
            db.close();
        }
    }


    /**
     * Upserts one row per item and state type with source "trakt"; a non-positive item id or an
     * empty type is ignored. extra must be non-null. The caller's database is used and left open.
     */
    public static void saveItemState(SQLiteDatabase db, long itemId, String stateType, int value, long sourceUpdatedAtMs, JSONObject extra) {
        if (itemId <= 0L || TextUtils.isEmpty(stateType)) {
            return;
        }
        LorvalorSupport.ensureSchema(db);
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("state_type", stateType);
        values.put("value", value);
        values.put("source", "trakt");
        values.put("source_updated_at_ms", sourceUpdatedAtMs);
        values.put("updated_at_ms", System.currentTimeMillis());
        values.put("extra_json", extra.toString());
        db.insertWithOnConflict("trakt_item_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * Upserts the row for libraryId; ids of 0 or less are skipped. last_export_ms is set to now
     * only when error is empty and to 0 otherwise. The item count is clamped at 0, and listSlug is
     * stored as given.
     */
    public static void saveLibraryList(Context context, long libraryId, String listId, String listSlug, String listName, int itemCount, String error) {
        if (libraryId <= 0L) {
            return;
        }
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("library_id", libraryId);
            values.put("list_id", listId == null ? "" : listId);
            values.put("list_slug", listSlug);
            values.put("list_name", listName == null ? "" : listName);
            values.put("last_export_ms", TextUtils.isEmpty(error) ? now : 0L);
            values.put("last_item_count", Math.max(0, itemCount));
            values.put("last_error", error == null ? "" : error);
            values.put("updated_at_ms", now);
            db.insertWithOnConflict("trakt_library_lists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        finally {
            db.close();
        }
    }


    /**
     * Replaces the single limits row as a whole; negative counts are stored as 0.
     */
    public static void saveAccountLimits(Context context, boolean vip, int collectionItemCount, int listCount, int listItemCount, int watchlistItemCount, int favoriteItemCount, String error) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            ContentValues values = new ContentValues();
            values.put("id", 1);
            values.put("vip", vip ? 1 : 0);
            values.put("collection_item_count", Math.max(0, collectionItemCount));
            values.put("list_count", Math.max(0, listCount));
            values.put("list_item_count", Math.max(0, listItemCount));
            values.put("watchlist_item_count", Math.max(0, watchlistItemCount));
            values.put("favorite_item_count", Math.max(0, favoriteItemCount));
            values.put("updated_at_ms", System.currentTimeMillis());
            values.put("last_error", error == null ? "" : error);
            db.insertWithOnConflict("trakt_account_limits", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        finally {
            db.close();
        }
    }


    /**
     * Reads row 1 into TraktLimits: the stored counts fill the limit fields, and updated_at_ms
     * becomes detectedAt. When no row exists a new TraktLimits is returned.
     */
    public static TraktLimits loadAccountLimits(Context context) {
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(context);
        try {
            LorvalorSupport.ensureSchema(db);
            Cursor cursor = db.rawQuery("SELECT vip, collection_item_count, list_count, list_item_count, watchlist_item_count, favorite_item_count, updated_at_ms, last_error FROM trakt_account_limits WHERE id=1", null);
            try {
                if (cursor.moveToFirst()) {
                    TraktLimits limits = new TraktLimits();
                    limits.vip = cursor.getInt(0) == 1;
                    limits.collectionLimit = cursor.getInt(1);
                    limits.listLimit = cursor.getInt(2);
                    limits.itemsPerListLimit = cursor.getInt(3);
                    limits.watchlistLimit = cursor.getInt(4);
                    limits.favoritesLimit = cursor.getInt(5);
                    limits.detectedAt = cursor.getLong(6);
                    cursor.getString(7);
                    return limits;
                }
                return new TraktLimits();
            }
            finally {
                cursor.close();
            }
        }
        finally {
            db.close();
        }
    }


    /**
     * Returns a map from library id to that list's last item count and last error, empty when no
     * lists are stored. library_id is the primary key, so no entry is overwritten.
     */
    public static HashMap<Long, SourceInfo> loadLibraryLists(MainActivity activity) {
        HashMap<Long, SourceInfo> result = new HashMap<Long, SourceInfo>();
        SQLiteDatabase db = MediaDatabaseUtils.openUserStateDb(activity);
        try {
            LorvalorSupport.ensureSchema(db);
            Cursor cursor = db.rawQuery("SELECT library_id, list_name, last_export_ms, last_item_count, last_error, updated_at_ms FROM trakt_library_lists", null);
            try {
                while (cursor.moveToNext()) {
                    SourceInfo item = new SourceInfo();
                    item.lastError = "";
                    item.libraryId = cursor.getLong(0);
                    cursor.getString(1);
                    cursor.getLong(2);
                    item.lastItemCount = cursor.getInt(3);
                    item.lastError = cursor.getString(4) == null ? "" : cursor.getString(4);
                    cursor.getLong(5);
                    result.put(item.libraryId, item);
                }
            }
            finally {
                cursor.close();
            }
        }
        finally {
            db.close();
        }
        return result;
    }


    /**
     * Marks an item watched for the default profile from Trakt data, unless a manual choice or a
     * newer local change is present. A failed manual_priority lookup counts as not manual.
     */
    public static void markWatched(SQLiteDatabase db, long itemId, long watchedAtMs) {
        LorvalorSupport.ensureSchema(db);
        long localUpdatedAt = LorvalorSupport.queryUpdatedAtMs(itemId, db, "media_watch_state");
        boolean manual = false;
        LorvalorSupport.ensureSchema(db);
        try {
            Cursor cursor = db.rawQuery("SELECT manual_priority FROM media_watch_state WHERE item_id=? AND COALESCE(profile,'default')='default' LIMIT 1", new String[]{String.valueOf(itemId)});
            try {
                if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
                    manual = true;
                }
            }
            finally {
                cursor.close();
            }
        }
        catch (Exception ignored) {
            manual = false;
        }
        // A manual choice or a newer local change wins over the Trakt state.
        if (manual || localUpdatedAt > 0L && localUpdatedAt > watchedAtMs) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("profile", "default");
        values.put("watched", 1);
        values.put("updated_at", LorvalorSupport.utcTimestamp());
        // updated_at_ms is at least the current time, so a later import with an older watch time
        // stops at the check above.
        values.put("updated_at_ms", Math.max(watchedAtMs, System.currentTimeMillis()));
        values.put("manual_priority", 0);
        values.put("source", "trakt");
        // Passing the existing id with replace-on-conflict rewrites that row instead of adding a
        // second default-profile row. Columns not set here go back to their defaults.
        long id = LorvalorSupport.queryRowId(itemId, db, "media_watch_state");
        if (id > 0L) {
            values.put("id", id);
        }
        db.insertWithOnConflict("media_watch_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }


    public static String utcTimestamp() {
        // Formats the current time in UTC with second precision and a trailing Z.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }


    /**
     * Reads updated_at_ms for the item's default-profile row, where a null profile counts as
     * default. It returns 0 when there is no row or the query fails.
     */
    public static long queryUpdatedAtMs(long itemId, SQLiteDatabase db, String table) {
        LorvalorSupport.ensureSchema(db);
        try {
            Cursor cursor = db.rawQuery("SELECT updated_at_ms FROM " + table + " WHERE item_id=? AND COALESCE(profile,'default')='default' LIMIT 1", new String[]{String.valueOf(itemId)});
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            }
            finally {
                cursor.close();
            }
        }
        catch (Exception ignored) {
            return 0L;
        }
    }


    /**
     * Returns the id of the item's default-profile row by the same lookup, or 0 when there is no
     * row or the query fails.
     */
    public static long queryRowId(long itemId, SQLiteDatabase db, String table) {
        try {
            Cursor cursor = db.rawQuery("SELECT id FROM " + table + " WHERE item_id=? AND COALESCE(profile,'default')='default' LIMIT 1", new String[]{String.valueOf(itemId)});
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            }
            finally {
                cursor.close();
            }
        }
        catch (Exception ignored) {
            return 0L;
        }
    }


    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so no ClassCastException can occur. Callers write
        // "throw sneakyThrow(e)" so the compiler treats their statement as ending that path.
        throw (T) thrown;
    }

}
