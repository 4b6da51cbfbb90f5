/*
 * Mutable media metadata whose strings start empty and whose length starts at zero.
 */
package net.lorvalor.tv;

public final class MediaInfo2 {
    public String mimeType;
    public String title;
    public long length;
    public String subtitle;
    public MediaInfo2() { title = ""; subtitle = ""; mimeType = ""; }
}
