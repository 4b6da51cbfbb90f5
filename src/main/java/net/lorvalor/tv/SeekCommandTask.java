/*
 * Runnable that passes a stored millisecond value to a MusicPlaybackService seek, either as a
 * target position or as an amount to seek by.
 */
package net.lorvalor.tv;

public final class SeekCommandTask implements Runnable {
    public final int action;
    public final MusicPlaybackService service;
    public final long positionMs;

    public SeekCommandTask(MusicPlaybackService musicPlaybackService, long positionMs, int action) {
        this.action = action;
        this.service = musicPlaybackService;
        this.positionMs = positionMs;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MusicPlaybackService.seekTo(this.service, this.positionMs);
                return;
            // Every non-zero action passes positionMs to seekBy instead of seekTo.
            default:
                MusicPlaybackService.seekBy(this.service, this.positionMs);
                return;
        }
    }
}
