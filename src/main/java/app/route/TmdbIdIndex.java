package app.route;

import java.util.HashMap;

/**
 * Catalogue lookups by TMDB id, filled by MediaCatalog.buildTmdbIndex: movie TMDB id to item id,
 * series TMDB id to item id, "showTmdb:season:episode" to episode item id, and "lib:key" to series
 * TMDB id. Each field holds a HashMap.
 */
public final class TmdbIdIndex {
    public Object movieByTmdbId;
    public Object seriesByTmdbId;
    public Object episodeByShowSeasonEpisode;
    public Object seriesTmdbByLibraryAndKey;

    /**
     * 0 when the movie is not in the catalogue.
     */
    public long findMovieItemId(long tmdbId) {
        Long itemId = (Long) ((HashMap) movieByTmdbId).get(tmdbId);
        return itemId == null ? 0L : itemId;
    }
}
