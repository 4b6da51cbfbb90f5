/*
 * Defers a favorite-related call on MusicPlayerActivity, carrying a time value and a flag captured
 * at construction. Mode 0 applies the state, mode 1 applies a toggle, and any other mode saves it.
 */
package net.lorvalor.tv;

public final class MusicPlayerRunnable implements Runnable {
    public final int mode;
    public final MusicPlayerActivity activity;
    /**
     * Passed unchanged as the second argument to every handler.
     */
    public final long time;
    public final boolean enabled;

    public MusicPlayerRunnable(MusicPlayerActivity activity, long timestamp, boolean flag, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.time = timestamp;
        this.enabled = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MusicPlayerActivity.applyFavoriteState(activity, time, enabled);
                return;
            }
            case 1: {
                MusicPlayerActivity.applyFavoriteToggle(activity, time, enabled);
                return;
            }
            default: {
                MusicPlayerActivity.saveFavoriteState(activity, time, enabled);
            }
        }
    }
}
