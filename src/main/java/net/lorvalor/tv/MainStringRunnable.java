/*
 * Runnable that carries one string to one of eight MainActivity handlers, chosen by the action
 * code. They cover a toast, an error dialog, a search query, DLNA scan and search results, a
 * title, a loading message and the status text.
 */
package net.lorvalor.tv;

public final class MainStringRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String text;

    public MainStringRunnable(MainActivity mainActivity, String str, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity.showToastMessage(this.activity, this.text);
                return;
            case 1:
                MainActivity.showErrorDialog(this.activity, this.text);
                return;
            case 2:
                MainActivity.applySearchQuery(this.activity, this.text);
                return;
            case 3:
                MainActivity.showDlnaScanResult(this.activity, this.text);
                return;
            case 4:
                MainActivity.applyMediaManagerTitle(this.activity, this.text);
                return;
            case 5:
                MainActivity.showLoadingMessage(this.activity, this.text);
                return;
            case 6:
                MainActivity.showDlnaSearchError(this.activity, this.text);
                return;
            // Codes 7 and above, and negative codes, set the status text.
            default:
                MainActivity.setStatusText(this.activity, this.text);
                return;
        }
    }
}
