/*
 * Runs a fetch for one MediaEntry as a Callable and returns its result as is. Mode 0 uses
 * fetchMediaEntryPrimary, and any other mode uses fetchMediaEntrySecondary.
 */
package net.lorvalor.tv;

import java.util.concurrent.Callable;

public final class ResultCallable implements Callable {
    public final int mode;
    public final MainActivity activity;
    public final MediaEntry source;

    public ResultCallable(MainActivity activity, MediaEntry source, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public final Object call() {
        switch (mode) {
            case 0:
                return MainActivity.fetchMediaEntryPrimary(activity, this.source);
            default:
                return MainActivity.fetchMediaEntrySecondary(activity, this.source);
        }
    }
}
