/*
 * Runnable that defers a stream start. It captures the activity, the start offset, two media
 * entries and the flags. When run, it passes them unchanged to MainActivity.launchStream for mode
 * 0, or to launchStreamFallback for any other mode.
 */
package net.lorvalor.tv;

public final class StreamLaunchTask implements Runnable {
    public final MainActivity activity;
    public final long offsetMs;
    public final MediaEntry primarySession;
    public final int flags;
    public final MediaEntry mediaEntry;
    public final int mode;

    public StreamLaunchTask(MainActivity activity, long offsetMs, MediaEntry primarySession, int flags,
            MediaEntry mediaEntry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.offsetMs = offsetMs;
        this.primarySession = primarySession;
        this.flags = flags;
        this.mediaEntry = mediaEntry;
    }

    @Override
    public final void run() {
        // Every mode other than 0, including negative ones, takes the fallback branch.
        switch (mode) {
            case 0:
                MainActivity.launchStream(activity, offsetMs, primarySession, flags, mediaEntry);
                return;
            default:
                MainActivity.launchStreamFallback(activity, offsetMs, primarySession, flags, mediaEntry);
                return;
        }
    }
}
