package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.ArrayList;

public final class MediaGroup {
        public final String title;
        public final ArrayList items;
        public final long offsetMs;
        public final long lengthMs;
        public final boolean shuffled;
        public final boolean repeat;

        /**
         * items is stored as given and may be null. Negative offset and length are clamped to 0.
         */
        public MediaGroup(String title, ArrayList items, long offsetMs, long lengthMs, boolean shuffled, boolean repeat) {
            this.title = TextUtils.isEmpty(title) ? "File Telegram" : title;
            this.items = items;
            this.offsetMs = Math.max(0L, offsetMs);
            this.lengthMs = Math.max(0L, lengthMs);
            this.shuffled = shuffled;
            this.repeat = repeat;
        }
    }
