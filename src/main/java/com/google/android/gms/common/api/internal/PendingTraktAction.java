package com.google.android.gms.common.api.internal;

/**
 * One row of trakt_pending_actions: b the row id, c the item id, d the attempts, e the action type
 * and f the JSON payload.
 */
public final class PendingTraktAction {
    public long b;
    public long c;
    public int d;
    public Object e;
    public Object f;
}
