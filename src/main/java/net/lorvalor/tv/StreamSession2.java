package net.lorvalor.tv;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

/**
 * Stream session served to a player over a local socket.
 */
public abstract class StreamSession2 implements Closeable {
    public final Context context;
    public final String title;
    public long length;
    public final String contentType;
    public final boolean avi;
    public long createdAt = System.currentTimeMillis();

    public long requestId;
    public long requestStart = -1L;
    public Socket socket;

    public final Object lock = new Object();

    public StreamSession2(Context appContext, String title, String contentType, long length) {
        // The application context is kept so the session does not hold an Activity.
        this.context = appContext.getApplicationContext();
        this.title = TextUtils.isEmpty(title) ? "Lorvalor stream" : title;
        this.contentType = TextUtils.isEmpty(contentType) ? "application/octet-stream" : contentType;
        // Range handling depends only on isAviMedia; when it is false, releaseSocket does nothing.
        this.avi = LocalStreamServer.isAviMedia(this.contentType, this.title);
        this.length = length;
    }

    public abstract void writeRange(BufferedOutputStream out, long start, long end, long length, StreamStats stats)
            throws IOException;

    @Override
    public final void close() {
        // close and releaseSocket share the lock, so the socket cannot be swapped between the
        // check and the clear.
        synchronized (this.lock) {
            LocalStreamServer.closeQuietly(this.socket);
            this.socket = null;
        }
    }

    // Forgets the socket only if it still belongs to the given request.
    public final void releaseSocket(long requestId, Socket socket) {
        if (!this.avi) {
            return;
        } else {
            synchronized (this.lock) {
                // Both the request id and the socket instance must match, so a finished request
                // cannot clear a socket set by another request.
                if (this.requestId == requestId && this.socket == socket) {
                    this.socket = null;
                }
            }
        }
    }
}
