package net.lorvalor.tv;

import java.util.ArrayList;

/**
 * Runnable that hands one item list to a MainActivity handler chosen by selector.
 */
public final class MainListTaskDispatcher implements Runnable {
    public final int selector;
    public final MainActivity activity;
    public final ArrayList items;

    public MainListTaskDispatcher(MainActivity mainActivity, ArrayList arrayList, int i) {
        this.selector = i;
        this.activity = mainActivity;
        this.items =  arrayList;
    }

    @Override
    public final void run() {
        // Selectors 0 to 2 are explicit; any other value removes the items.
        switch (this.selector) {
            case 0:
                ArrayList arrayList = this.items;
                MainActivity.refreshListItems(this.activity, arrayList);
                return;
            case 1:
                ArrayList arrayList2 = this.items;
                MainActivity.updateListSelection(this.activity, arrayList2);
                return;
            case 2:
                ArrayList arrayList3 = this.items;
                MainActivity.showListItemsDialog(this.activity, arrayList3);
                return;
            default:
                ArrayList arrayList4 = this.items;
                MainActivity.removeListItems(this.activity, arrayList4);
                return;
        }
    }
}
