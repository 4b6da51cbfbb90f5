/*
 * Runnable that captures the item list, a shared AtomicBoolean, the session state, a task queue,
 * two titles, a URL and track metadata, and when run passes them all unchanged to one static
 * PlayerActivity method.
 */
package net.lorvalor.tv;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PlaybackStartRunnable implements Runnable {
    public final PlayerActivity activity;
    public final ArrayList items;
    public final AtomicBoolean flag;
    public final ActivityState session;
    public final MultiArgTask queue;
    public final String titleA;
    public final String titleB;
    public final String url;
    public final MediaMeta trackInfo;

    public PlaybackStartRunnable(PlayerActivity activity, ArrayList items, AtomicBoolean flag, ActivityState session, MultiArgTask queue, String titleA, String titleB, String url, MediaMeta trackInfo) {
        this.activity = activity;
        this.items = items;
        this.flag = flag;
        this.session = session;
        this.queue = queue;
        this.titleA = titleA;
        this.titleB = titleB;
        this.url = url;
        this.trackInfo = trackInfo;
    }

    @Override
    public final void run() {
        // The argument order here matches the constructor's, so a new field must be added in the
        // same position in both places.
        PlayerActivity.runVerifyTelegramAccessThenOpen(activity, items, flag, session, queue, titleA, titleB, url, trackInfo);
    }
}
