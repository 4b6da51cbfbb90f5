/*
 * Runnable that turns a stored exception into a user-facing error dialog on the given Activity
 * through TvStreamingSupport.showInfoDialog. The selector picks one of five fixed prefix texts.
 * The exception's message is appended when it has one, so a message-less exception shows just the
 * prefix. Selectors 1 and the default also close the shared progress dialog first.
 */
package net.lorvalor.tv;

import android.app.Activity;

public final class PlayerErrorMessageTask implements Runnable {
    public final int selector;
    public final Activity activity;
    /**
     * Must not be null, because every branch calls getMessage on it.
     */
    public final Exception exception;

    public PlayerErrorMessageTask(Activity activity, Exception exc, int i) {
        this.selector = i;
        this.activity = activity;
        this.exception = exc;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                String message = this.exception.getMessage();
                String str = "Non riesco a preparare il player esterno:\n";
                // A null message leaves the prefix alone; for example, a message of "timeout"
                // yields the prefix followed by "timeout" on a new line.
                if (message != null) {
                    str = str.concat(message);
                }
                TvStreamingSupport.showInfoDialog(this.activity, str);
                return;
            case 1:
                // Closing the progress dialog before showing the error keeps the two dialogs from
                // stacking.
                TvStreamingSupport.dismissProgressDialog();
                String message2 = this.exception.getMessage();
                String str2 = "Non riesco a preparare lo stream locale:\n";
                if (message2 != null) {
                    str2 = str2.concat(message2);
                }
                TvStreamingSupport.showInfoDialog(this.activity, str2);
                return;
            case 2:
                // This branch uses a longer multi-line prefix and appends the message, when
                // present, after its final newline.
                StringBuilder sb = new StringBuilder("La TV non ha accettato lo stream.\n\nVerifica che sia accesa, sulla stessa rete e che supporti il formato.\n");
                String message3 = this.exception.getMessage();
                if (message3 != null) {
                    sb.append(message3);
                }
                TvStreamingSupport.showInfoDialog(this.activity, sb.toString());
                return;
            case 3:
                String message4 = this.exception.getMessage();
                String str3 = "Non riesco ad aprire il player esterno:\n";
                if (message4 != null) {
                    str3 = str3.concat(message4);
                }
                TvStreamingSupport.showInfoDialog(this.activity, str3);
                return;
            default:
                // Selector 4 and any other unlisted value close the progress dialog and then show
                // the last prefix.
                TvStreamingSupport.dismissProgressDialog();
                String message5 = this.exception.getMessage();
                String str4 = "Non riesco a preparare lo stream Telegram:\n";
                if (message5 != null) {
                    str4 = str4.concat(message5);
                }
                TvStreamingSupport.showInfoDialog(this.activity, str4);
        }
    }
}
