/*
 * Builds a Trakt client configuration from saved settings. fromPreferences reads the client id and
 * an encrypted secret, decrypts the secret, and returns a filled config only when both values are
 * non-empty. If the secret cannot be decrypted, it logs a warning and returns an empty config, so
 * isConfigured reports false.
 */
package net.lorvalor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public final class TraktConfig {
    public String clientId;
    public String clientSecret;
    /** Where the client sends its requests; the setting trakt_api_base_url can point it elsewhere. */
    public String baseUrl = "https://api.trakt.tv";

    public TraktConfig(String str, String str2) {
        // A null id becomes an empty string; both values are stored trimmed.
        this.clientId = str == null ? "" : str.trim();
        this.clientSecret = str2.trim();
    }

    public static TraktConfig fromPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lorvalor_tv_settings", Context.MODE_PRIVATE);
        String clientId = prefs.getString("trakt_client_id", "");
        String secretCipher = prefs.getString("trakt_client_secret_cipher", "");
        String clientSecret = "";
        if (!TextUtils.isEmpty(secretCipher)) {
            try {
                // A failure here leaves clientSecret empty, so the check below falls through to
                // the empty config.
                clientSecret = TvStreamingSupport.decryptToken(secretCipher);
            } catch (Exception e) {
                Log.w("LorvalorTraktConfig", "Secret Trakt manuale non leggibile", e);
            }
        }
        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)) {
            TraktConfig config = new TraktConfig(clientId, clientSecret);
            config.baseUrl = prefs.getString("trakt_api_base_url", config.baseUrl);
            return config;
        }
        return new TraktConfig("", "");
    }

    public boolean isConfigured() {
        return !TextUtils.isEmpty(this.clientId) && !TextUtils.isEmpty(this.clientSecret);
    }

    public TraktConfig() {
        this.clientId = "";
        this.clientSecret = "";
    }

}
