/*
 * Lets one object, holding a MainActivity, a MediaEntry and a kind, act as a ListProvider,
 * ItemActionCallback or ItemsLoader. run picks one of MainActivity's static list loaders by kind
 * and gives it the activity and entry. onItemAction sends every action to
 * MainActivity.handleItemAction together with the stored entry. The kind set at construction fixes
 * which list a given instance loads.
 */
package net.lorvalor.tv;

import java.util.List;

public final class ItemListDispatch implements ListProvider, ItemActionCallback, ItemsLoader {
    /**
     * Chooses the loader in run; it has no effect on onItemAction.
     */
    public final int kind;
    public final MainActivity activity;
    public final MediaEntry entry;

    public ItemListDispatch(MainActivity activity, MediaEntry entry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
    }

    /**
     * Kinds 0 to 28 each map to their own loader, except kind 13. Kind 13 and any unknown value,
     * such as 29 or -1, fall through to loadListDefault.
     */
    @Override
    public List run() {
        MediaEntry var1 = this.entry;
        MainActivity var0 = this.activity;
        switch (this.kind) {
            case 0:
                return MainActivity.loadListKind0(var0, var1);
            case 1:
                return MainActivity.loadListKind1(var0, var1);
            case 2:
                return MainActivity.loadListKind2(var0, var1);
            case 3:
                return MainActivity.loadListKind3(var0, var1);
            case 4:
                return MainActivity.loadListKind4(var0, var1);
            case 5:
                return MainActivity.loadListKind5(var0, var1);
            case 6:
                return MainActivity.loadListKind6(var0, var1);
            case 7:
                return MainActivity.loadListKind7(var0, var1);
            case 8:
                return MainActivity.loadListKind8(var0, var1);
            case 9:
                return MainActivity.loadListKind9(var0, var1);
            case 10:
                return MainActivity.loadListKind10(var0, var1);
            case 11:
                return MainActivity.loadListKind11(var0, var1);
            case 12:
                return MainActivity.loadListKind12(var0, var1);
            case 13:
            default:
                return MainActivity.loadListDefault(var0, var1);
            case 14:
                return MainActivity.loadListKind14(var0, var1);
            case 15:
                return MainActivity.loadListKind15(var0, var1);
            case 16:
                return MainActivity.loadListKind16(var0, var1);
            case 17:
                return MainActivity.loadListKind17(var0, var1);
            case 18:
                return MainActivity.loadListKind18(var0, var1);
            case 19:
                return MainActivity.loadListKind19(var0, var1);
            case 20:
                return MainActivity.loadListKind20(var0, var1);
            case 21:
                return MainActivity.loadListKind21(var0, var1);
            case 22:
                return MainActivity.loadListKind22(var0, var1);
            case 23:
                return MainActivity.loadListKind23(var0, var1);
            case 24:
                return MainActivity.loadListKind24(var0, var1);
            case 25:
                return MainActivity.loadListKind25(var0, var1);
            case 26:
                return MainActivity.loadListKind26(var0, var1);
            case 27:
                return MainActivity.loadListKind27(var0, var1);
            case 28:
                return MainActivity.loadListKind28(var0, var1);
        }
    }

    /**
     * Passes both the stored entry and the entry acted on, so the handler knows the context entry
     * as well as the chosen one.
     */
    @Override
    public void onItemAction(MediaEntry var1, int var2) {
        MainActivity.handleItemAction(this.activity, this.entry, var1, var2);
    }
}
