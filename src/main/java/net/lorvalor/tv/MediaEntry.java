/*
 * Describes one item of a media library: identifiers, file details, descriptive text, artwork
 * links and watch state, plus helpers that format it for display and for logs. Both constructors
 * are positional with many adjacent parameters of the same type. Swapping two String or two long
 * arguments therefore compiles without warning. The mutable counters and the parts list have no
 * synchronization.
 */
package net.lorvalor.tv;

import java.util.ArrayList;

/**
 * Media item whose String fields are never null: a null argument becomes "". Numbers and flags are
 * kept exactly as given. Only versionCount, childCount, secondaryCount and the contents of parts
 * can change after construction.
 */
public final class MediaEntry {
        public final long rowId;
        public final long libraryId;
        public final String type;
        public final String title;
        public final String subtitle;
        public final int releaseYear;
        public final String itemPath;
        public final String fileName;
        public final String mimeType;
        public final String channelId;
        public final String messageId;
        public final String fileId;
        public final String multipartToken;
        public final long sizeBytes;
        public final String overview;
        public final String genresJson;
        public final String peopleJson;
        public final String studiosJson;
        public final double score;
        public final int durationMinutes;
        public final double durationSeconds;
        public final int season;
        public final int episode;
        public final String poster;
        public final String backdrop;
        public final String logoUrl;
        public final String libraryName;
        public final String extra;
        public final boolean watched;
        public final boolean favorite;
        /**
         * positionMs and durationMs are milliseconds and drive progressPercent; durationMinutes is
         * only a fallback there, and durationSeconds is not read by any method of this class.
         */
        public final long positionMs;
        public final long durationMs;
        /**
         * Counters for a new entry start at versionCount 1, childCount 0 and secondaryCount 0.
         */
        public int versionCount = 1;
        public int childCount = 0;
        public int secondaryCount = 0;
        /**
         * parts is a raw ArrayList, created empty for each entry; nothing enforces its element
         * type, so readers must cast what they take out.
         */
        public final ArrayList parts = new ArrayList();

        /**
         * Short form: logoUrl is set to "" and favorite to false. Everything else passes through
         * unchanged.
         */
        public MediaEntry(long rowId, long libraryId, String type, String title, String subtitle, int releaseYear, String itemPath, String fileName, String mimeType, String channelId, String messageId, String fileId, String multipartToken, long sizeBytes, String overview, String genresJson, String peopleJson, String studiosJson, double score, int durationMinutes, double durationSeconds, int season, int episode, String poster, String backdrop, String libraryName, String extra, boolean watched, long positionMs, long durationMs) {
                this(rowId, libraryId, type, title, subtitle, releaseYear, itemPath, fileName, mimeType, channelId, messageId, fileId, multipartToken, sizeBytes, overview, genresJson, peopleJson, studiosJson, score, durationMinutes, durationSeconds, season, episode, poster, backdrop, "", libraryName, extra, watched, false, positionMs, durationMs);
        }

        /**
         * Full constructor. logoUrl sits between backdrop and libraryName, and favorite between
         * watched and positionMs; these are the two values the short form fills in itself.
         */
        public MediaEntry(long rowId, long libraryId, String type, String title, String subtitle, int releaseYear, String itemPath, String fileName, String mimeType, String channelId, String messageId, String fileId, String multipartToken, long sizeBytes, String overview, String genresJson, String peopleJson, String studiosJson, double score, int durationMinutes, double durationSeconds, int season, int episode, String poster, String backdrop, String logoUrl, String libraryName, String extra, boolean watched, boolean favorite, long positionMs, long durationMs) {
                this.rowId = rowId;
                this.libraryId = libraryId;
                this.type = type == null ? "" : type;
                this.title = title == null ? "" : title;
                this.subtitle = subtitle == null ? "" : subtitle;
                this.releaseYear = releaseYear;
                this.itemPath = itemPath == null ? "" : itemPath;
                this.fileName = fileName == null ? "" : fileName;
                this.mimeType = mimeType == null ? "" : mimeType;
                this.channelId = channelId == null ? "" : channelId;
                this.messageId = messageId == null ? "" : messageId;
                this.fileId = fileId == null ? "" : fileId;
                this.multipartToken = multipartToken == null ? "" : multipartToken;
                this.sizeBytes = sizeBytes;
                this.overview = overview == null ? "" : overview;
                this.genresJson = genresJson == null ? "" : genresJson;
                this.peopleJson = peopleJson == null ? "" : peopleJson;
                this.studiosJson = studiosJson == null ? "" : studiosJson;
                this.score = score;
                this.durationMinutes = durationMinutes;
                this.durationSeconds = durationSeconds;
                this.season = season;
                this.episode = episode;
                this.poster = poster == null ? "" : poster;
                this.backdrop = backdrop == null ? "" : backdrop;
                this.logoUrl = logoUrl == null ? "" : logoUrl;
                this.libraryName = libraryName == null ? "" : libraryName;
                this.extra = extra == null ? "" : extra;
                this.watched = watched;
                this.favorite = favorite;
                this.positionMs = positionMs;
                this.durationMs = durationMs;
        }

        /**
         * Uses the title as stored, so an empty title with year 2019 gives " (2019)".
         */
        public final String displayTitle() {
                String base = title;
                // The release year is added only when it is positive. Title "Show" with year 2019
                // gives "Show (2019)"; a year of 0 or less gives "Show".
                if (releaseYear > 0) {
                        return base + " (" + releaseYear + ")";
                }
                return base;
        }

        public final String logLabel() {
                // Type, row id and title for log lines, e.g. "series#12 Show".
                return type + "#" + rowId + " " + title;
        }

        /**
         * Returns the watched percentage, clamped to 0 to 99, so this method never reports an item
         * as complete.
         */
        public final int progressPercent() {
                // Prefers durationMs when positive, otherwise durationMinutes times 60,000, which
                // the L suffix computes in long. For example, durationMs 0 with durationMinutes 45
                // gives 2,700,000.
                long duration = durationMs > 0L ? durationMs : (durationMinutes > 0 ? durationMinutes * 60_000L : 0L);
                // A missing duration or a position of zero or less returns 0 instead of dividing
                // by zero.
                if (duration <= 0 || positionMs <= 0) return 0;
                // Example: positionMs 1,800,000 against 2,700,000 gives 180,000,000 / 2,700,000 =
                // 66.
                int value = (int) ((positionMs * 100L) / duration);
                // A position past the end, such as 3,000,000 against 2,700,000, gives 111, which
                // is clamped to 99.
                return Math.max(0, Math.min(99, value));
        }

        /**
         * Pads single-digit episodes: 7 gives "07", 12 gives "12" and 120 gives "120". An episode
         * of 0 or less shows a music-note symbol instead of a number.
         */
        public final String episodeLabel() {
                if (episode > 0) return episode < 10 ? "0" + episode : String.valueOf(episode);
                return "♪";
        }
}
