/*
 * Mutable holder for a source's library id, its last item count and its last error message.
 */
package net.lorvalor.tv;

public final class SourceInfo {
    public int lastItemCount;
    public long libraryId;
    public String lastError;
}
