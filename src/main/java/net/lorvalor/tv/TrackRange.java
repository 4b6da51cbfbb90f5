package net.lorvalor.tv;

import android.text.TextUtils;

/**
 * A message to resolve a raw reference from: its chat and message ids and the source type. A null
 * or empty source type becomes "unknown"; the ids are stored unchecked.
 */
public final class TrackRange {
    public final long chatId;

    public final long messageId;

    public final String sourceType;

    public TrackRange(long chatId, long messageId, String sourceType) {
        this.chatId = chatId;
        this.messageId = messageId;
        this.sourceType = TextUtils.isEmpty(sourceType) ? "unknown" : sourceType;
    }
}
