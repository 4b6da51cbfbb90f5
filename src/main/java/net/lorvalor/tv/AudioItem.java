package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.ArrayList;

public final class AudioItem {
        public final String id;
        public final String title;
        public final String artist;
        public final long durationMs;
        public final String path;
        public final String format;
        public final String album;
        public final String coverUrl;
        public final ArrayList tags;

        /**
         * The parameter order (format, album, path) differs from the field order, so callers must
         * match this signature and not the field list.
         */
        public AudioItem(long id, String title, String artist, long durationMs, String format, String album, String path, String coverUrl, ArrayList tags) {
            String safePath = path == null ? "" : path;
            // A positive id is used as its decimal string. Otherwise the path is used, and with no
            // path a nanoTime value is used, so such ids differ on every construction.
            String safeId = id > 0L ? String.valueOf(id) : (!TextUtils.isEmpty(safePath) ? safePath : String.valueOf(System.nanoTime()));
            this.id = safeId;
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.durationMs = Math.max(0L, durationMs);
            this.format = TextUtils.isEmpty(format) ? "FLAC \u00b7 Lorvalor" : format;
            this.album = album == null ? "" : album;
            this.path = safePath;
            this.coverUrl = coverUrl == null ? "" : coverUrl;
            // The caller's list is stored by reference, so later changes to it show through tags.
            this.tags = tags == null ? new ArrayList() : tags;
        }
    }
