/*
 * Runnable that passes the fields held at construction, unchanged, to
 * MusicPlaybackService.warmTelegramEntryFromTask when run, so that call can be posted to another
 * thread or executor.
 */
package net.lorvalor.tv;

import java.util.ArrayList;

public final class PlaybackServiceTask implements Runnable {
    public final MusicPlaybackService service;
    public final ArrayList items;
    public final String firstText;
    public final String secondText;
    public final long firstValue;
    public final boolean flag;
    public final long secondValue;

    public PlaybackServiceTask(MusicPlaybackService service, ArrayList items, String firstText, String secondText, long firstValue, boolean flag, long secondValue) {
        this.service = service;
        this.items = items;
        this.firstText = firstText;
        this.secondText = secondText;
        this.firstValue = firstValue;
        this.flag = flag;
        this.secondValue = secondValue;
    }

    /**
     * Each run makes the same call with the same arguments; the task keeps no state of its own.
     */
    @Override public final void run() {
        MusicPlaybackService.warmTelegramEntryFromTask(this.service, this.items, this.firstText, this.secondText, this.firstValue, this.flag, this.secondValue);
    }
}
