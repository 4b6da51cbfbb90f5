package net.lorvalor.tv;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets another Lorvalor instance find this one (UDP 47651) and send it titles (TCP 47652);
 * ServerTask runs the two loops. A command is one line, "OPEN <media id>": the title opens here as
 * a TV-home link opens it, and the sender reads back "OK" or "ERR <reason>".
 */
public final class RemoteBridge {
    public final AtomicBoolean running = new AtomicBoolean();
    public final Context context;
    public final String deviceName;
    public volatile DatagramSocket discoverySocket;
    public volatile ServerSocket serverSocket;

    public RemoteBridge(Context context, String deviceName) {
        this.context = context.getApplicationContext();
        this.deviceName = deviceName;
    }

    public final void start() {
        if (!running.compareAndSet(false, true)) return;
        for (int kind = 0; kind < 2; kind++) {
            Thread thread = new Thread(new ServerTask(this, kind), kind == 0 ? "lorvalor-remote-discovery" : "lorvalor-remote-commands");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Closing the sockets ends the blocked receive and accept; the loops then see running cleared.
     */
    public final void stop() {
        running.set(false);
        if (discoverySocket != null) discoverySocket.close();
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public final void handleClient(Socket socket) {
        try (Socket client = socket) {
            client.setSoTimeout(5000);
            String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String[] parts = line == null ? new String[0] : line.trim().split("\\s+", 2);
            long mediaId = parts.length == 2 && "OPEN".equals(parts[0]) ? MediaItem2.parseLongOrZero(parts[1]) : 0L;
            String reply = "OK";
            if (mediaId > 0) {
                context.startActivity(TvHomePublisher.createOpenIntent(context, mediaId));
            } else {
                reply = "ERR comando non valido";
            }
            client.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            LorvalorSupport.appendDebugLog(context, "remote_command", "from=" + client.getInetAddress().getHostAddress() + " command=" + line + " reply=" + reply, null);
        } catch (Exception e) {
            Log.w("LorvalorRemote", "remote command failed", e);
        }
    }
}
