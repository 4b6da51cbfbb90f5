/*
 * Adapts a TDLib result callback. accept forwards the request code, button, throwable, activity
 * and result object to one of two MainActivity handlers. The two constructors differ only in
 * parameter order, and that order sets the mode: (activity, requestCode, button) gives mode 0 and
 * handleTdButtonResult, while (activity, button, requestCode) gives mode 1 and
 * handleTdButtonReply.
 */
package net.lorvalor.tv;

import android.widget.Button;

import java.util.function.BiConsumer;

import org.drinkless.tdlib.TdApi;

/** Inoltra a MainActivity il risultato di una richiesta TDLib legata a un pulsante. */
public final class TdResultCallback implements BiConsumer<TdApi.Object, Throwable> {
    public final int mode;
    public final MainActivity activity;
    public final Button button;
    public final int requestCode;

    public TdResultCallback(MainActivity activity, int requestCode, Button button) {
        this.mode = 0;
        this.activity = activity;
        this.requestCode = requestCode;
        this.button = button;
    }

    public TdResultCallback(MainActivity activity, Button button, int requestCode) {
        this.mode = 1;
        this.activity = activity;
        this.button = button;
        this.requestCode = requestCode;
    }

    @Override public void accept(TdApi.Object t, Throwable throwable) {
        switch (mode) {
            case 0:
                MainActivity.handleTdButtonResult(requestCode, button, throwable, activity, t);
                break;
            default:
                MainActivity.handleTdButtonReply(requestCode, this.button, throwable, activity, t);
                break;
        }
    }
}
