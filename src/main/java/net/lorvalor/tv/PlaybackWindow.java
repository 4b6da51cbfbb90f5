package net.lorvalor.tv;

public final class PlaybackWindow {
    /**
     * A shared inactive window with both bounds 0; all fields are final.
     */
    public static final PlaybackWindow EMPTY = new PlaybackWindow(false, 0L, 0L);
    public final boolean active;
    public final long startMs;
    public final long endMs;

    public PlaybackWindow(boolean active, long startMs, long endMs) {
        this.active = active;
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
