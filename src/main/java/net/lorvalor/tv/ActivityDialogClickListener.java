/*
 * Routes a click on an entry dialog button to one of two MainActivity handlers chosen by kind. 0
 * calls onEntryDialogSubmit and any other value calls onEntryDialogConfirm, each receiving the
 * stored activity, input field, entry and dialog plus the clicked view.
 */
package net.lorvalor.tv;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class ActivityDialogClickListener implements View.OnClickListener {
	public final MainActivity activity;
	public final AlertDialog dialog;
	public final EditText input;
	public final MediaEntry item;
	public final int kind;

	public ActivityDialogClickListener(int type, AlertDialog target, EditText field, MainActivity owner, MediaEntry entry) {
		kind = type;
		activity = owner;
		input = field;
		item = entry;
		dialog = target;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
			case 0:
				MainActivity.onEntryDialogSubmit(activity, input, item, dialog, view);
				break;
			default:
				MainActivity.onEntryDialogConfirm(activity, input, item, dialog, view);
				break;
		}
	}
}
