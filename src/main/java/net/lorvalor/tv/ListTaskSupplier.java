/*
 * ListProvider whose run() loads a list for one UserEntry through a static MainActivity loader
 * picked by kind.
 */
package net.lorvalor.tv;

import java.util.List;

public final class ListTaskSupplier implements ListProvider {
    public final MainActivity activity;
    public final UserEntry source;
    public final int kind;

    public ListTaskSupplier(MainActivity activity, UserEntry source, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public final List run() {
        // Kind 0 loads items, 1 loads files and any other value loads records; the loader's result
        // is returned unchanged.
        switch (kind) {
            case 0:
                return MainActivity.loadEntryItems(activity, source);
            case 1:
                return MainActivity.loadEntryFiles(activity, source);
            default:
                return MainActivity.loadEntryRecords(activity, source);
        }

    }
}
