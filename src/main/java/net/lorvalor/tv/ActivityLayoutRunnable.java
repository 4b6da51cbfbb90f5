/*
 * Deferred call that, when run, passes its stored activity, layout, entry and list to
 * MainActivity. Kind 0 calls showEntryList and any other kind calls updateEntryList. All fields
 * are fixed at construction, so the runnable can be posted and run later.
 */
package net.lorvalor.tv;

import android.widget.LinearLayout;

import java.util.List;

public final class ActivityLayoutRunnable implements Runnable {
	public final MainActivity activity;
	public final List list;
	public final MediaEntry item;
	public final LinearLayout layout;
	public final int kind;

	public ActivityLayoutRunnable(MainActivity owner, LinearLayout target, MediaEntry entry, List entries, int tag) {
		kind = tag;
		activity = owner;
		layout = target;
		item = entry;
		list = entries;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				MainActivity.showEntryList(activity, layout, item, this.list);
				break;
			}
			default: {
				MainActivity.updateEntryList(activity, layout, item, this.list);
				break;
			}
		}
	}
}
