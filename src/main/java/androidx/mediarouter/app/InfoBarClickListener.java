package androidx.mediarouter.app;

import android.view.View;

import net.lorvalor.tv.InfoPanel;

/**
 * An app click listener under a mediarouter name: a click on the player's info bar closes it, as
 * OK does, and gives focus back to the controls.
 */
public final class InfoBarClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public InfoBarClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        ((InfoPanel) target).hideInfo("panel_click", true);
    }
}
