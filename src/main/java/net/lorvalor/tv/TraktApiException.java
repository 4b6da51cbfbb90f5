/*
 * A checked exception carrying a Trakt HTTP status, the response body and a retry delay. A null
 * body becomes empty and a negative delay is clamped to 0 (for example -500 becomes 0). At
 * construction, only a status of 0 or of 500 and above is logged as a warning.
 */
package net.lorvalor.tv;

import android.util.Log;

public final class TraktApiException extends Exception {
    public final int statusCode;
    public final String body;
    public final long retryAfterMillis;

    public TraktApiException(int statusCode, String message, String body) {
        this(0L, statusCode, message, body);
    }

    public TraktApiException(long retryAfterMillis, int statusCode, String message, String body) {
        super(message);
        this.statusCode = statusCode;
        this.body = body == null ? "" : body;
        this.retryAfterMillis = Math.max(0L, retryAfterMillis);
        if (statusCode >= 500 || statusCode == 0) {
            Log.w("LorvalorTraktApi", "API error " + statusCode + ": " + message);
        }
    }
}
