/*
 * A deferred UI update that carries an owner, two objects, a long and a text value, and dispatches
 * on kind. Kind 0 applies a loaded bitmap itself; kinds 1 to 5 forward to MainActivity or
 * PlayerActivity handlers, with number passed on as a sequence. Each typed constructor fixes one
 * kind and places its arguments in the shared fields in the layout its case reads; the general
 * constructor leaves that pairing to the caller.
 */
package net.lorvalor.tv;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class UiUpdateRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final long number;
    public final Object text;

    /**
     * The only way to build kinds 0 and 2, which have no typed constructor; the arguments must
     * match the casts in the chosen case.
     */
    public UiUpdateRunnable(Object owner, Object first, Object second, long number, Object text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.number = number;
        this.text = text;
    }

    public UiUpdateRunnable(MainActivity owner, long number, String second, AlertDialog loading, MediaEntry item) {
        this.kind = 1;
        this.owner = owner;
        this.number = number;
        this.text = second;
        this.first = loading;
        this.second = item;
    }

    public UiUpdateRunnable(MainActivity status, Button first, String text, TextView second, long number) {
        this.kind = 3;
        this.owner = status;
        this.first = first;
        this.text = text;
        this.second = second;
        this.number = number;
    }

    public UiUpdateRunnable(PlayerActivity activity, ArrayList snapshot, ArrayList attempts, String label, long sequence) {
        this.kind = 4;
        this.owner = activity;
        this.first = snapshot;
        this.second = attempts;
        this.text = label;
        this.number = sequence;
    }

    public UiUpdateRunnable(PlayerActivity activity, String label, String url, ArrayList snapshot, long sequence) {
        this.kind = 5;
        this.owner = activity;
        this.text = label;
        this.first = url;
        this.second = snapshot;
        this.number = sequence;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ImageCacheLoader target = (ImageCacheLoader) owner;
                List<ImageView> targets = (List<ImageView>) first;
                Bitmap bitmap = (Bitmap) second;
                long sequence = number;
                String key = (String) text;
                // The bitmap is applied only if the loader is not cancelled and no newer load has
                // started: generation must still equal the number captured when this update was
                // made. For example, if 4 was captured but generation is now 5, the update is
                // dropped.
                if (targets != null && bitmap != null && !target.cancelled && sequence == target.generation.get()) {
                    for (ImageView v : targets) {
                        // Only views whose tag still equals the cache key receive the bitmap, so a
                        // view rebound to another image in the meantime keeps that image.
                        if (key.equals(v.getTag())) v.setImageBitmap(bitmap);
                    }
                }
            } break;
            case 1: {
                MainActivity status = (MainActivity) owner;
                long sequence = number;
                String label = (String) text;
                AlertDialog progress = (AlertDialog) first;
                MediaEntry entry = (MediaEntry) second;
                MainActivity.onEntryDialogResult(status, sequence, label, progress, entry);
                break;
            }
            case 2: {
                MainActivity parent = (MainActivity) owner;
                MediaEntry child = (MediaEntry) first;
                TextView subtitle = (TextView) second;
                long sequence = number;
                LinearLayout content = (LinearLayout) text;
                MainActivity.bindEntryDetails(parent, child, subtitle, sequence, content);
                break;
            }
            case 3: {
                MainActivity status = (MainActivity) owner;
                Button button = (Button) first;
                String progress = (String) text;
                TextView label = (TextView) second;
                MainActivity.updateButtonStatus(status, button, progress, label, number);
                break;
            }
            case 4: {
                PlayerActivity activity = (PlayerActivity) owner;
                ArrayList snapshot = (ArrayList) first;
                ArrayList attempts = (ArrayList) second;
                String label = (String) text;
                long sequence = number;
                PlayerActivity.dispatchRequestLibraryBotAndPlay(activity, snapshot, attempts, label, sequence);
            } break;
            // Kind 5 and any other value land here, reading first as the URL and second as the
            // snapshot list.
            default: {
                PlayerActivity activity = (PlayerActivity) owner;
                String label = (String) text;
                String url = (String) first;
                ArrayList snapshot = (ArrayList) second;
                long sequence = number;
                PlayerActivity.dispatchPrepareVlcUrlAndStart(activity, label, url, snapshot, sequence);
            }
        }
    }
}
