/*
 * A focus listener with two behaviours chosen by mode. Mode 0 forwards every focus change to
 * MainActivity.onFocusTargetFocusChange with its FocusTarget. Any other mode hides the soft
 * keyboard whenever its EditText gains focus.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class FocusListener2 implements View.OnFocusChangeListener {

        public final int mode;

        public final Activity activity;

        public final Object target;

        public FocusListener2(Activity activity, Object target, int mode) { this.mode = mode; this.activity = activity; this.target = target; }

        @Override public final void onFocusChange(View view, boolean hasFocus) {
            // Mode 0 needs activity to be a MainActivity and target to be a FocusTarget. Other
            // modes need target to be an EditText, as the casts require.
            if (mode == 0) { MainActivity.onFocusTargetFocusChange((MainActivity) activity, (FocusTarget) target, view, hasFocus); return; }
            if (hasFocus) {
                // Keep the soft keyboard hidden when the field gains focus.
                Context context = activity;
                View field = (EditText) target;
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService can return null, and then nothing is hidden. The flags value 0
                // adds no extra hide conditions.
                if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            }
        }
    }
