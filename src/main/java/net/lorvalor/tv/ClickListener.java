/*
 * Sends a view click to one of seven branches picked by kind. Each branch casts the stored target
 * and payload to the types its handler expects. Kinds 0 to 3 call MainActivity handlers, kind 5
 * calls a MusicPlayerActivity handler and any other value runs a PlayerActivity dialog action.
 */
package net.lorvalor.tv;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Click listener that dispatches to one of several handlers by kind.
 */
public final class ClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The caller must pair kind with matching target and payload types. A mismatch is not caught
     * here and only fails with a ClassCastException when the view is clicked.
     */
    public ClickListener(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                MainActivity.onCheckBoxToggleClick((MainActivity) target, (CheckBox) payload, v);
                break;
            case 1:
                MainActivity.onPreferenceButtonClick((MainActivity) target, (SharedPreferences) payload, v);
                break;
            case 2:
                MainActivity.onUserIdentityClick((MainActivity) target, (UserIdentity) payload, v);
                break;
            case 3:
                MainActivity.onProgressActionClick((MainActivity) target, (ProgressBar) payload, v);
                break;
            case 4: {
                // Kind 4 is handled here rather than in a handler. It expects a TraktAuthCallback
                // target and a String array payload, copies the array's first element to the
                // clipboard and then shows a short toast.
                TraktAuthCallback callback = (TraktAuthCallback) target;
                String code = ((String[]) payload)[0];
                MainActivity activity = callback.activity;
                activity.copyTextToClipboard("Codice Trakt", code);
                Toast.makeText(activity, "Codice copiato.", Toast.LENGTH_SHORT).show();
                break;
            }
            case 5:
                MusicPlayerActivity.onControlButtonClicked((MusicPlayerActivity) target, (String) payload, v);
                break;
            default:
                PlayerActivity.invokeInfoDialogAction((PlayerActivity) target, (AlertDialog) payload, v);
                break;
        }
    }
}
