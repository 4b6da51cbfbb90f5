package net.lorvalor.tv;

import org.drinkless.tdlib.TdApi;

public final class TelegramFile {
    public final TdApi.File file;
    public final String name;
    public final long size;
    public final int priority;
    public final boolean enabled;
    public final long dateSeconds;
    public final String path;
    public final boolean hidden;
    public final boolean pinned;
    /**
     * The short form marks the file neither hidden nor pinned.
     */
    public TelegramFile(TdApi.File file, String name, long size, int priority, boolean enabled, long dateSeconds, String path) { this(file, name, size, priority, enabled, dateSeconds, path, false, false); }
    /**
     * Negative dates clamp to 0, e.g. -5 becomes 0. A null name or path becomes "".
     */
    public TelegramFile(TdApi.File file, String name, long size, int priority, boolean enabled, long dateSeconds, String path, boolean hidden, boolean pinned) { this.file = file; this.name = name == null ? "" : name; this.size = size; this.priority = priority; this.enabled = enabled; this.dateSeconds = Math.max(0L, dateSeconds); this.path = path == null ? "" : path; this.hidden = hidden; this.pinned = pinned; }
}
