/*
 * Runnable that runs one of seven MainActivity actions on the stored activity, chosen by a fixed
 * selector.
 */
package net.lorvalor.tv;

public final class MainTaskDispatcher implements Runnable {
    public final int selector;
    public final MainActivity activity;

    public MainTaskDispatcher(MainActivity mainActivity, int i) {
        this.selector = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        // Cases 0–4 go through static MainActivity methods. Case 5 and the default call instance
        // methods on the activity directly. Every value other than 0–5 shows the settings surface.
        switch (this.selector) {
            case 0:
                MainActivity.refreshMainList(this.activity);
                return;
            case 1:
                MainActivity.reloadLibrary(this.activity);
                return;
            case 2:
                MainActivity.showHomeScreen(this.activity);
                return;
            case 3:
                MainActivity.startBackgroundSync(this.activity);
                return;
            case 4:
                MainActivity.updateSearchResults(this.activity);
                return;
            case 5:
                this.activity.refreshAfterPlaybackReturn();
                return;
            default:
                this.activity.showSettingsSurface();
                return;
        }
    }
}
