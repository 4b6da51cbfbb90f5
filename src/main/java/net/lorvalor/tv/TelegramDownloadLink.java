/*
 * Immutable Telegram download description. The refs list and the channel are kept as given, while
 * an empty or null title or MIME type is replaced by a default.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.ArrayList;

public final class TelegramDownloadLink
{
    public final ArrayList<ChatTarget2> refs;
    public final String mimeType;
    public final String channel;
    public final String title;

    public TelegramDownloadLink(final ArrayList<ChatTarget2> refs, final String channel, final String title, final String mimeType) {
        this.channel = channel;
        this.title = (TextUtils.isEmpty(title) ? "Stream Telegram" : title);
        this.mimeType = (TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType);
        this.refs = refs;
    }
}
