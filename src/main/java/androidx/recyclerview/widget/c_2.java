package androidx.recyclerview.widget;

import android.text.TextUtils;

import net.lorvalor.tv.CachedFileRecord;
import net.lorvalor.tv.DeviceCodeInfo;
import net.lorvalor.tv.TraktApiException;
import net.lorvalor.tv.TraktConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Two app records under one name. Built from a TraktConfig it is the Trakt API client, with the
 * config in payload. Built from a chat id and a name it is a chat target: chatId, and the name in
 * payload.
 */
public final class c_2 {
    public long chatId;
    public final Object payload;

    public c_2(long chatId, String name) {
        this.chatId = chatId;
        this.payload = name;
    }

    public c_2(TraktConfig config) {
        this.payload = config;
    }

    /**
     * Sends one request to the Trakt API and returns the JSON object it answers, or an empty
     * object for an empty body. Any status outside 2xx throws TraktApiException with the body and
     * the Retry-After delay. With auth the access token goes in the Authorization header.
     */
    public JSONObject request(String method, String path, JSONObject body, String accessToken, boolean auth) throws IOException, TraktApiException, JSONException {
        String text = send(method, path, body, auth ? accessToken : null);
        return TextUtils.isEmpty(text.trim()) ? new JSONObject() : new JSONObject(text);
    }

    /**
     * GET with the access token, for the endpoints that answer a JSON array.
     */
    public JSONArray getArray(String path, String accessToken) throws IOException, TraktApiException, JSONException {
        String text = send("GET", path, null, accessToken);
        return TextUtils.isEmpty(text.trim()) ? new JSONArray() : new JSONArray(text);
    }

    /**
     * Asks Trakt for a device code. expiresAtMillis keeps Trakt's expires_in in seconds and
     * nextPollMillis the time the code was made, as pollDeviceAuth reads them.
     */
    public DeviceCodeInfo requestDeviceCode() throws IOException, TraktApiException, JSONException {
        JSONObject request = new JSONObject();
        request.put("client_id", ((TraktConfig) payload).clientId);
        JSONObject response = request("POST", "/oauth/device/code", request, "", false);
        DeviceCodeInfo info = new DeviceCodeInfo();
        info.deviceCode = response.getString("device_code");
        info.userCode = response.getString("user_code");
        info.verificationUrl = response.optString("verification_url");
        info.expiresAtMillis = response.optLong("expires_in", 600L);
        info.intervalSeconds = response.optLong("interval", 5L);
        info.nextPollMillis = System.currentTimeMillis();
        return info;
    }

    /**
     * Polls once for the token of a device code. Trakt answers the waiting states with a status
     * and an empty body, so those statuses are turned into the OAuth error names that
     * pollDeviceAuth looks for: 400 authorization_pending, 429 slow_down, 410 expired_token.
     */
    public CachedFileRecord pollDeviceToken(String deviceCode) throws IOException, TraktApiException, JSONException {
        TraktConfig config = (TraktConfig) payload;
        JSONObject request = new JSONObject();
        request.put("code", deviceCode);
        request.put("client_id", config.clientId);
        request.put("client_secret", config.clientSecret);
        try {
            return parseToken(request("POST", "/oauth/device/token", request, "", false));
        } catch (TraktApiException e) {
            String reason;
            switch (e.statusCode) {
                case 400: reason = "authorization_pending"; break;
                case 429: reason = "slow_down"; break;
                case 410: reason = "expired_token"; break;
                case 404: reason = "Codice Trakt non valido."; break;
                case 409: reason = "Codice Trakt gia' usato."; break;
                case 418: reason = "Codice Trakt rifiutato: l'autorizzazione e' stata negata."; break;
                default: throw e;
            }
            throw new TraktApiException(e.retryAfterMillis, e.statusCode, reason, TextUtils.isEmpty(e.body) ? reason : e.body);
        }
    }

    /**
     * remoteId is the access token, mimeType the refresh token and updatedAt the expiry in ms
     * (created_at plus expires_in, both in seconds).
     */
    public static CachedFileRecord parseToken(JSONObject tokenJson) throws JSONException {
        CachedFileRecord token = new CachedFileRecord();
        token.accessToken = tokenJson.getString("access_token");
        token.refreshToken = tokenJson.optString("refresh_token");
        long createdAt = tokenJson.optLong("created_at", System.currentTimeMillis() / 1000L);
        token.expiresAtMs = (createdAt + tokenJson.optLong("expires_in", 0L)) * 1000L;
        return token;
    }

    public String send(String method, String path, JSONObject body, String accessToken) throws IOException, TraktApiException {
        TraktConfig config = (TraktConfig) payload;
        HttpURLConnection connection = (HttpURLConnection) new URL(config.baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("trakt-api-version", "2");
            connection.setRequestProperty("trakt-api-key", config.clientId);
            if (!TextUtils.isEmpty(accessToken)) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = stream.read(chunk)) != -1) buffer.write(chunk, 0, read);
                    text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            if (status < 200 || status >= 300) {
                long retryAfterMs = 0L;
                try { retryAfterMs = Long.parseLong(connection.getHeaderField("Retry-After").trim()) * 1000L; } catch (Exception ignored) {}
                String detail = "";
                try { detail = new JSONObject(text).optString("error_description", new JSONObject(text).optString("error")); } catch (Exception ignored) {}
                throw new TraktApiException(retryAfterMs, status, "Trakt HTTP " + status + (TextUtils.isEmpty(detail) ? "" : ": " + detail), text);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }
}
