package net.lorvalor.tv;

import java.util.ArrayList;

/**
 * Media item whose String fields are never null: a null argument becomes "". Numbers and flags are
 * kept exactly as given. Only status, failures, attempts and the contents of items can change
 * after construction.
 */
public final class MediaEntry {
        public final long rowId;
        public final long groupId;
        public final String name;
        public final String title;
        public final String subtitle;
        public final int count;
        public final String posterUrl;
        public final String backdropUrl;
        public final String genre;
        public final String director;
        public final String language;
        public final String description;
        public final String rating;
        public final long timestamp;
        public final String studio;
        public final String year;
        public final String country;
        public final String network;
        public final double score;
        public final int durationMinutes;
        public final double averageRating;
        public final int season;
        public final int episode;
        public final String poster;
        public final String thumbnail;
        public final String url;
        public final String path;
        public final String extra;
        public final boolean watched;
        public final boolean favorite;
        public final long positionMs;
        public final long durationMs;
        /**
         * Counters for a new entry start at status 1, failures 0 and attempts 0.
         */
        public int status = 1;
        public int failures = 0;
        public int attempts = 0;
        /**
         * The list reference is final but its contents can still change. It is a raw list, so
         * nothing checks the element type.
         */
        public final ArrayList items = new ArrayList();

        /**
         * Short form: url is set to "" and favorite to false. Everything else passes through
         * unchanged.
         */
        public MediaEntry(long rowId, long groupId, String name, String title, String subtitle, int count, String posterUrl, String backdropUrl, String genre, String director, String language, String description, String rating, long timestamp, String studio, String year, String country, String network, double score, int durationMinutes, double averageRating, int season, int episode, String poster, String thumbnail, String path, String extra, boolean watched, long positionMs, long durationMs) {
                this(rowId, groupId, name, title, subtitle, count, posterUrl, backdropUrl, genre, director, language, description, rating, timestamp, studio, year, country, network, score, durationMinutes, averageRating, season, episode, poster, thumbnail, "", path, extra, watched, false, positionMs, durationMs);
        }

        public MediaEntry(long rowId, long groupId, String name, String title, String subtitle, int count, String posterUrl, String backdropUrl, String genre, String director, String language, String description, String rating, long timestamp, String studio, String year, String country, String network, double score, int durationMinutes, double averageRating, int season, int episode, String poster, String thumbnail, String url, String path, String extra, boolean watched, boolean favorite, long positionMs, long durationMs) {
                this.rowId = rowId;
                this.groupId = groupId;
                // The same null-to-"" rule applies to every String below, so the getters never
                // need a null check.
                this.name = name == null ? "" : name;
                this.title = title == null ? "" : title;
                this.subtitle = subtitle == null ? "" : subtitle;
                this.count = count;
                this.posterUrl = posterUrl == null ? "" : posterUrl;
                this.backdropUrl = backdropUrl == null ? "" : backdropUrl;
                this.genre = genre == null ? "" : genre;
                this.director = director == null ? "" : director;
                this.language = language == null ? "" : language;
                this.description = description == null ? "" : description;
                this.rating = rating == null ? "" : rating;
                this.timestamp = timestamp;
                this.studio = studio == null ? "" : studio;
                this.year = year == null ? "" : year;
                this.country = country == null ? "" : country;
                this.network = network == null ? "" : network;
                this.score = score;
                this.durationMinutes = durationMinutes;
                this.averageRating = averageRating;
                this.season = season;
                this.episode = episode;
                this.poster = poster == null ? "" : poster;
                this.thumbnail = thumbnail == null ? "" : thumbnail;
                this.url = url == null ? "" : url;
                this.path = path == null ? "" : path;
                this.extra = extra == null ? "" : extra;
                this.watched = watched;
                this.favorite = favorite;
                this.positionMs = positionMs;
                this.durationMs = durationMs;
        }

        public final String displayTitle() {
                String base = title;
                // A count is added only when it is positive. Title "Show" with count 3 gives "Show
                // (3)"; a count of 0 or less gives "Show".
                if (count > 0) {
                        return base + " (" + count + ")";
                }
                return base;
        }

        public final String logLabel() {
                // Type, row id and title for log lines, e.g. "series#12 Show".
                return name + "#" + rowId + " " + title;
        }

        public final int progressPercent() {
                // durationMs wins when positive; otherwise minutes are converted in long
                // arithmetic. For example, 45 min becomes 2,700,000 ms.
                long duration = durationMs > 0L ? durationMs : (durationMinutes > 0 ? durationMinutes * 60_000L : 0L);
                // An unknown duration or no position gives 0, which also avoids dividing by zero.
                if (duration <= 0 || positionMs <= 0) return 0;
                // For example, 1,350,000 ms of 2,700,000 ms gives 50.
                int value = (int) ((positionMs * 100L) / duration);
                // The value is clamped to 0..99, so a position at or past the end shows 99 and
                // never 100.
                return Math.max(0, Math.min(99, value));
        }

        public final String episodeLabel() {
                // Episodes 1 to 9 are zero-padded, so 7 gives "07" and 12 gives "12". Zero or a
                // negative episode gives the note symbol instead.
                if (episode > 0) return episode < 10 ? "0" + episode : String.valueOf(episode);
                return "♪";
        }
}
