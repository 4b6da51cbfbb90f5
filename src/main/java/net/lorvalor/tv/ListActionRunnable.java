/*
 * Runnable that delivers a loaded list to one of six static MainActivity display methods, chosen
 * by kind when run.
 */
package net.lorvalor.tv;

import java.util.List;

public final class ListActionRunnable implements Runnable {
    public final MainActivity activity;
    public final List items;
    public final int kind;

    public ListActionRunnable(MainActivity activity, List items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void run() {
        // Kinds 0 to 4 each have their own display method; any other value, negatives included,
        // goes to showLoadedList, and the list is passed on without any check here.
        switch (kind) {
            case 0:
                MainActivity.showLoadedItems(activity, items);
                break;
            case 1:
                MainActivity.showLoadedEntries(activity, items);
                break;
            case 2:
                MainActivity.showLoadedResults(activity, items);
                break;
            case 3:
                MainActivity.showLoadedRecords(activity, items);
                break;
            case 4:
                MainActivity.showLoadedRows(activity, items);
                break;
            default:
                MainActivity.showLoadedList(activity, items);
                break;
        }
    }
}
