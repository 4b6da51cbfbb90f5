/*
 * Adapts a two-argument completion callback to MainActivity.handleTdRequestResult, passing the
 * mode, button and tag captured at construction along with the result or failure.
 */
package net.lorvalor.tv;

import android.widget.Button;

import java.util.function.BiConsumer;

import org.drinkless.tdlib.TdApi;

public final class RequestCallback implements BiConsumer {
    public final MainActivity activity;
    public final int mode;
    public final Button button;
    public final String tag;

    public RequestCallback(int mode, Button button, String tag, MainActivity activity) {
        this.activity = activity;
        this.mode = mode;
        this.button = button;
        this.tag = tag;
    }

    @Override
    public final void accept(Object value, Object failure) {
        // Both casts are unchecked until run time; a value of another type throws
        // ClassCastException here, while null passes through.
        TdApi.Object result = (TdApi.Object) value;
        Throwable error = (Throwable) failure;
        MainActivity.handleTdRequestResult(activity, mode, button, tag, result, error);
    }
}
