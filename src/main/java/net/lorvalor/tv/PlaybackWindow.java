package net.lorvalor.tv;

public final class PlaybackWindow {
    /**
     * The AVI check of a local file: whether it is AVI, its length and the RIFF length. EMPTY is a
     * shared non-AVI result with both lengths 0; all fields are final.
     */
    public static final PlaybackWindow EMPTY = new PlaybackWindow(false, 0L, 0L);
    public final boolean isAvi;
    public final long fileLength;
    public final long riffLength;

    public PlaybackWindow(boolean isAvi, long fileLength, long riffLength) {
        this.isAvi = isAvi;
        this.fileLength = fileLength;
        this.riffLength = riffLength;
    }
}
