package fallback;

import net.lorvalor.tv.ReadableSource;
import net.lorvalor.tv.RemoteFileInfo;

import java.util.ArrayList;

/**
 * The backend a stream keeps when raw MTProto is not ready: never ready, so the downloader reads
 * every part through TDLib, and its key is the reason raw MTProto was turned down.
 */
public final class PublicationState implements ReadableSource {
    public final String reason;

    /**
     * The parts are those the raw backend was offered; reads never reach this backend, so they
     * are not kept.
     */
    public PublicationState(String reason, ArrayList<RemoteFileInfo> parts) {
        this.reason = reason == null ? "" : reason;
    }

    @Override
    public byte[] readBytes(RemoteFileInfo info, long offset, int length) {
        throw new IllegalStateException(reason);
    }

    @Override
    public String getName() {
        return "TDLIB_SAFE_RANGE_FALLBACK";
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public String getKey() {
        return reason;
    }

    /**
     * Holds no connection or file, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
