/*
 * Supplies named threads for the app's executors, using the naming and daemon setting fixed by the
 * kind at construction.
 */
package net.lorvalor.tv;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                // Only kind 0 builds a non-daemon thread here; kinds 1, 4, 5 and the default all
                // build daemon threads.
                Thread thread = new Thread(runnable, "lorvalor-offline-download-queue");
                thread.setDaemon(false);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "lorvalor-http-range-worker");
                thread.setDaemon(true);
                return thread;
            }
            case 2:
                // Kinds 2 and 3 leave both the name and the daemon setting to
                // MusicPlaybackService.
                return MusicPlaybackService.newControlThread(runnable);
            case 3:
                return MusicPlaybackService.newWorkerThread(runnable);
            case 4: {
                Thread thread = new Thread(runnable, "lorvalor-raw-mtproto-preconnect");
                thread.setDaemon(true);
                return thread;
            }
            case 5: {
                Thread thread = new Thread(runnable, "lorvalor-telegram-auth-timeout");
                thread.setDaemon(true);
                return thread;
            }
            // Any kind above 5, or a negative one, gets a daemon thread named for Trakt sync.
            default: {
                Thread thread = new Thread(runnable, "lorvalor-trakt-sync");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
