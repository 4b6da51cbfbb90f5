/*
 * Runnable that applies one transport command to a MusicPlaybackService or refreshes its
 * notification. The action code chooses among resume, next, previous, pause and stop.
 */
package net.lorvalor.tv;

public final class RoutedCommandTask implements Runnable {
    public final int action;
    public final MusicPlaybackService service;

    public RoutedCommandTask(MusicPlaybackService musicPlaybackService, int action) {
        this.action = action;
        this.service = musicPlaybackService;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MusicPlaybackService.resumePlayback(this.service);
                return;
            case 1:
                MusicPlaybackService.skipToNext(this.service);
                return;
            case 2:
                MusicPlaybackService.skipToPrevious(this.service);
                return;
            case 3:
                MusicPlaybackService.pausePlayback(this.service);
                return;
            case 4:
                MusicPlaybackService.stopPlayback(this.service);
                return;
            // Any code outside 0 to 4 only updates the notification.
            default:
                MusicPlaybackService.updateNotification(this.service);
                return;
        }
    }
}
