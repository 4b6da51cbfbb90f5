/*
 * One object serves three callback interfaces for MainActivity: result messages, per-item actions
 * and list loading. Each method reads the same selector but gives it its own meaning, and forwards
 * to a static MainActivity method with the stored activity. A caller must therefore pick the
 * selector for the interface it will actually use.
 */
package net.lorvalor.tv;

import java.util.List;

public final class MainActivityCallbackDispatcher implements ResultCallback, ItemActionCallback, ListProvider {
    /**
     * Meaning depends on the method. onResult treats 0 as a message and anything else as a dialog.
     * onItemAction uses 1 and 2, with other values playing the entry. run uses 5–14, with other
     * values loading all items. For example, selector 0 plays the entry in onItemAction but loads
     * all items in run.
     */
    public final int selector;
    public final MainActivity activity;

    public MainActivityCallbackDispatcher(MainActivity mainActivity, int i) {
        this.selector = i;
        this.activity = mainActivity;
    }

    @Override
    public void onResult(int i, String str) {
        // Any selector other than 0, including the 1–14 used by the other methods, shows a dialog.
        switch (this.selector) {
            case 0:
                MainActivity.showResultMessage(this.activity, str, i);
                return;
            default:
                MainActivity.showResultDialog(this.activity, str, i);
        }
    }

    @Override
    public void onItemAction(MediaEntry mediaEntry, int i) {
        // Selector 0 and any value outside 1–2 play the entry.
        switch (this.selector) {
            case 1:
                MainActivity.openMediaEntry(this.activity, mediaEntry, i);
                return;
            case 2:
                MainActivity.showMediaEntryMenu(this.activity, mediaEntry, i);
                return;
            default:
                MainActivity.playMediaEntry(this.activity, mediaEntry, i);
        }
    }

    @Override
    public List run() {
        // Selectors 0–4, or any value above 14, fall through to loadAllItems. The list comes back
        // raw, as the interface returns it.
        switch (this.selector) {
            case 5:
                return MainActivity.loadRecentItems(this.activity);
            case 6:
                return MainActivity.loadFavoriteItems(this.activity);
            case 7:
                return MainActivity.loadHistoryItems(this.activity);
            case 8:
                return MainActivity.loadDownloadedItems(this.activity);
            case 9:
                return MainActivity.loadPlaylistItems(this.activity);
            case 10:
                return MainActivity.loadChannelItems(this.activity);
            case 11:
                return MainActivity.loadSearchResults(this.activity);
            case 12:
                return MainActivity.loadSubtitleOptions(this.activity);
            case 13:
                return MainActivity.loadAudioTracks(this.activity);
            case 14:
                return MainActivity.loadChapterItems(this.activity);
            default:
                return MainActivity.loadAllItems(this.activity);
        }
    }
}
