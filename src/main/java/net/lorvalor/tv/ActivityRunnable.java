/*
 * Runs one of the MainActivity menu actions, picked by an integer code fixed at construction, so a
 * single Runnable class can stand for every menu entry. The run method only dispatches: it passes
 * the stored activity to a static MainActivity method and does nothing else, so any threading or
 * state rules belong to those methods.
 */
package net.lorvalor.tv;

public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * Action code read by run; 0 through 28 each select one named action, and every other value,
     * negative ones included, ends in menuExit.
     */
    public final int methodId;

    /**
     * Nothing is checked here; an out-of-range code or a null activity is passed on unchanged when
     * run is called.
     */
    public ActivityRunnable(MainActivity activity, int methodId) {
        this.methodId = methodId;
        this.activity = activity;
    }

    // Esegue l'azione di MainActivity indicata da methodId.
    @Override
    public final void run() {
        // Each case returns straight after its call, so exactly one action runs per invocation;
        // for example methodId 4 calls menuDownloads and stops.
        switch (this.methodId) {
            case 0:
                MainActivity.menuHome(this.activity);
                return;
            case 1:
                MainActivity.menuFavorites(this.activity);
                return;
            case 2:
                MainActivity.menuSearch(this.activity);
                return;
            case 3:
                MainActivity.menuPlaylists(this.activity);
                return;
            case 4:
                MainActivity.menuDownloads(this.activity);
                return;
            case 5:
                MainActivity.menuAccount(this.activity);
                return;
            case 6:
                MainActivity.menuSettings(this.activity);
                return;
            case 7:
                MainActivity.menuTools(this.activity);
                return;
            case 8:
                MainActivity.menuMessages(this.activity);
                return;
            case 9:
                MainActivity.menuHelp(this.activity);
                return;
            case 10:
                MainActivity.menuAbout(this.activity);
                return;
            case 11:
                MainActivity.menuImportCatalogue(this.activity);
                return;
            case 12:
                MainActivity.menuStopTraktSync(this.activity);
                return;
            case 13:
                MainActivity.menuReloadCatalogue(this.activity);
                return;
            case 14:
                MainActivity.menuCheckUpdates(this.activity);
                return;
            case 15:
                MainActivity.menuBackupToTelegram(this.activity);
                return;
            case 16:
                MainActivity.menuRestoreBackup(this.activity);
                return;
            case 17:
                MainActivity.menuSyncTrakt(this.activity);
                return;
            case 18:
                MainActivity.menuLinkTrakt(this.activity);
                return;
            case 19:
                MainActivity.menuFindDlna(this.activity);
                return;
            case 20:
                MainActivity.menuOpenTelegramLink(this.activity);
                return;
            case 21:
                MainActivity.menuRefreshTvHome(this.activity);
                return;
            case 22:
                MainActivity.menuRetryPlayback(this.activity);
                return;
            case 23:
                MainActivity.menuFreeSpace(this.activity);
                return;
            case 24:
                MainActivity.menuDebugLog(this.activity);
                return;
            case 25:
                MainActivity.menuReconnectTelegram(this.activity);
                return;
            case 26:
                MainActivity.menuSignOut(this.activity);
                return;
            case 27:
                MainActivity.menuClearHistory(this.activity);
                return;
            case 28:
                MainActivity.menuDisconnectTelegram(this.activity);
                return;
            // The default branch makes exit the fallback: a code such as 29 or -1 quits through
            // menuExit rather than being ignored, so a new action without its own case would exit
            // instead.
            default:
                MainActivity.menuExit(this.activity);
        }
    }
}
