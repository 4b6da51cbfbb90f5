/*
 * Runnable that defers one of four static MainActivity calls on a pair of media entries. The call
 * is chosen by an integer mode fixed at construction, so it can be posted now and run later.
 */
package net.lorvalor.tv;

public final class ActionRunner implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final MediaEntry firstItem;
    public final MediaEntry secondItem;

    public ActionRunner(MainActivity activity, MediaEntry firstItem, MediaEntry secondItem, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstItem = firstItem;
        this.secondItem = secondItem;
    }

    @Override
    public final void run() {
        // Modes 0, 1 and 2 each pick their own handler; any other value, negative ones included,
        // runs completeEntryPair.
        switch (mode) {
            case 0:
                MainActivity.applyEntryPair(activity, firstItem, secondItem);
                break;
            case 1:
                MainActivity.showEntryPair(activity, firstItem, secondItem);
                break;
            case 2:
                MainActivity.refreshEntryPair(activity, firstItem, secondItem);
                break;
            default:
                MainActivity.completeEntryPair(activity, firstItem, secondItem);
                break;
        }
    }
}
