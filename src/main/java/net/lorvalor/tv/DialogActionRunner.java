/*
 * Runnable that later runs one of two static MainActivity handlers for a user entry and a name,
 * chosen by the mode given at construction.
 */
package net.lorvalor.tv;

public final class DialogActionRunner implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final UserEntry target;
    public final String name;

    public DialogActionRunner(MainActivity activity, UserEntry target, String name, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
        this.name = name;
    }

    @Override
    public final void run() {
        // Only mode 0 runs handleUserEntryAction; every other value runs handleUserEntryUpdate.
        switch (mode) {
            case 0:
                MainActivity.handleUserEntryAction(activity, target, name);
                break;
            default:
                MainActivity.handleUserEntryUpdate(activity, target, name);
                break;
        }
    }
}
