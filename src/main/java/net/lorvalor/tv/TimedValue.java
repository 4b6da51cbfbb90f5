/*
 * Immutable triple of a timestamp, a text and an int code; a null text is stored as an empty
 * string.
 */
package net.lorvalor.tv;

public final class TimedValue {
    public final long timestamp;
    public final String text;
    public final int code;

    public TimedValue(long j, String str, int i) {
        this.timestamp = j;
        this.text = str == null ? "" : str;
        this.code = i;
    }
}
