/*
 * Immutable chat entry holding an id, a title, a subtitle and a flag; an empty title becomes a
 * fixed default text and a null subtitle becomes empty.
 */
package net.lorvalor.tv;

import android.text.TextUtils;

public final class ChatTarget {
    public final long chatId;
    public final String title;
    public final String subtitle;
    public final boolean flag;

    public ChatTarget(long chatId, String title, String subtitle, boolean flag) {
        this.chatId = chatId;
        this.title = TextUtils.isEmpty(title) ? "Messaggi Salvati" : title;
        this.flag = flag;
        this.subtitle = subtitle == null ? "" : subtitle;
    }
}
