/*
 * Deferred call to one of two PlayerActivity actions, using the same captured list, url, title,
 * position and label. The two constructors differ only in the order of the String label and the
 * long position, and that order alone sets the mode. Label before position gives mode 0, which
 * calls dispatchRetryHeavyMkvIntroAfterError. Position before label gives mode 1, which calls
 * invokeRequestLibraryBotAndPlay.
 */
package net.lorvalor.tv;

import java.util.ArrayList;

public final class PlayerTask3 implements Runnable {
		public final PlayerActivity activity;
		public final ArrayList entries;
		public final String url;
		public final String title;
		public final long position;
		public final String label;
		public final int mode;

		public PlayerTask3(PlayerActivity activity, ArrayList entries, String url, String title, String label, long position) {
			this.mode = 0;
			this.activity = activity;
			this.entries = entries;
			this.url = url;
			this.title = title;
			this.label = label;
			this.position = position;
		}

		public PlayerTask3(PlayerActivity activity, ArrayList entries, String url, String title, long position, String label) {
			this.mode = 1;
			this.activity = activity;
			this.entries = entries;
			this.url = url;
			this.title = title;
			this.position = position;
			this.label = label;
		}

    @Override
    public final void run() {
			switch (this.mode) {
			case 1:
				PlayerActivity.invokeRequestLibraryBotAndPlay(this.activity, this.entries, this.url, this.title, this.position, this.label);
				break;
			default:
				PlayerActivity.dispatchRetryHeavyMkvIntroAfterError(this.activity, this.entries, this.url, this.title, this.position, this.label);
				break;
			}
		}
}
