/*
 * Immutable holder that pairs an owning ChatTarget with a long start value.
 */
package net.lorvalor.tv;

public final class BlockRef {
    public final ChatTarget owner;

    public final long start;

    public BlockRef(ChatTarget owner, long start) {
        this.owner = owner;
        this.start = start;
    }
}
