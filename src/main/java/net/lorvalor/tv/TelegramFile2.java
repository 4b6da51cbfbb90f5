/*
 * An immutable record of one file entry that normalizes its inputs. An empty title becomes "File
 * Telegram", a null subtitle becomes empty, and negative size, duration or rank become 0.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class TelegramFile2 {
        public final String key;
        public final String idText;
        public final long idValue;
        public final String path;
        public final String title;
        public final String subtitle;
        public final long sizeBytes;
        public final long durationMs;
        public final int rank;

        public TelegramFile2(String key, String idText, String path, String title, String subtitle, long sizeBytes, long durationMs, int rank) {
            // key, idText and path are stored exactly as given and may be null.
            this.key = key;
            this.idText = idText;
            this.path = path;
            this.title = TextUtils.isEmpty(title) ? "File Telegram" : title;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.sizeBytes = Math.max(0L, sizeBytes);
            this.durationMs = Math.max(0L, durationMs);
            this.rank = Math.max(0, rank);
            long parsed = 0L;
            // idValue is idText parsed as a long. It is 0 when idText is null, not numeric or out
            // of range. For example, "12345" gives 12345 and "abc" gives 0.
            try { parsed = Long.parseLong(idText); } catch (Exception ignored) {}
            this.idValue = parsed;
        }
    }
