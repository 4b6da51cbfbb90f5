/*
 * Runnable that passes a captured item list to one of four static MainActivity list actions,
 * chosen by the selector.
 */
package net.lorvalor.tv;

import java.util.ArrayList;

public final class MainListTaskDispatcher implements Runnable {
    public final int selector;
    public final MainActivity activity;
    /**
     * The list is held by reference. Changes made to it between construction and run() are what
     * the chosen action sees.
     */
    public final ArrayList items;

    public MainListTaskDispatcher(MainActivity mainActivity, ArrayList arrayList, int i) {
        this.selector = i;
        this.activity = mainActivity;
        this.items =  arrayList;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                MainActivity.refreshListItems(this.activity, this.items);
                return;
            case 1:
                MainActivity.updateListSelection(this.activity, this.items);
                return;
            case 2:
                MainActivity.showListItemsDialog(this.activity, this.items);
                return;
            // Selector 3 and any other unlisted value remove the items.
            default:
                MainActivity.removeListItems(this.activity, this.items);
                return;
        }
    }
}
