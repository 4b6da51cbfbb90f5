/*
 * Immutable probe summary of a label, count, ratio and detail; null strings become empty, while
 * count and ratio are stored unchecked.
 */
package net.lorvalor.tv;

public final class ProbeInfo {
    public final String label;
    public final int count;
    public final double ratio;
    public final String detail;

    public ProbeInfo(String label, int count, double ratio, String detail) {
        this.label = label == null ? "" : label;
        this.count = count;
        this.ratio = ratio;
        this.detail = detail == null ? "" : detail;
    }
}
