/*
 * Deferred list loader bound to a MainActivity and a MediaEntry. run() picks one of ten static
 * MainActivity loaders by kind and returns that loader's list as it comes back. Because it
 * implements both ListProvider and ItemsLoader, one instance can be handed to code expecting
 * either interface.
 */
package net.lorvalor.tv;

import java.util.List;

public final class ListSupplier implements ListProvider, ItemsLoader {
    public final int kind;

    public final MainActivity activity;

    public final MediaEntry source;

    public ListSupplier(MainActivity activity, MediaEntry source, int kind) {
        this.kind = kind;

        this.activity = activity;
        this.source = source;
    }

    @Override
    public final List run() {
        // Kinds 0 to 8 each call the loader with the same number. 9 and any value outside 0 to 8,
        // negative ones included, call loadEntries9. For example, kind 12 runs loadEntries9.
        switch (kind) {
            case 0: {
                return MainActivity.loadEntries0(activity, source);
            }
            case 1: {
                return MainActivity.loadEntries1(activity, source);
            }
            case 2: {
                return MainActivity.loadEntries2(activity, source);
            }
            case 3: {
                return MainActivity.loadEntries3(activity, source);
            }
            case 4: {
                return MainActivity.loadEntries4(activity, source);
            }
            case 5: {
                return MainActivity.loadEntries5(activity, source);
            }
            case 6: {
                return MainActivity.loadEntries6(activity, source);
            }
            case 7: {
                return MainActivity.loadEntries7(activity, source);
            }
            case 8: {
                return MainActivity.loadEntries8(activity, source);
            }
            default: {
                return MainActivity.loadEntries9(activity, source);
            }
        }
    }
}
