/*
 * Runnable that later applies a text and an integer value to a TextView by calling one of two
 * static MainActivity label setters, chosen by the mode given at construction.
 */
package net.lorvalor.tv;

import android.widget.TextView;

public final class ViewTextUpdater implements Runnable {
    public final int mode;
    public final TextView view;
    public final String text;
    public final int value;

    /**
     * Nothing is validated here; a null view or text is forwarded as is to the chosen setter.
     */
    public ViewTextUpdater(TextView view, String text, int value, int mode) {
        this.mode = mode;
        this.view = view;
        this.text = text;
        this.value = value;
    }

    @Override
    public final void run() {
        // Mode 0 calls setPercentLabel. Every other mode value, not only 1, falls through to
        // setSecondsLabel.
        switch (mode) {
            case 0:
                MainActivity.setPercentLabel(view, text, value);
                break;
            default:
                MainActivity.setSecondsLabel(view, text, value);
                break;
        }
    }
}
