/*
 * Click listener for a panel with a title text, a progress bar, a message text, a container and
 * three buttons, which routes each click to one of seven static MainActivity handlers. All views
 * are captured at construction. They go, in one fixed order and followed by the clicked view, to
 * whichever handler the mode selects. Because every handler gets the full set, a handler can
 * update any part of the panel, not just the clicked view.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ThreeButtonClickListener implements View.OnClickListener {
    /**
     * Handler index: 0 to 5 select the matching handler, and any other value, including 6, selects
     * the last one.
     */
    public final int mode;
    public final MainActivity activity;
    public final TextView titleText;
    public final ProgressBar progress;
    public final TextView messageText;
    public final LinearLayout container;
    /**
     * The three buttons are always passed as first, second and third, whichever one was clicked.
     * The clicked button is known only from the view argument.
     */
    public final Button firstButton;
    public final Button secondButton;
    public final Button thirdButton;
    public ThreeButtonClickListener(MainActivity activity, TextView titleText, ProgressBar progress, TextView messageText, LinearLayout container, Button firstButton, Button secondButton, Button thirdButton, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.titleText = titleText;
        this.progress = progress;
        this.messageText = messageText;
        this.container = container;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override
    public final void onClick(View view) {
        // Every case copies the same fields into locals before the call, and the copies change
        // nothing. A new case needs only the matching handler call with the same argument order.
        switch (mode) {
            case 0:
                Button secondButton = this.secondButton;
                Button thirdButton = this.thirdButton;
                TextView titleText = this.titleText;
                ProgressBar progress = this.progress;
                TextView messageText = this.messageText;
                LinearLayout container = this.container;
                Button firstButton = this.firstButton;
                MainActivity.onThreeButtonClick0(activity, titleText, progress, messageText, container, firstButton, secondButton, thirdButton, view);
                break;
            case 1:
                secondButton = this.secondButton;
                thirdButton = this.thirdButton;
                titleText = this.titleText;
                progress = this.progress;
                messageText = this.messageText;
                container = this.container;
                firstButton = this.firstButton;
                MainActivity.onThreeButtonClick1(activity, titleText, progress, messageText, container, firstButton, secondButton, thirdButton, view);
                break;
            case 2:
                secondButton = this.secondButton;
                thirdButton = this.thirdButton;
                titleText = this.titleText;
                progress = this.progress;
                messageText = this.messageText;
                container = this.container;
                firstButton = this.firstButton;
                MainActivity.onThreeButtonClick2(activity, titleText, progress, messageText, container, firstButton, secondButton, thirdButton, view);
                break;
            case 3:
                secondButton = this.secondButton;
                thirdButton = this.thirdButton;
                titleText = this.titleText;
                progress = this.progress;
                messageText = this.messageText;
                container = this.container;
                firstButton = this.firstButton;
                MainActivity.onThreeButtonClick3(activity, titleText, progress, messageText, container, firstButton, secondButton, thirdButton, view);
                break;
            case 4:
                secondButton = this.secondButton;
                thirdButton = this.thirdButton;
                titleText = this.titleText;
                progress = this.progress;
                messageText = this.messageText;
                container = this.container;
                firstButton = this.firstButton;
                MainActivity.onThreeButtonClick4(activity, titleText, progress, messageText, container, firstButton, secondButton, thirdButton, view);
                break;
            case 5:
                secondButton = this.secondButton;
                thirdButton = this.thirdButton;
                titleText = this.titleText;
                progress = this.progress;
                messageText = this.messageText;
                container = this.container;
                firstButton = this.firstButton;
                MainActivity.onThreeButtonClick5(activity, titleText, progress, messageText, container, firstButton, secondButton, thirdButton, view);
                break;
            // Mode 6 and out-of-range values such as 7 or -1 end up in the seventh handler.
            default:
                secondButton = this.secondButton;
                thirdButton = this.thirdButton;
                titleText = this.titleText;
                progress = this.progress;
                messageText = this.messageText;
                container = this.container;
                firstButton = this.firstButton;
                MainActivity.onThreeButtonClick6(activity, titleText, progress, messageText, container, firstButton, secondButton, thirdButton, view);
        }
    }
}
