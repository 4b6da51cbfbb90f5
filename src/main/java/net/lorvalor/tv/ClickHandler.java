/*
 * Dispatches a button click to one of several static handlers on MainActivity, choosing the
 * handler by the integer kind fixed at construction and casting the three untyped fields to the
 * types that handler expects. Kinds 0 through 4 forward the fields and the clicked view. Any other
 * kind treats target as a TraktAuthCallback: it copies a code on phone layouts and then opens a
 * URL in the browser.
 */
package net.lorvalor.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Selects the branch in onClick; the casts of target, extra and value only hold when kind
     * matches what the creator passed in, otherwise onClick throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object extra;
    public final Object value;

    public ClickHandler(Object target, Object extra, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MainActivity.populateRowsLambda((MainActivity) target, (Button) extra, (String) value, view);
                return;
            case 1:
                MainActivity.playInternalLambda((MainActivity) target, (MediaEntry) extra, (String) value, view);
                return;
            case 2:
                MainActivity.promptTelegramPhoneScreenLambda((MainActivity) target, (SharedPreferences) extra, (TextView) value, view);
                return;
            case 3:
                MainActivity.promptTraktTokenPhoneScreenLambda((MainActivity) target, (TraktSyncManager) extra, (TextView) value, view);
                return;
            case 4:
                MainActivity.debugFileCopyLinkLambda((MainActivity) target, (int[]) extra, (ArrayList) value, view);
                return;
            default: {
                // In this branch extra is a String array whose first element is the code, and
                // value is a String array whose first element is the URL to open; an empty array
                // throws ArrayIndexOutOfBoundsException.
                String[] urls = (String[]) value;
                MainActivity activity = ((TraktAuthCallback) target).activity;
                // Sul telefono copia prima il codice, poi apre la pagina di autorizzazione.
                if (activity.phoneSurface) {
                    activity.copyTextToClipboard("Codice Trakt", ((String[]) extra)[0]);
                    Toast.makeText(activity, "Codice copiato. Dopo Woohoo torna in Lorvalor.", Toast.LENGTH_LONG).show();
                }
                // Any failure to start the view intent, such as no app able to handle the URL, is
                // caught and shown as a toast instead of crashing.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[0])));
                } catch (Exception e) {
                    Toast.makeText(activity, "Browser non disponibile.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
