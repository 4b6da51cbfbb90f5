/*
 * Runnable that hands a list of items and one media item to a MainActivity playlist handler, which
 * shows, appends or replaces playlist items depending on the action code.
 */
package net.lorvalor.tv;

import java.util.List;

public final class MainListTask2 implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final List items;
    public final MediaItem2 item;

    /**
     * This overload always uses action 1, so run appends the items. Its argument order also
     * differs from the other constructor.
     */
    public MainListTask2(List list, MainActivity mainActivity, MediaItem2 mediaItem2) {
        this.action = 1;
        this.activity = mainActivity;
        this.items = list;
        this.item = mediaItem2;
    }

    public MainListTask2(MainActivity mainActivity, MediaItem2 mediaItem2, List list, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.item = mediaItem2;
        this.items = list;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity.showPlaylistItems(this.items, this.activity, this.item);
                return;
            case 1:
                MainActivity.appendPlaylistItems(this.items, this.activity, this.item);
                return;
            // Any code other than 0 or 1 replaces the playlist items.
            default:
                MainActivity.replacePlaylistItems(this.items, this.activity, this.item);
                return;
        }
    }
}
