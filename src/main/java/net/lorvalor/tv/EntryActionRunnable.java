/*
 * Runnable that binds a media entry to one of twenty-nine static MainActivity entry actions,
 * picked by a mode number, so work on that entry can be posted and run later. Construction only
 * stores the three values. When run() fires, the activity and entry pass unchanged to the chosen
 * action, which holds all the behavior.
 */
package net.lorvalor.tv;

public final class EntryActionRunnable implements Runnable {
    /**
     * Action index: 0 to 27 pick the matching action, and any other value picks the last one.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * The same entry object is used on every run, so posting this runnable twice acts on that
     * entry twice.
     */
    public final MediaEntry entry;
    public EntryActionRunnable(MainActivity activity, MediaEntry entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void run() {
        // Each case only forwards its arguments. The copies into a local in cases 0, 9 and 16
        // don't change what is passed.
        switch (mode) {
            case 0:
                MediaEntry entry = this.entry;
                MainActivity.runEntryAction0(activity, entry);
                break;
            case 1:
                MainActivity.runEntryAction1(activity, this.entry);
                break;
            case 2:
                MainActivity.runEntryAction2(activity, this.entry);
                break;
            case 3:
                MainActivity.runEntryAction3(activity, this.entry);
                break;
            case 4:
                MainActivity.runEntryAction4(activity, this.entry);
                break;
            case 5:
                MainActivity.runEntryAction5(activity, this.entry);
                break;
            case 6:
                MainActivity.runEntryAction6(activity, this.entry);
                break;
            case 7:
                MainActivity.runEntryAction7(activity, this.entry);
                break;
            case 8:
                MainActivity.runEntryAction8(activity, this.entry);
                break;
            case 9:
                entry = this.entry;
                MainActivity.runEntryAction9(activity, entry);
                break;
            case 10:
                MainActivity.runEntryAction10(activity, this.entry);
                break;
            case 11:
                MainActivity.runEntryAction11(activity, this.entry);
                break;
            case 12:
                MainActivity.runEntryAction12(activity, this.entry);
                break;
            case 13:
                MainActivity.runEntryAction13(activity, this.entry);
                break;
            case 14:
                MainActivity.runEntryAction14(activity, this.entry);
                break;
            case 15:
                MainActivity.runEntryAction15(activity, this.entry);
                break;
            case 16:
                entry = this.entry;
                MainActivity.runEntryAction16(activity, entry);
                break;
            case 17:
                MainActivity.runEntryAction17(activity, this.entry);
                break;
            case 18:
                MainActivity.runEntryAction18(activity, this.entry);
                break;
            case 19:
                MainActivity.runEntryAction19(activity, this.entry);
                break;
            case 20:
                MainActivity.runEntryAction20(activity, this.entry);
                break;
            case 21:
                MainActivity.runEntryAction21(activity, this.entry);
                break;
            case 22:
                MainActivity.runEntryAction22(activity, this.entry);
                break;
            case 23:
                MainActivity.runEntryAction23(activity, this.entry);
                break;
            case 24:
                MainActivity.runEntryAction24(activity, this.entry);
                break;
            case 25:
                MainActivity.runEntryAction25(activity, this.entry);
                break;
            case 26:
                MainActivity.runEntryAction26(activity, this.entry);
                break;
            case 27:
                MainActivity.runEntryAction27(activity, this.entry);
                break;
            // Mode 28 and any out-of-range mode, such as 29 or -1, end here.
            default:
        MainActivity.runEntryAction28(activity, this.entry);
        }
    }
}
