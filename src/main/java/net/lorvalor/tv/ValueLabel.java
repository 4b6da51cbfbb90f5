/*
 * Pairs a label with a time offset; a negative offset is stored as 0 and a null label as "".
 */
package net.lorvalor.tv;

public final class ValueLabel {
    public final String label;
    public final long offsetMs;

    public ValueLabel(long offsetMs, String label) {
        this.offsetMs = Math.max(0L, offsetMs);
        this.label = label == null ? "" : label;
    }
}
