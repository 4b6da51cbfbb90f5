package androidx.media3.exoplayer.audio;

import net.lorvalor.tv.PlayerActivity;

/**
 * An app runnable under a media3 name: resumes LibVLC at the target after an end-of-media event
 * that came right after a seek.
 */
public final class FalseVlcEndRecoveryTask implements Runnable {
    public final PlayerActivity activity;
    public final long targetMs;
    public final int kind;

    public FalseVlcEndRecoveryTask(PlayerActivity activity, long targetMs, int kind) {
        this.activity = activity;
        this.targetMs = targetMs;
        this.kind = kind;
    }

    @Override
    public final void run() {
        PlayerActivity.invokeContinueFalseVlcEndRecovery(activity, targetMs);
    }
}
