/*
 * Holds one item's catalog mapping and writes it as Trakt JSON: buildScrobblePayload produces a
 * progress body, and addHistoryEntry appends the item to a history request. A movie is identified
 * by its TMDB id, and an episode by the show's TMDB id plus season and episode numbers. Both
 * builders check the movie mapping first and throw IllegalStateException when no mapping fits.
 */
package net.lorvalor.tv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TraktScrobbleBody {
    public String type = "";
    public String title = "";
    public String sourceLabel = "";
    public String showTitle = "";
    public long localId;
    public long showId;
    public long movieTmdbId;
    public long showTmdbId;
    public int season;
    public int episode;
    public long runtimeMs;
    public boolean mapped;

    public final boolean isMovieMapped() {
        return "movie".equals(type) && movieTmdbId > 0;
    }

    public final boolean hasTraktEpisodeMapping() {
        // All four parts must hold; for example, season 0 or a missing show id fails the check.
        return "episode".equals(type) && showTmdbId > 0 && season > 0 && episode > 0;
    }

    public final JSONObject buildScrobblePayload(double positionWeight) throws JSONException {
        JSONObject root = new JSONObject();
        if (isMovieMapped()) {
            root.put("movie", buildIdsObject(movieTmdbId));
        } else if (hasTraktEpisodeMapping()) {
            JSONObject show = buildIdsObject(showTmdbId);
            JSONObject episode = new JSONObject();
            episode.put("season", season);
            episode.put("number", this.episode);
            root.put("show", show);
            root.put("episode", episode);
        } else {
            throw new IllegalStateException("Contenuto non supportato per scrobble");
        }
        // Progress is clamped to 0..100, so 104.2 becomes 100 and -3 becomes 0.
        root.put("progress", Math.max(0d, Math.min(100d, positionWeight)));
        root.put("app_version", "1.0.17");
        root.put("app_date", "2026-07-01");
        return root;
    }

    /**
     * Appends to any movies or shows array already in the given object, so several items can be
     * collected into one request held by the caller.
     */
    public final void addHistoryEntry(JSONObject object) throws JSONException {
        if (isMovieMapped()) {
            JSONArray array = object.optJSONArray("movies");
            if (array == null) {
                array = new JSONArray();
            }
            array.put(buildIdsObject(movieTmdbId));
            object.put("movies", array);
            return;
        }
        // A series-type item with a positive movieTmdbId is added to shows by that id alone, with
        // no seasons.
        if ("series".equals(type) && movieTmdbId > 0) {
            JSONArray showArray = object.optJSONArray("shows");
            if (showArray == null) {
                showArray = new JSONArray();
            }
            showArray.put(buildIdsObject(movieTmdbId));
            object.put("shows", showArray);
            return;
        }
        if (!hasTraktEpisodeMapping()) {
            throw new IllegalStateException("Contenuto senza mapping Trakt");
        }
        JSONArray episodeShows = object.optJSONArray("shows");
        if (episodeShows == null) {
            episodeShows = new JSONArray();
        }
        // An episode becomes a show entry nesting one season with one episode, e.g.
        // {ids:{tmdb:N},seasons:[{number:2,episodes:[{number:5}]}]}.
        JSONObject show = buildIdsObject(showTmdbId);
        JSONArray seasons = new JSONArray();
        JSONObject season = new JSONObject();
        season.put("number", this.season);
        JSONArray episodes = new JSONArray();
        JSONObject episode = new JSONObject();
        episode.put("number", this.episode);
        episodes.put(episode);
        season.put("episodes", episodes);
        seasons.put(season);
        show.put("seasons", seasons);
        episodeShows.put(show);
        object.put("shows", episodeShows);
    }

    /**
     * Wraps one id as {"ids":{"tmdb":id}}. Each call builds fresh objects, so no two entries share
     * an instance.
     */
    public static JSONObject buildIdsObject(long tmdbId) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject ids = new JSONObject();
        ids.put("tmdb", tmdbId);
        root.put("ids", ids);
        return root;
    }
}
