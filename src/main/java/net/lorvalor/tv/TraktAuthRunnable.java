/*
 * Runnable with two jobs chosen by mode. In mode 0 it forwards layout views, a TraktSyncManager
 * and an array of runnables to MainActivity.runTraktAuth. In mode 1 it shows a device code for
 * Trakt sign-in: it writes the verification URL and user code into single-slot arrays shared with
 * its caller and displays the code. It then sets instructions that depend on whether the activity
 * is on a phone surface, draws a QR code when it is not, and wires two buttons to handlers that
 * receive those same arrays.
 */
package net.lorvalor.tv;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class TraktAuthRunnable implements Runnable {
    public final int mode;
    // Untyped slots hold different objects depending on the mode.
    public final Object owner;
    public final Object lines;
    public final Object account;
    public final Object codes;
    public final TextView codeText;
    public final View qrView;
    public final TextView hintText;
    public final Object qrImage;
    public final Button firstButton;
    public final Button secondButton;
    /**
     * Mode 1 constructor. lines and codes each need at least one slot, because run() writes index
     * 0 of both. qrView here is a TextView that carries instructions, not an image.
     */
    public TraktAuthRunnable(TraktAuthCallback owner, String[] lines, DeviceCodeInfo account, String[] codes, TextView codeText, TextView qrView, TextView hintText, ImageView qrImage, Button firstButton, Button secondButton) {
        this.mode = 1;
        this.owner = owner;
        this.lines = lines;
        this.account = account;
        this.codes = codes;
        this.codeText = codeText;
        this.qrView = qrView;
        this.hintText = hintText;
        this.qrImage = qrImage;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }
    
    /**
     * Mode 0 constructor. Parameter names don't match what is stored, for example hintText
     * receives a Button and qrImage a Runnable array. run() casts each slot back to these exact
     * types.
     */
    public TraktAuthRunnable(MainActivity owner, LinearLayout lines, TraktSyncManager codes, ProgressBar qrView, TextView codeText, LinearLayout account, Button firstButton, Button secondButton, Button hintText, Runnable[] qrImage) {
        this.mode = 0;
        this.owner = owner;
        this.lines = lines;
        this.codes = codes;
        this.qrView = qrView;
        this.codeText = codeText;
        this.account = account;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.hintText = hintText;
        this.qrImage = qrImage;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Button hintText = (Button) this.hintText;
                Runnable[] qrImage = (Runnable[]) this.qrImage;
                LinearLayout lines = (LinearLayout) this.lines;
                TraktSyncManager codes = (TraktSyncManager) this.codes;
                ProgressBar qrView = (ProgressBar) this.qrView;
                TextView codeText = this.codeText;
                LinearLayout account = (LinearLayout) this.account;
                Button firstButton = this.firstButton;
                Button secondButton = this.secondButton;
                MainActivity.runTraktAuth((MainActivity) owner, lines, codes, qrView, codeText, account, firstButton, secondButton, hintText, qrImage);
                break;
            }
            default: {
                ImageView qrImage = (ImageView) this.qrImage;
                TraktAuthCallback owner = (TraktAuthCallback) this.owner;
                DeviceCodeInfo account = (DeviceCodeInfo) this.account;
                // account must be non-null, since its fields are read without a check.
                String verificationUrl = account.verificationUrl;
                String[] lines = (String[]) this.lines;
                // Writing into index 0 instead of replacing the array lets the caller and the
                // button handlers created below see the new URL and code through the same array
                // objects.
                lines[0] = verificationUrl;
                String userCode = account.userCode;
                String[] codes = (String[]) this.codes;
                codes[0] = userCode;
                TextView codeView = this.codeText;
                codeView.setText(userCode);
                codeView.setVisibility(View.VISIBLE);
                MainActivity activity = owner.activity;
                boolean phoneSurface = activity.phoneSurface;
                TextView qrView = (TextView) this.qrView;
                TextView hintText = this.hintText;
                // The phone branch shows copy-and-paste instructions and draws no QR code. The
                // other branch puts the verification URL into the text and tries to render that
                // URL as a QR image.
                if (phoneSurface) {
                    qrView.setText("Copia questo codice. Quando Trakt te lo chiede, incollalo nel campo codice.");
                    hintText.setText("Quando Trakt mostra Woohoo, torna indietro a Lorvalor: il collegamento verra' completato automaticamente.");
                } else {
                    qrView.setText("Scansiona il QR dal telefono oppure vai su " + account.verificationUrl + " e inserisci questo codice.");
                    hintText.setText("Dopo l'autorizzazione Lorvalor aggiorna da solo lo stato dell'account.");
                    // The QR bitmap is requested at 260 dp, converted by activity.dp. If
                    // generation throws, setImageBitmap is never reached, so the image stays as it
                    // was and the hint switches to the manual-code message.
                    try {
                        qrImage.setImageBitmap(activity.createQrBitmap(account.verificationUrl, activity.dp(260)));
                    } catch (Exception ignored) {
                        hintText.setText("QR non generato: usa il codice manuale.");
                    }
                }
                // Both buttons become visible in either branch. Their handlers receive the owner
                // and the shared arrays (the second handler gets both codes and lines), and the
                // arrays were filled above before the buttons were shown.
                View firstButton = this.firstButton;
                firstButton.setVisibility(View.VISIBLE);
                firstButton.setOnClickListener(new ClickListener(owner, codes, 4));
                View secondButton = this.secondButton;
                secondButton.setVisibility(View.VISIBLE);
                secondButton.setOnClickListener(new ClickHandler(owner, codes, lines, 5));
            }
        }
    }
}
