package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.ArrayList;

public final class AudioItem {
        public final String mediaId;
        public final String title;
        public final String artist;
        public final long durationMs;
        public final String messageId;
        public final String quality;
        public final String streamUrl;
        public final String posterUrl;
        public final ArrayList telegramRefs;

        /**
         * The parameter order (quality, streamUrl, messageId) differs from the field order, so
         * callers must match this signature and not the field list.
         */
        public AudioItem(long id, String title, String artist, long durationMs, String quality, String streamUrl, String messageId, String posterUrl, ArrayList telegramRefs) {
            String safePath = messageId == null ? "" : messageId;
            // A positive id is used as its decimal string. Otherwise the message id is used, and
            // with none a nanoTime value is used, so such ids differ on every construction.
            String safeId = id > 0L ? String.valueOf(id) : (!TextUtils.isEmpty(safePath) ? safePath : String.valueOf(System.nanoTime()));
            this.mediaId = safeId;
            this.title = title == null ? "" : title;
            this.artist = artist == null ? "" : artist;
            this.durationMs = Math.max(0L, durationMs);
            this.quality = TextUtils.isEmpty(quality) ? "FLAC \u00b7 Lorvalor" : quality;
            this.streamUrl = streamUrl == null ? "" : streamUrl;
            this.messageId = safePath;
            this.posterUrl = posterUrl == null ? "" : posterUrl;
            // The caller's list is stored by reference, so later changes to it show through
            // telegramRefs.
            this.telegramRefs = telegramRefs == null ? new ArrayList() : telegramRefs;
        }
    }
