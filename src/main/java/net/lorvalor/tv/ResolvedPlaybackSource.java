/*
 * Immutable playback target in which an empty or null title or MIME type falls back to a default,
 * while the URI is stored as given.
 */
package net.lorvalor.tv;

import android.net.Uri;
import android.text.TextUtils;

public final class ResolvedPlaybackSource {
    public final Uri uri;
    public final String title;
    public final String mimeType;

    public ResolvedPlaybackSource(Uri uri, String title, String mimeType) {
        this.uri = uri;
        this.title = TextUtils.isEmpty(title) ? "Stream Telegram" : title;
        this.mimeType = TextUtils.isEmpty(mimeType) ? "video/*" : mimeType;
    }
}
