/*
 * Packs a text and an index for a MainActivity into a Runnable whose kind picks one of four
 * handlers: 0 setTextAt, 1 updateTextAt, 2 showTextAt, and anything else appendTextAt.
 */
package net.lorvalor.tv;

public final class ActivityStringTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int index;
    public final String text;

    public ActivityStringTask(MainActivity mainActivity, int i, String str, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
        this.index = i;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The handlers take text before index, the reverse of the first constructor's
                // int-then-string order.
                MainActivity.setTextAt(this.activity, this.text, this.index);
                return;
            case 1:
                MainActivity.updateTextAt(this.activity, this.text, this.index);
                return;
            case 2:
                MainActivity.showTextAt(this.activity, this.text, this.index);
                return;
            default:
                MainActivity.appendTextAt(this.activity, this.text, this.index);
                return;
        }
    }

    /**
     * Shortcut constructor that fixes kind to 3, so running the task always reaches appendTextAt.
     */
    public ActivityStringTask(MainActivity activity, String text, int index) {
        this.kind = 3;
        this.activity = activity;
        this.text = text;
        this.index = index;
    }
}
