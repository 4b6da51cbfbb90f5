package net.lorvalor.tv;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a library read for the library grid: the library, the filters it was read with
 * (key), the genres of the whole library (first "Tutti i generi"), the entries, and the surface
 * generation the read was started for.
 */
public final class LibraryState {
    public final UserEntry library;
    public final String key;
    public final ArrayList<String> genres;
    public final List items;
    public final long sequence;

    public LibraryState(UserEntry library, String key, ArrayList<String> genres, List items, long sequence) {
        this.library = library;
        this.key = key;
        this.genres = genres;
        this.items = items;
        this.sequence = sequence;
    }
}
