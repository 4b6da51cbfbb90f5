/*
 * Immutable holder for a title, a subtitle and an artwork URL, in which each null argument is
 * stored as an empty string so readers never see null.
 */
package net.lorvalor.tv;

public final class EmbyTelegramSourceInfo {
    public final String title;
    public final String subtitle;
    public final String artworkUrl;

    public EmbyTelegramSourceInfo(String title, String subtitle, String artworkUrl) {
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.artworkUrl = artworkUrl == null ? "" : artworkUrl;
    }
}
