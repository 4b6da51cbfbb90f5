/*
 * Holds an item id and a text for a MainActivity and runs as a Runnable; kind 0 calls
 * updateItemText and any other kind calls renameItem, both with the same id and text.
 */
package net.lorvalor.tv;

public final class ActivityLongTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final long itemId;
    public final String text;

    /**
     * The trailing int is kind.
     */
    public ActivityLongTask(MainActivity mainActivity, long j, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.itemId = j;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.updateItemText(this.activity, this.itemId, this.text);
                return;
            default:
                MainActivity.renameItem(this.activity, this.itemId, this.text);
                return;
        }
    }
}
