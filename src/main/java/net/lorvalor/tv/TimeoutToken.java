/*
 * Pairs a handle with the wall-clock time, in milliseconds, at which the token was constructed.
 */
package net.lorvalor.tv;

public final class TimeoutToken {
    public final long handle;
    public final long createdAtMs;

    public TimeoutToken(long j) {
        this.handle = j;
        this.createdAtMs = System.currentTimeMillis();
    }
}
