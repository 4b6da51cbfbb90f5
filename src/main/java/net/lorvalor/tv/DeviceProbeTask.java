/*
 * Runs one background job chosen by kind. Kinds 0 and 1 pass the payload, cast to MainActivity, to
 * MainActivity.callTaskKind0 or callTaskKind1, and any other kind probes the host name held as a
 * String in payload. The probe makes TCP connects to the first four entries of
 * MediaDatabaseUtils.serverPorts. If any port answers, it asks port 8008 over HTTP for a display
 * name, first from the eureka_info JSON and then from the friendlyName element of device-desc.xml.
 * It returns a CastGroup of open ports, host and name, or null.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import strutil.StringConcat;

public final class DeviceProbeTask implements Callable {
    public final int kind;
    public final Object payload;

    public DeviceProbeTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                return MainActivity.callTaskKind0((MainActivity) this.payload);
            case 1:
                return MainActivity.callTaskKind1((MainActivity) this.payload);
            default:
                ArrayList<Integer> openPorts = new ArrayList<>();
                int[] ports = MediaDatabaseUtils.serverPorts;

                // Only the first four configured ports are probed.
                for (int i = 0; i < 4; i++) {
                    // serverPorts must hold at least four entries, or this index throws.
                    int port = ports[i];
                    try (Socket s = new Socket()) {
                        // 180 ms connect timeout. The socket closes right after connecting, and
                        // any failure skips that port.
                        s.connect(new InetSocketAddress((String) this.payload, port), 180);
                    } catch (Exception e) {
                        continue;
                    }
                    openPorts.add(port);
                }

                if (openPorts.isEmpty()) {
                    return null;
                } else {
                    String host = (String) this.payload;
                    String name = "";
                    // Both name URLs use port 8008, whichever ports answered the connect.
                    String[] candidates = new String[]{StringConcat.concat("http://", host, ":8008/setup/eureka_info"), StringConcat.concat("http://", host, ":8008/ssdp/device-desc.xml")};

                    // Ask the device for its display name; the first non-empty answer wins.
                    for (String url0 : candidates) {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) new URL(url0).openConnection();
                            // Short timeouts keep a silent device from holding the probe for long;
                            // a timeout is caught below and the next URL is tried.
                            connection.setConnectTimeout(450);
                            connection.setReadTimeout(650);
                            connection.setRequestProperty("User-Agent", "LorvalorTV/1.0");

                            // Works out to 65536, so at most 64 KiB of the body is read and the
                            // rest is cut off.
                            int expected = Math.max(1024, 65536);
                            int read = 0;
                            byte[] data = new byte[expected];

                            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                                int n;
                                // Stops when the buffer is full or read returns no more bytes.
                                while(read < expected && (n = input.read(data, read, expected - read)) > 0) {
                                    read = read + n;
                                }
                            }

                            byte[] exact = new byte[read];
                            System.arraycopy(data, 0, exact, 0, read);
                            String body = new String(exact, StandardCharsets.UTF_8);

                            // For the JSON reply, the keys name, friendly_name and device_name are
                            // tried in that order, and the first non-empty value is used after
                            // trimming.
                            if (url0.endsWith("eureka_info")) {
                                JSONObject json = new JSONObject(body);
                                String[] keys = new String[]{"name", "friendly_name", "device_name"};

                                for (String key : keys) {
                                    String value = json.optString(key);
                                    if (!TextUtils.isEmpty(value)) {
                                        name = value.trim();
                                        break;
                                    }
                                }

                                if (!TextUtils.isEmpty(name)) {
                                    break;
                                }
                            } else if (!TextUtils.isEmpty(body)) {
                                // The tags are searched without regard to case, but the text is
                                // taken from the original body, so the name keeps its case.
                                String lower = body.toLowerCase(Locale.ROOT);
                                String startMarker = "<friendlyName>".toLowerCase(Locale.ROOT);
                                String endMarker = "</friendlyName>".toLowerCase(Locale.ROOT);
                                int start = lower.indexOf(startMarker);
                                if (start >= 0) {
                                    int end = lower.indexOf(endMarker, start + startMarker.length());
                                    // Needs at least one character between the tags. An empty
                                    // element, or a closing tag that is missing, leaves name
                                    // empty.
                                    if (end > start + startMarker.length()) {
                                        name = body.substring(start + startMarker.length(), end).trim();
                                    }
                                }

                                if (!TextUtils.isEmpty(name)) {
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }

                    String endpointName = !TextUtils.isEmpty(name) ? name : host;
                    // A result needs a found name or an open port 8008 or 8009. If only other
                    // ports answered and no name was found, the host gives null.
                    return !TextUtils.isEmpty(name) || openPorts.contains(8008) || openPorts.contains(8009) ? new CastGroup(openPorts, host, endpointName) : null;
                }
        }
    }
}
