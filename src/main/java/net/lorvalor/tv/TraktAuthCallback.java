/*
 * Receives Trakt device-login events and moves each one onto the main thread by posting a task to
 * the activity's main handler, so view updates run there. It holds the dialog's views and two
 * string arrays so every posted task works on the same dialog. showDeviceCode fills in the code
 * screen, onProgress updates the status view, and onError and onResult each hand the dialog and
 * result view to their task.
 */
package net.lorvalor.tv;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class TraktAuthCallback implements AuthListener {
    public final MainActivity activity;
    public final String[] primaryText;
    public final String[] secondaryText;
    public final TextView urlView;
    public final TextView codeView;
    public final TextView statusView;
    public final ImageView qrView;
    public final Button openButton;
    public final Button cancelButton;
    public final AlertDialog dialog;
    public final TextView resultView;

    public TraktAuthCallback(MainActivity mainActivity, String[] strArr, String[] strArr2, TextView textView, TextView textView2, TextView textView3, ImageView imageView, Button button, Button button2, AlertDialog alertDialog, TextView textView4) {
        this.activity = mainActivity;
        this.primaryText = strArr;
        this.secondaryText = strArr2;
        this.urlView = textView;
        this.codeView = textView2;
        this.statusView = textView3;
        this.qrView = imageView;
        this.openButton = button;
        this.cancelButton = button2;
        this.dialog = alertDialog;
        this.resultView = textView4;
    }

    @Override
    public final void onError(String message) {
        this.activity.main.post(new UiActionTask(this, this.dialog, this.resultView, this.statusView, message, 13));
    }

    @Override
    public final void onProgress(String message) {
        this.activity.main.post(new UiTaskRunnable(this, this.statusView, message, 16));
    }

    @Override
    public final void onResult(TraktAccount account) {
        this.activity.main.post(new androidx.media3.exoplayer.source.preload.b_2(this, this.dialog, this.resultView, account, 16));
    }

    public final void showDeviceCode(DeviceCodeInfo deviceCodeInfo) {
        // TraktBackgroundTask calls this right after the device code is saved and before polling
        // starts, so the code is on screen while the poll runs.
        this.activity.main.post(new TraktAuthRunnable(this, this.primaryText, deviceCodeInfo, this.secondaryText, this.urlView, this.codeView, this.statusView, this.qrView, this.openButton, this.cancelButton));
    }
}
