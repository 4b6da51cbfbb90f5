/*
 * Dispatches a click on an action view to one of MainActivity's static text actions, chosen by the
 * index fixed at construction and applied to the stored text value and the clicked view.
 */
package net.lorvalor.tv;

import android.view.View;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int actionIndex;
    public final MainActivity activity;
    public final String value;

    public ActionClickListener2(MainActivity activity, String value, int actionIndex) {
        this.actionIndex = actionIndex;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        // Indices 0 to 4 each pick one specific action; any other index, including negative ones,
        // falls through to sharing the text.
        switch (actionIndex) {
            case 0 -> MainActivity.openTextAsTelegramLink(activity, value, view);

            case 1 -> MainActivity.searchText(activity, value, view);

            case 2 -> MainActivity.copyText(activity, value, view);

            case 3 -> MainActivity.openTextWithApp(activity, value, view);

            case 4 -> MainActivity.showTextQr(activity, value, view);

            default -> MainActivity.shareText(activity, value, view);
        }
    }
}
