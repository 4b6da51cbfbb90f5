package app.bridge;

import net.lorvalor.tv.MusicPlaybackService;

/**
 * Holder of DelayedRunnable.
 */
public final class ActivityHosts {

    /**
     * Kind 10 (the only one used) is MusicPlaybackService's DLNA status ticker: while a DLNA
     * session is remembered it queues a renderer status poll and comes back two seconds later.
     */
    public static final class DelayedRunnable implements Runnable {
        public final int kind;
        public final Object target;

        public DelayedRunnable(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void run() {
            MusicPlaybackService service = (MusicPlaybackService) this.target;
            if (!service.isDlnaActive()) return;
            service.refreshDlnaTransportState("poll");
            service.dlnaStatusHandler.postDelayed(this, 2000);
        }
    }
}
