package net.lorvalor.tv;

import android.text.TextUtils;

public final class MediaMetadata4 {
        public final String title;

        public final String artist;

        public final String subtitle;

        public final String album;

        public final String genre;

        /**
         * Null fields become "" so that fullTitle and callers never see null.
         */
        public MediaMetadata4(String title, String artist, String subtitle, String album, String genre) {
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.album = album == null ? "" : album;
            this.genre = genre == null ? "" : genre;
        }

        /**
         * The artist goes on a second line only when non-empty. For example, ("Song", "Band")
         * gives "Song\nBand" and ("Song", "") gives "Song".
         */
        public final String fullTitle() { return TextUtils.isEmpty(artist) ? title : title + "\n" + artist; }
    }
