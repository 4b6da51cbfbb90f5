package app.route;

import java.util.HashMap;

/**
 * TMDB lookup tables of the local catalogue, as MediaCatalog fills them: movie TMDB id
 * to item id, series TMDB id to item id, "showTmdb:season:episode" to episode item id, and
 * "lib:key" to series TMDB id.
 */
public final class TmdbIdIndex {

   public HashMap movieByTmdbId;
   public HashMap seriesItemIds;
   public HashMap episodeItemIds;
   public HashMap seriesTmdbByLibraryAndKey;

   /**
    * Returns 0 when the movie is not in the catalogue.
    */
   public long findMovieItemId(long tmdbId) {
      Long itemId = (Long) movieByTmdbId.get(tmdbId);
      return itemId == null ? 0L : itemId;
   }
}
