package net.lorvalor.tv;

import java.util.List;

/**
 * The libraries of the catalogue as channel cards, with one HomeSection of items per library (same
 * order); sequence is the surface generation the read was started for.
 */
public final class ChannelSnapshot {
    public final List<MediaEntry> channels;
    public final List<HomeSection> categories;
    public final long sequence;

    public ChannelSnapshot(List<MediaEntry> channels, List<HomeSection> categories, long sequence) {
        this.channels = channels;
        this.categories = categories;
        this.sequence = sequence;
    }
}
