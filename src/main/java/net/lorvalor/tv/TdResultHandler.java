/*
 * BiConsumer that takes a TDLib result and a Throwable and routes them, together with a captured
 * button and text field, to one of two MainActivity handlers.
 */
package net.lorvalor.tv;

import android.widget.Button;
import android.widget.EditText;

import java.util.function.BiConsumer;

import org.drinkless.tdlib.TdApi;

public final class TdResultHandler implements BiConsumer {
    public final int kind;
    public final MainActivity activity;
    public final Button button;
    public final EditText editText;
    public TdResultHandler(int kind, Button button, EditText editText, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
        this.editText = editText;
    }
    @Override
    public final void accept(Object object, Object throwable) {
        // Kind 0 goes to onTdPrimaryResult and any other kind to onTdSecondaryResult. Both
        // arguments are cast unchecked, so they must be a TdApi.Object and a Throwable, or null.
        switch (kind) {
            default:
                MainActivity.onTdSecondaryResult(activity, button, editText, (TdApi.Object) object, (Throwable) throwable);
                break;
            case 0:
                MainActivity.onTdPrimaryResult(activity, button, editText, (TdApi.Object) object, (Throwable) throwable);
                break;
        }
    }
}
