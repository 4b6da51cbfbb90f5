/*
 * Immutable media description holding a title, genre, tag list, plot and duration; null text
 * fields become empty strings.
 */
package net.lorvalor.tv;

import java.util.ArrayList;
import java.util.Locale;

public final class MediaMetadata3 {
    public final String title, genre;
    public final ArrayList tags;
    public final String plot;
    public final long duration;

    public MediaMetadata3(ArrayList tags, String title, String genre, String tags2, String plot, long duration) {
        this.title = title == null ? "" : title;
        // The genre is trimmed and lowercased with Locale.ROOT, so " Drama " is stored as "drama"
        // on any device locale.
        this.genre = genre == null ? "" : genre.trim().toLowerCase(Locale.ROOT);
        if (tags2 != null) tags2.trim().toLowerCase(Locale.ROOT);
        this.tags = tags;
        this.plot = plot == null ? "" : plot;
        this.duration = duration;
    }
}
