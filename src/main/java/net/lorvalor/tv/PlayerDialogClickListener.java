/*
 * Click listener that forwards to one of two PlayerActivity static handlers. Kind 0 calls
 * dispatchShowRawMtprotoPasswordDialogClick and any other kind calls
 * dispatchShowRawMtprotoCodeDialogClick42, each given the activity, input field, confirm and
 * cancel runnables and the clicked view.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.EditText;

public final class PlayerDialogClickListener implements View.OnClickListener {
	public final PlayerActivity activity;
	public final Runnable onConfirm;
	public final Runnable onCancel;
	public final EditText input;
	public final int kind;

	public PlayerDialogClickListener(PlayerActivity owner, EditText field, Runnable confirm, Runnable cancel, int type) {
		kind = type;
		activity = owner;
		input = field;
		onConfirm = confirm;
		onCancel = cancel;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
			case 0:
				PlayerActivity.dispatchShowRawMtprotoPasswordDialogClick(activity, input, onConfirm, onCancel, view);
				break;
			default:
				PlayerActivity.dispatchShowRawMtprotoCodeDialogClick42(activity, input, onConfirm, onCancel, view);
				break;
		}
	}
}
