/*
 * Runnable that calls one of eight MainActivity static handlers with the captured activity, entry
 * and flag, chosen by mode when run executes. Modes 0 through 6 each map to their own handler, and
 * any other value falls through to onEntryReady.
 */
package net.lorvalor.tv;

/** Esegue su MainActivity un'azione legata a una voce e a un flag. */
public final class MainActivityTask3 implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean flag;
    public final MediaEntry item;

    /**
     * This constructor fixes mode at 7, which matches no case, so run always ends in onEntryReady.
     */
    public MainActivityTask3(MainActivity activity, MediaEntry item, boolean autoplay) {
        this.mode = 7;
        this.activity = activity;
        this.flag = autoplay;
        this.item = item;
    }

    /**
     * This constructor takes the mode explicitly. autoplay is stored in flag and becomes the third
     * argument of whichever handler runs.
     */
    public MainActivityTask3(MainActivity activity, MediaEntry item, boolean autoplay, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
        this.flag = autoplay;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                MainActivity.onEntryLoaded(activity, item, flag);
                break;
            case 1:
                MainActivity.onEntryResolved(activity, item, flag);
                break;
            case 2:
                MainActivity.onEntryRefreshed(activity, item, flag);
                break;
            case 3:
                MainActivity.onEntryUpdated(activity, item, flag);
                break;
            case 4:
                MainActivity.onEntryOpened(activity, item, flag);
                break;
            case 5:
                MainActivity.onEntryPrepared(activity, item, flag);
                break;
            case 6:
                MainActivity.onEntryChecked(activity, item, flag);
                break;
            default:
                MainActivity.onEntryReady(activity, item, flag);
                break;
        }
    }
}
