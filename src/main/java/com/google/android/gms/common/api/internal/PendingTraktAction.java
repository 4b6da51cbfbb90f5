package com.google.android.gms.common.api.internal;

/**
 * One row of trakt_pending_actions: the row id, the item id, the attempts, the action type and the
 * JSON payload.
 */
public final class PendingTraktAction {
    public long id;
    public long itemId;
    public int attempts;
    public Object actionType;
    public Object payloadJson;
}
