package net.lorvalor.tv;

import java.util.List;

/**
 * One page of cards for the grid surface: its title, its entries and the surface generation the
 * read was started for.
 */
public final class ContentPage {
    public final String title;
    public final List items;
    public final long sequence;

    public ContentPage(String title, List items, long sequence) {
        this.title = title;
        this.items = items;
        this.sequence = sequence;
    }
}
