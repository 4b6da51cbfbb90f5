package net.lorvalor.tv;

import org.drinkless.tdlib.TdApi;

public final class TelegramFile {
    public final TdApi.File file;
    public final String name;
    public final long messageId;
    public final int score;
    public final boolean encrypted;
    public final long size;
    public final String caption;
    public final boolean noMusic;
    public final boolean musicOnly;
    /**
     * The short form marks the file neither no-music nor music-only.
     */
    public TelegramFile(TdApi.File file, String name, long messageId, int score, boolean encrypted, long size, String caption) { this(file, name, messageId, score, encrypted, size, caption, false, false); }
    /**
     * Negative sizes clamp to 0, e.g. -5 becomes 0. A null name or caption becomes "".
     */
    public TelegramFile(TdApi.File file, String name, long messageId, int score, boolean encrypted, long size, String caption, boolean noMusic, boolean musicOnly) { this.file = file; this.name = name == null ? "" : name; this.messageId = messageId; this.score = score; this.encrypted = encrypted; this.size = Math.max(0L, size); this.caption = caption == null ? "" : caption; this.noMusic = noMusic; this.musicOnly = musicOnly; }
}
