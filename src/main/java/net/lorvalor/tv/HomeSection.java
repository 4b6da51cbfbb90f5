/*
 * Home-screen section holding an id, a title and an item list. A null id or title becomes an empty
 * string.
 */
package net.lorvalor.tv;

import java.util.List;

public final class HomeSection {
    public final String id;

    public final String title;

    public final List items;

    public HomeSection(String id, String title, List items) {
        this.id = id == null ? "" : id;
        this.title = title == null ? "" : title;
        this.items = items;
    }

    public HomeSection(String title, List items) {
        // The title reaches homeSectionIdForTitleStatic as given, even when it is null; only
        // afterwards does the other constructor blank a null title.
        this(MainActivity.homeSectionIdForTitleStatic(title), title, items);
    }
}
