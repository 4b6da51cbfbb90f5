/*
 * Immutable text metadata that stores every null argument as an empty string, so readers never
 * need null checks.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class MediaMetadata4 {
        public final String title;

        public final String artist;

        public final String subtitle;

        public final String location;

        public final String controlUrl;

        public MediaMetadata4(String title, String artist, String subtitle, String location, String controlUrl) {
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.location = location == null ? "" : location;
            this.controlUrl = controlUrl == null ? "" : controlUrl;
        }

        /**
         * Returns the title alone when artist is empty, and otherwise the title and artist on two
         * lines. For example, "Song" and "Band" give "Song\nBand".
         */
        public final String fullTitle() { return TextUtils.isEmpty(artist) ? title : title + "\n" + artist; }
    }
