package net.lorvalor.tv;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * The player's and the external player's way to the process-wide loopback HttpRangeServer: opens
 * Telegram parts there as one stream and stops that stream again by its handle.
 */
public final class CandidatePick {
    public static CandidatePick instance;
    public final HttpRangeServer server;

    public CandidatePick(HttpRangeServer server) {
        this.server = server;
    }

    /**
     * Created on the first call, with HttpRangeServer.instance when that is still unset; the
     * context passed on later calls is ignored.
     */
    public static synchronized CandidatePick getInstance(Context context) {
        if (instance == null) {
            if (HttpRangeServer.instance == null) {
                HttpRangeServer.instance = new HttpRangeServer(context);
            }
            instance = new CandidatePick(HttpRangeServer.instance);
        }
        return instance;
    }

    public static CandidatePick get(Context context) {
        return getInstance(context);
    }

    /**
     * For the player: returns once the first blocks have been read on this thread.
     */
    public final InternalStreamHandle openStream(ArrayList<ChatTarget2> refs, String title, String mimeType) throws IOException, InterruptedException, TimeoutException {
        return server.registerStream(title, mimeType, refs, true);
    }

    /**
     * For an external player: returns once the stream is registered, with its start prefetched in
     * the background.
     */
    public final InternalStreamHandle prepareStream(ArrayList<ChatTarget2> refs, String title, String mimeType) throws IOException, InterruptedException, TimeoutException {
        return server.registerStream(title, mimeType, refs, false);
    }

    /**
     * Closes the stream's session, its scheduler and its downloader; the URL then answers 404.
     */
    public final void release(InternalStreamHandle handle) {
        server.stopStream(handle.token);
    }

    public final void releaseStream(InternalStreamHandle handle) {
        release(handle);
    }

    public final void stopStream(InternalStreamHandle handle) {
        release(handle);
    }

    public final void closeStream(InternalStreamHandle handle) {
        release(handle);
    }
}
