/*
 * Loads one category of entries for MainActivity by delegating to a static loader chosen by
 * selector, passing timestamp through unchanged.
 */
package net.lorvalor.tv;

import java.util.List;

public final class ListSupplier2 implements ListProvider, ItemsLoader {
    /**
     * 0 recent, 1 folders, 2 video, 4 audio, 5 photos. Every other value loads documents.
     */
    public final int selector;
    public final MainActivity activity;
    public final long timestamp;

    public ListSupplier2(MainActivity activity, long timestamp, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.timestamp = timestamp;
    }

    // Selector 3 has no case of its own and falls through to the default loader.
    @Override
    public List run() {
        return switch (selector) {
            case 0 -> MainActivity.loadRecentEntries(activity, timestamp);
            case 1 -> MainActivity.loadFolderEntries(activity, timestamp);
            case 2 -> MainActivity.loadVideoEntries(activity, timestamp);
            case 4 -> MainActivity.loadAudioEntries(activity, timestamp);
            case 5 -> MainActivity.loadPhotoEntries(activity, timestamp);
            default -> MainActivity.loadDocumentEntries(activity, timestamp);
        };
    }
}
