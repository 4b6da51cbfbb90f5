/*
 * Runs one of two blocking network loops for a RemoteBridge on whichever thread executes it. Kind
 * 0 answers UDP discovery probes on port 47651 with a reply naming the command port 47652, the
 * device name and the model. Any other kind accepts TCP connections on 47652 and passes each one
 * to owner.handleClient. Both sockets are stored on the owner, and both loops stop when
 * owner.running is false or the socket throws. An IOException is logged only while running is
 * still true.
 */
package net.lorvalor.tv;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServerTask implements Runnable {
    public final int kind;
    public final RemoteBridge owner;

    public ServerTask(RemoteBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Risponde alle richieste di scoperta sulla rete locale.
                AtomicBoolean running = owner.running;
                try {
                    (owner.discoverySocket = new DatagramSocket(null)).setReuseAddress(true);
                    owner.discoverySocket.bind(new InetSocketAddress(47651));
                    // Datagrams longer than 512 bytes are truncated; the single buffer is reused
                    // because each reply is sent before the next receive.
                    byte[] buffer = new byte[512];
                    while (running.get()) {
                        DatagramPacket request = new DatagramPacket(buffer, 512);
                        owner.discoverySocket.receive(request);
                        // Only a payload equal to LORVALOR_DISCOVER_V1 after trimming gets an
                        // answer; anything else is ignored without a reply.
                        if (!"LORVALOR_DISCOVER_V1"
                                .equals(new String(request.getData(), request.getOffset(), request.getLength()).trim())) {
                            continue;
                        }
                        String name = owner.deviceName;
                        String model = Build.MODEL;
                        // Pipes and line breaks in the name and model become spaces, so the
                        // pipe-separated reply keeps exactly four fields; it goes back to the
                        // sender's address and port.
                        String reply = "LORVALOR_TV_V1|47652|"
                                + (name == null ? "" : name.replace("|", " ").replace("\n", " ").replace("\r", " ").trim())
                                + "|"
                                + (model == null ? "" : model.replace("|", " ").replace("\n", " ").replace("\r", " ").trim());
                        byte[] bytes = reply.getBytes();
                        DatagramPacket response = new DatagramPacket(bytes, bytes.length, request.getAddress(),
                                request.getPort());
                        owner.discoverySocket.send(response);
                    }
                } catch (IOException e) {
                    if (running.get()) {
                        Log.w("LorvalorRemote", "discovery responder stopped", e);
                    }
                }
                return;
            }
            default: {
                AtomicBoolean running = owner.running;
                try {
                    (owner.serverSocket = new ServerSocket()).setReuseAddress(true);
                    owner.serverSocket.bind(new InetSocketAddress(47652));
                    while (running.get()) {
                        // Clients are handled one at a time on this thread; the next accept waits
                        // until handleClient returns.
                        owner.handleClient(owner.serverSocket.accept());
                    }
                } catch (IOException e) {
                    if (running.get()) {
                        Log.w("LorvalorRemote", "command server stopped", e);
                    }
                }
                return;
            }
        }
    }
}
