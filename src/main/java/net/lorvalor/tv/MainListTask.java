/*
 * Runnable that delivers a UserEntry and a List to a MainActivity handler chosen by kind.
 */
package net.lorvalor.tv;

import java.util.List;

public final class MainListTask implements Runnable {
    public final int kind;

    public final MainActivity activity;

    public final UserEntry source;

    public final List items;

    public MainListTask(MainActivity activity, UserEntry source, List items, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.source = source;
        this.items = items;
    }

    @Override
    public final void run() {
        // Kind 0 goes to onUserListTask0 and every other value to onUserListTask1. The list
        // reference is passed as stored, with no copy.
        switch (kind) {
            case 0: {
                MainActivity.onUserListTask0(activity, source, items);
                break;
            }
            default: {
                MainActivity.onUserListTask1(activity, source, items);
                break;
            }
        }
    }
}
