/*
 * Runnable that captures the stream URL, title, item list with an index, source id, key and resume
 * position, and on run passes all of them unchanged to PlayerActivity.invokeTelegramCoreOpen.
 */
package net.lorvalor.tv;

import java.util.ArrayList;

public final class PlayerLaunchTask implements Runnable {
    public final PlayerActivity activity;
    public final String streamUrl;
    public final String title;
    public final ArrayList items;
    public final int index;
    public final String sourceId;
    public final String key;
    /**
     * Position in milliseconds handed on as the resume point for playback.
     */
    public final long resumePositionMs;
    public PlayerLaunchTask(PlayerActivity activity, String streamUrl, String title, ArrayList items, int index, String sourceId, String key, long resumePositionMs) {
        this.activity = activity;
        this.streamUrl = streamUrl;
        this.title = title;
        this.items = items;
        this.index = index;
        this.sourceId = sourceId;
        this.key = key;
        this.resumePositionMs = resumePositionMs;
    }
    @Override
    public final void run() {
        PlayerActivity.invokeTelegramCoreOpen(activity, streamUrl, title, items, index, sourceId, key, resumePositionMs);
    }
}
