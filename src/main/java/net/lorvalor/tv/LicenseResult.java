/*
 * Immutable outcome of a license check with a validity flag, a user message and a reason code;
 * null message or reason becomes an empty string.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class LicenseResult {
    public final boolean valid;
    public final String message;
    public final String reason;

    public LicenseResult(String message, String reason, boolean valid) {
        this.valid = valid;
        this.message = message == null ? "" : message;
        this.reason = reason == null ? "" : reason;
    }

    /**
     * Builds an invalid result, replacing a null or empty message with the default registration
     * text and a null or empty reason with registration_required.
     */
    public static LicenseResult notRegistered(String message, String reason) {
        if (TextUtils.isEmpty(message)) {
            message = "Nessuna licenza Mediabox trovata per questo numero.\n\nLa registrazione su mediabox.example e' gratuita: registrati usando lo stesso numero di telefono con cui hai fatto login Telegram in questa app, poi torna qui e premi Controlla licenza.";
        }
        return new LicenseResult(message, TextUtils.isEmpty(reason) ? "registration_required" : reason, false);
    }
}
