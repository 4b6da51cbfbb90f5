/*
 * Deferred list loader: it captures an activity, a source entry and an index, and when run
 * forwards them to one of five static MainActivity list builders selected by mode.
 */
package net.lorvalor.tv;

import java.util.List;

/**
 * Carica una lista tramite MainActivity; mode sceglie quale caricatore usare.
 */
public final class ListLoadTask implements ListProvider {
    /**
     * Fixed at construction, so each task always calls the same builder.
     */
    public final int mode;
    public final MainActivity activity;
    public final MediaEntry source;
    public final int index;

    public ListLoadTask(MainActivity activity, MediaEntry source, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.source = source;
        this.index = index;
    }

    @Override
    public final List run() {
        switch (mode) {
            case 0: return MainActivity.loadEntryList(activity, source, index);
            case 1: return MainActivity.fetchEntryList(activity, source, index);
            case 2: return MainActivity.buildEntryList(activity, source, index);
            case 3: return MainActivity.collectEntryList(activity, source, index);
            // Any mode outside 0 to 3, including negative values, falls through to readEntryList.
            default: return MainActivity.readEntryList(activity, source, index);
        }
    }

}
