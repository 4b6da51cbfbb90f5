/*
 * Carries a row and column pair for a MainActivity so it can be posted as a Runnable; kind 0 calls
 * selectRowAt and any other kind calls refreshRowAt.
 */
package net.lorvalor.tv;

public final class ActivityIntTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int row;
    public final int column;

    /**
     * The last int is kind; the first two are row, then column.
     */
    public ActivityIntTask(MainActivity mainActivity, int i, int i2, int i3) {
        this.kind = i3;
        this.activity = mainActivity;
        this.row = i;
        this.column = i2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.selectRowAt(this.activity, this.row, this.column);
                return;
            default:
                MainActivity.refreshRowAt(this.activity, this.row, this.column);
                return;
        }
    }
}
