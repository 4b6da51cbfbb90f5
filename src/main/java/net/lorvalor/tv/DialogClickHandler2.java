/*
 * Forwards a dialog button press to a handler chosen by mode, casting the stored activity and
 * payload to the types that handler takes. The dialog and the pressed button index are passed on
 * unchanged, so each handler decides what the button means.
 */
package net.lorvalor.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The payload type depends on mode: 0 DatabaseCandidateInfo, 1 UserIdentity, 2 DownloadRecord, 3
 * TextView, 4 UpdateInfo, 5 EditText, 6 ArrayList, anything else SharedPreferences. Modes 0–6 need
 * a MainActivity and the default needs a MusicPlayerActivity. A mismatch fails the cast only when
 * the button is pressed.
 */
public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    /**
     * Set once in the constructor, it alone decides both the handler and the casts applied to
     * activity and payload.
     */
    public final int mode;
    public final Activity activity;
    /**
     * Held as Object so one listener class can carry any of the eight payload types. Nothing
     * checks the type until onClick runs.
     */
    public final Object payload;

    public DialogClickHandler2(Activity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each case returns right after its call, so exactly one handler runs per press.
        switch (mode) {
            case 0:
                MainActivity.onServerDialogChoice((MainActivity) activity, (DatabaseCandidateInfo) payload, dialog, which);
                return;
            case 1:
                MainActivity.onUserDialogChoice((MainActivity) activity, (UserIdentity) payload, dialog, which);
                return;
            case 2:
                DownloadRecord item = (DownloadRecord) payload;
                MainActivity.onDownloadDialogChoice((MainActivity) activity, item, dialog, which);
                return;
            case 3:
                MainActivity.onTextDialogChoice((MainActivity) activity, (TextView) payload, dialog, which);
                return;
            case 4:
                UpdateInfo info = (UpdateInfo) payload;
                MainActivity.onUpdateDialogChoice((MainActivity) activity, info, dialog, which);
                return;
            case 5:
                EditText editText = (EditText) payload;
                MainActivity.onEditTextDialogChoice((MainActivity) activity, editText, dialog, which);
                return;
            case 6:
                ArrayList actions = (ArrayList) payload;
                MainActivity.onActionListDialogChoice((MainActivity) activity, actions, dialog, which);
                return;
            // Every mode outside 0 to 6, including negative ones, lands here and goes to
            // MusicPlayerActivity instead of MainActivity.
            default:
                SharedPreferences preferences = (SharedPreferences) payload;
                MusicPlayerActivity.onDlnaDialogChoice((MusicPlayerActivity) activity, preferences, dialog, which);
                return;
        }
    }
}
