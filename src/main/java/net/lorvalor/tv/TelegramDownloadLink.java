package net.lorvalor.tv;

import android.text.TextUtils;

import java.util.ArrayList;

public final class TelegramDownloadLink
{
    public final ArrayList<ChatTarget2> headers;
    public final String mimeType;
    public final String source;
    public final String title;

    public TelegramDownloadLink(final ArrayList<ChatTarget2> headers, final String source, final String title, final String mimeType) {
        this.source = source;
        this.title = (TextUtils.isEmpty(title) ? "Stream Telegram" : title);
        this.mimeType = (TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType);
        this.headers = headers;
    }
}
