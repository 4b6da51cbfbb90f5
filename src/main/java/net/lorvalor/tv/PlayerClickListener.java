/*
 * View click listener bound to a PlayerActivity. Each kind value selects one static PlayerActivity
 * handler, which receives the activity and the clicked view. This lets one class back many
 * buttons, each given a different kind.
 */
package net.lorvalor.tv;

import android.view.View;

public final class PlayerClickListener implements View.OnClickListener {
    /**
     * Fixed at construction and read on every click to pick the handler.
     */
    public final int kind;

    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity activity, int kind) {
        this.kind = kind;

        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 to 16 map one-to-one to handlers. 17 and any value outside 0 to 16 fall to
        // onPlayerClick17. Kind 4 calls dispatchSubtitleButtonClick and kind 11 calls
        // invokeRawMtprotoIntroViewClick instead of numbered handlers, so renumbering or
        // reordering cases changes what an existing button does.
        switch (kind) {
            case 0: {
                PlayerActivity.onPlayerClick0(activity, v);
                break;
            }
            case 1: {
                PlayerActivity.onPlayerClick1(activity, v);
                break;
            }
            case 2: {
                PlayerActivity.onPlayerClick2(activity, v);
                break;
            }
            case 3: {
                PlayerActivity.onPlayerClick3(activity, v);
                break;
            }
            case 4: {
                PlayerActivity.dispatchSubtitleButtonClick(activity, v);
                break;
            }
            case 5: {
                PlayerActivity.onPlayerClick5(activity, v);
                break;
            }
            case 6: {
                PlayerActivity.onPlayerClick6(activity, v);
                break;
            }
            case 7: {
                PlayerActivity.onPlayerClick7(activity, v);
                break;
            }
            case 8: {
                PlayerActivity.onPlayerClick8(activity, v);
                break;
            }
            case 9: {
                PlayerActivity.onPlayerClick9(activity, v);
                break;
            }
            case 10: {
                PlayerActivity.onPlayerClick10(activity, v);
                break;
            }
            case 11: {
                PlayerActivity.invokeRawMtprotoIntroViewClick(activity, v);
                break;
            }
            case 12: {
                PlayerActivity.onPlayerClick12(activity, v);
                break;
            }
            case 13: {
                PlayerActivity.onPlayerClick13(activity, v);
                break;
            }
            case 14: {
                PlayerActivity.onPlayerClick14(activity, v);
                break;
            }
            case 15: {
                PlayerActivity.onPlayerClick15(activity, v);
                break;
            }
            case 16: {
                PlayerActivity.onPlayerClick16(activity, v);
                break;
            }
            default: {
                PlayerActivity.onPlayerClick17(activity, v);
                break;
            }
        }
    }
}
