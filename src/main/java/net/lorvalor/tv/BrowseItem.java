package net.lorvalor.tv;

import java.util.List;

/**
 * An opened entry (series, season, album, artist, playlist, library) with the children read for
 * it; sequence is the surface generation the read was started for.
 */
public final class BrowseItem {
    public final MediaEntry entry;
    public final List children;
    public final long sequence;

    public BrowseItem(MediaEntry entry, List children, long sequence) {
        this.entry = entry;
        this.children = children;
        this.sequence = sequence;
    }
}
