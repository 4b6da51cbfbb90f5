package net.lorvalor.tv;

/**
 * The record the server dialogs and results of MainActivity carry (DialogClickHandler 0,
 * DialogClickHandler2 0, DialogClickListener 2, UiTaskRunnable 13, preload.b_2 14). Its callers
 * only cast it and hand it on; they read none of its members.
 */
public final class ServerIdentity {
}
