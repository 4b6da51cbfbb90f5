package net.lorvalor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The app's start: the main screen, built in code, and the entry point of the launch intents.
 */
public class MainActivity extends Activity {

    public final Handler main = new Handler(Looper.getMainLooper());
    public int currentSurface;
    public boolean phoneSurface;
    public View appRoot;
    LinearLayout homeColumn;
    TextView statusLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneSurface = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION;
        buildAppRoot(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    static void buildAppRoot(MainActivity activity) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(16, 20, 28));
        LinearLayout column = ViewUtils.createLinearLayout(activity, LinearLayout.VERTICAL);
        int pad = activity.dp(24);
        column.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText(R.string.app_name);
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        column.addView(title);
        TextView status = new TextView(activity);
        status.setTextColor(Color.rgb(190, 200, 215));
        status.setGravity(Gravity.START);
        column.addView(status);
        root.addView(column);
        activity.homeColumn = column;
        activity.statusLine = status;
        activity.appRoot = root;
        activity.setContentView(root);
    }

    public int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ---- DLNA/cast ----
    static RemoteBridge remoteBridge;

    /**
     * Starts, once per process, the bridge through which other Lorvalor instances find this TV and
     * open titles on it. Called from onCreate.
     */
    static void startRemoteBridge(MainActivity activity) {
        if (remoteBridge != null) return;
        String name = Settings.Global.getString(activity.getContentResolver(), Settings.Global.DEVICE_NAME);
        remoteBridge = new RemoteBridge(activity, TextUtils.isEmpty(name) ? "Lorvalor TV" : name);
        remoteBridge.start();
    }

    /**
     * Looks for Lorvalor TVs (DeviceProbeTask kind 0) off the UI thread, then lets the user pick the
     * one that opens the entry.
     */
    static void chooseTvForEntry(MainActivity activity, MediaEntry entry) {
        new Thread(() -> {
            ArrayList<DiscoveredTv> tvs = (ArrayList<DiscoveredTv>) new DeviceProbeTask(0, activity).call();
            activity.runOnUiThread(() -> {
                if (tvs.isEmpty()) {
                    Toast.makeText(activity, "Nessuna TV Lorvalor trovata sulla rete.", Toast.LENGTH_LONG).show();
                    return;
                }
                String[] labels = new String[tvs.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = tvs.get(i).name + " (" + tvs.get(i).model + ")";
                }
                new AlertDialog.Builder(activity).setTitle("Invia alla TV")
                        .setItems(labels, (dialog, which) -> activity.main.post(new UiTaskRunnable(activity, tvs.get(which), entry, 2)))
                        .show();
            });
        }, "lorvalor-remote-discover").start();
    }

    /**
     * DeviceProbeTask kind 0: asks the LAN (only lorvalor.cast.host, when set) for Lorvalor TVs and
     * keeps the remote bridges that answer within 1.5 s, one per host.
     */
    static Object callTaskKind0(MainActivity activity) {
        ArrayList<DiscoveredTv> tvs = new ArrayList<>();
        HashSet<String> hosts = new HashSet<>();
        byte[] ask = "LORVALOR_DISCOVER_V1".getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(300);
            ArrayList<InetAddress> targets = new ArrayList<>();
            if (LorvalorSupport.castDiscoveryHost().isEmpty()) {
                targets.add(InetAddress.getByName("255.255.255.255"));
                targets.addAll(LorvalorSupport.getBroadcastAddresses());
            } else {
                targets.add(InetAddress.getByName(LorvalorSupport.castDiscoveryHost()));
            }
            for (InetAddress target : targets) {
                socket.send(new DatagramPacket(ask, ask.length, target, 47651));
            }
            byte[] buffer = new byte[512];
            long deadline = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                String host = reply.getAddress().getHostAddress();
                DiscoveredTv tv = DiscoveredTv.parse(host, new String(reply.getData(), reply.getOffset(), reply.getLength(), StandardCharsets.UTF_8));
                if (tv != null && hosts.add(host)) tvs.add(tv);
            }
        } catch (IOException e) {
            LorvalorSupport.appendDebugLog(activity, "remote_discover_failed", e.getMessage() == null ? "" : e.getMessage(), e);
        }
        return tvs;
    }

    /**
     * DeviceProbeTask kind 1: one 3 s SSDP search for DLNA renderers, sent as the cast dialog sends
     * it; gives the renderers whose description names an AVTransport control URL.
     */
    static Object callTaskKind1(MainActivity activity) {
        ArrayList<MediaMetadata4> devices = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
            LorvalorSupport.sendSsdpSearch(socket, InetAddress.getByName("239.255.255.250"),
                    new String[]{"urn:schemas-upnp-org:device:MediaRenderer:1", "urn:schemas-upnp-org:service:AVTransport:1"});
            byte[] buffer = new byte[8192];
            long deadline = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(response);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                String location = LorvalorSupport.parseLocationHeader(new String(response.getData(), response.getOffset(), response.getLength(), StandardCharsets.UTF_8));
                if (TextUtils.isEmpty(location) || !seen.add(location)) continue;
                MediaMetadata4 device = LorvalorSupport.fetchDlnaDevice(location, null);
                if (device != null) devices.add(device);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return devices;
    }

    /**
     * Runs the DLNA search (DeviceProbeTask kind 1) off the UI thread and shows what it found.
     */
    static void scanDlnaRenderers(MainActivity activity) {
        new Thread(() -> {
            try {
                StringBuilder text = new StringBuilder();
                for (Object device : (ArrayList) new DeviceProbeTask(1, activity).call()) {
                    text.append(((MediaMetadata4) device).fullTitle()).append('\n').append(((MediaMetadata4) device).location).append("\n\n");
                }
                activity.runOnUiThread(new MainStringRunnable(activity, text.length() == 0 ? "Nessun renderer DLNA trovato." : text.toString().trim(), 3));
            } catch (RuntimeException e) {
                activity.runOnUiThread(new MainStringRunnable(activity, e.getMessage() == null ? e.toString() : e.getMessage(), 6));
            }
        }, "lorvalor-dlna-scan").start();
    }

    static void showDlnaScanResult(MainActivity activity, String text) {
        new AlertDialog.Builder(activity).setTitle("Renderer DLNA").setMessage(text).setPositiveButton("OK", null).show();
    }

    static void showDlnaSearchError(MainActivity activity, String text) {
        Toast.makeText(activity, "Ricerca DLNA non riuscita: " + text, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the entry to the chosen TV's remote bridge off the UI thread; that TV opens the title
     * and answers OK. The outcome is shown here.
     */
    static void castEntryToTv(MainActivity activity, DiscoveredTv tv, MediaEntry entry) {
        new Thread(() -> {
            String message;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(tv.host, tv.port), 3000);
                socket.setSoTimeout(5000);
                socket.getOutputStream().write(("OPEN " + entry.rowId + "\n").getBytes(StandardCharsets.UTF_8));
                String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                message = "OK".equals(reply) ? "Aperto su " + tv.name + ": " + entry.title : "La TV non ha aperto il titolo: " + reply;
            } catch (IOException e) {
                message = "Invio a " + tv.name + " non riuscito: " + e.getMessage();
            }
            String shown = message;
            activity.runOnUiThread(() -> Toast.makeText(activity, shown, Toast.LENGTH_LONG).show());
        }, "lorvalor-remote-send").start();
    }
}
