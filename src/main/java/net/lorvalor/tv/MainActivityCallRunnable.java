/*
 * Deferred call into MainActivity whose target depends on the constructor that built it. The
 * (owner, long, entry, text) form sets kind 0 and runs runEntryTask, and the (owner, entry, long,
 * text) form sets kind 1 and runs completeEntryTask, both with the same stored arguments.
 */
package net.lorvalor.tv;

public final class MainActivityCallRunnable implements Runnable {
	public final MainActivity activity;
	public final MediaEntry item;
	public final String path;
	public final long position;
	public final int kind;

	public MainActivityCallRunnable(MainActivity owner, long size, MediaEntry entry, String text) {
		kind = 0;
		activity = owner;
		position = size;
		item = entry;
		path = text;
	}

	public MainActivityCallRunnable(MainActivity owner, MediaEntry entry, long size, String text) {
		kind = 1;
		activity = owner;
		item = entry;
		position = size;
		path = text;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				MainActivity.runEntryTask(activity, position, item, path);
				break;
			case 1:
				MainActivity.completeEntryTask(activity, position, item, path);
				break;
		}
	}
}
