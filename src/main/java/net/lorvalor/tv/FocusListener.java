/*
 * Reacts to focus changes by kind. Kind 0 restyles a grid cell through its adapter, kind 1 passes
 * the change to a PlayerActivity handler and any other kind swaps in an InfoPanel background.
 */
package net.lorvalor.tv;

import android.view.View;

/**
 * Focus listener that dispatches to one of several handlers by kind.
 */
public final class FocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Object data;

    public FocusListener(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0:
                MediaGridAdapter adapter = (MediaGridAdapter) data;
                v.setBackground(adapter.focusDrawable(hasFocus));
                // A focused cell gets elevation scaleDp(10) and grows to 1.035 scale over 120 ms.
                // Losing focus returns it to scaleDp(1) and scale 1.0.
                v.setElevation(adapter.scaleDp(hasFocus ? 10 : 1));
                v.animate()
                    .scaleX(hasFocus ? 1.035f : 1.0f)
                    .scaleY(hasFocus ? 1.035f : 1.0f)
                    .setDuration(120L)
                    .start();
                break;
            case 1:
                PlayerActivity.runBindProgressBarFocus((PlayerActivity) data, v, hasFocus);
                break;
            default:
                v.setBackground(((InfoPanel) data).createBackground(hasFocus));
                break;
        }
    }
}
