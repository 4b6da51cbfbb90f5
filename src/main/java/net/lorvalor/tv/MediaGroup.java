/*
 * An immutable value holding a group's title, its parts list, its total size and duration, and two
 * flags. The flags are stored as given and are not checked against the parts list.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.ArrayList;

public final class MediaGroup {
        public final String title;
        public final ArrayList parts;
        public final long sizeBytes;
        public final long durationMs;
        public final boolean multipart;
        public final boolean containsTarget;

        /**
         * parts is stored as given and may be null. Negative size and duration are clamped to 0.
         */
        public MediaGroup(String title, ArrayList parts, long sizeBytes, long durationMs, boolean multipart, boolean containsTarget) {
            // A null or empty title becomes "File Telegram", so the title is never empty.
            this.title = TextUtils.isEmpty(title) ? "File Telegram" : title;
            this.parts = parts;
            this.sizeBytes = Math.max(0L, sizeBytes);
            this.durationMs = Math.max(0L, durationMs);
            this.multipart = multipart;
            this.containsTarget = containsTarget;
        }
    }
