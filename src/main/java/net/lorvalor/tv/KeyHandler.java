/*
 * Routes key events by kind: kinds 0 and 1 forward to PlayerActivity's handlers for the next panel
 * and the progress bar, and any other kind treats target as an InfoPanel.
 */
package net.lorvalor.tv;

import android.view.KeyEvent;
import android.view.View;

public final class KeyHandler implements View.OnKeyListener {
    public final int kind;
    public final Object target;

    public KeyHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0:
                return PlayerActivity.dispatchNextPanelKey((PlayerActivity) target, view, keyCode, event);
            case 1:
                return PlayerActivity.dispatchProgressBarKey((PlayerActivity) target, view, keyCode, event);
            default: {
                InfoPanel panel = (InfoPanel) target;
                // Only key-down events are considered: up and center/enter hide the panel with
                // different reasons and down is consumed. Every other key, and any key-up, returns
                // false so the view's default handling runs.
                boolean handled = false;
                // Su e OK vanno al pannello; giu' viene consumato senza azione.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        panel.hideInfo("panel_up", true);
                    } else if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                            return handled;
                        }
                    } else {
                        panel.hideInfo("panel_ok", true);
                    }
                    handled = true;
                }
                return handled;
            }
        }
    }
}
