/*
 * Runnable that runs one of thirty MainActivity actions on the stored activity, chosen by an
 * integer fixed at construction. Each case calls a single static MainActivity method and returns,
 * so one run() performs exactly one action. The same instance can be posted again and repeats that
 * action. The Runnable adds no threading of its own; the thread it runs on is set by whoever posts
 * it.
 */
package net.lorvalor.tv;

public final class MainActivityTaskDispatcher implements Runnable {
    /**
     * Valid explicit values are 0–28. Any other value, negative or too large, reaches
     * handleBackPressed rather than raising an error, so a mistyped selector fails silently into
     * back handling.
     */
    public final int selector;
    public final MainActivity activity;

    /**
     * Only the activity reference is captured. Every action reads whatever state that activity
     * holds at the time run() executes, not at construction.
     */
    public MainActivityTaskDispatcher(MainActivity mainActivity, int i) {
        this.selector = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Each case ends with return, so there is no fall-through between neighbouring actions.
        // Adding a case needs its own return, or it would run into the next one.
        switch (this.selector) {
            case 0:
                MainActivity.refreshLibraryView(this.activity);
                return;
            case 1:
                MainActivity.loadPlaylists(this.activity);
                return;
            case 2:
                MainActivity.saveSettings(this.activity);
                return;
            case 3:
                MainActivity.clearHistory(this.activity);
                return;
            case 4:
                MainActivity.updateProgressBar(this.activity);
                return;
            case 5:
                MainActivity.restorePlaybackPosition(this.activity);
                return;
            case 6:
                MainActivity.showAccountScreen(this.activity);
                return;
            case 7:
                MainActivity.signOutAccount(this.activity);
                return;
            case 8:
                MainActivity.openSearchScreen(this.activity);
                return;
            case 9:
                MainActivity.closeSearchScreen(this.activity);
                return;
            case 10:
                MainActivity.openFavorites(this.activity);
                return;
            case 11:
                MainActivity.closeFavorites(this.activity);
                return;
            case 12:
                MainActivity.openDownloads(this.activity);
                return;
            case 13:
                MainActivity.pruneCache(this.activity);
                return;
            case 14:
                MainActivity.connectTelegram(this.activity);
                return;
            case 15:
                MainActivity.disconnectTelegram(this.activity);
                return;
            case 16:
                MainActivity.openSettingsScreen(this.activity);
                return;
            case 17:
                MainActivity.loadSubtitles(this.activity);
                return;
            case 18:
                MainActivity.resetFilters(this.activity);
                return;
            case 19:
                MainActivity.applyFilters(this.activity);
                return;
            case 20:
                MainActivity.showAboutDialog(this.activity);
                return;
            case 21:
                MainActivity.checkForUpdates(this.activity);
                return;
            case 22:
                MainActivity.installUpdate(this.activity);
                return;
            case 23:
                MainActivity.exportBackup(this.activity);
                return;
            case 24:
                MainActivity.importBackup(this.activity);
                return;
            case 25:
                MainActivity.scheduleSync(this.activity);
                return;
            case 26:
                MainActivity.cancelSync(this.activity);
                return;
            case 27:
                MainActivity.showLogs(this.activity);
                return;
            case 28:
                MainActivity.clearLogs(this.activity);
                return;
            // The default branch covers selector 29 and every value not listed above. Renumbering
            // the cases would silently send callers to back handling.
            default:
                MainActivity.handleBackPressed(this.activity);
        }
    }
}
