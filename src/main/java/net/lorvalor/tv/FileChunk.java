/*
 * Pairs a ticket with bytes, using an empty array when data is null.
 */
package net.lorvalor.tv;

public final class FileChunk {
    public final byte[] data;
    public final long ticket;

    public FileChunk(long ticket, byte[] data) {
        this.ticket = ticket;
        this.data = data == null ? new byte[0] : data;
    }
}
