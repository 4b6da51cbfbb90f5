package androidx.media3.exoplayer.video;

import net.lorvalor.tv.InternalStreamHandle;
import net.lorvalor.tv.PlayerActivity;

/**
 * An app runnable under a media3 name: hands the local stream prepared for LibVLC back to
 * PlayerActivity on the UI thread, with the position to resume from.
 */
public final class VlcUrlReadyTask implements Runnable {
    public final PlayerActivity activity;
    public final InternalStreamHandle handle;
    public final long resumeMs;
    public final int kind;

    public VlcUrlReadyTask(PlayerActivity activity, InternalStreamHandle handle, long resumeMs, int kind) {
        this.activity = activity;
        this.handle = handle;
        this.resumeMs = resumeMs;
        this.kind = kind;
    }

    @Override
    public final void run() {
        PlayerActivity.invokePrepareVlcUrlReady(activity, handle, resumeMs);
    }
}
