package net.lorvalor.tv;

/**
 * One line of an entry's action menu: its label, the EntryActionRunnable mode it runs, and the
 * entry it acts on (null: the entry the menu is for).
 */
public final class ActionItem {
    public final String label;
    public final int mode;
    public final MediaEntry target;

    public ActionItem(String label, int mode, MediaEntry target) {
        this.label = label;
        this.mode = mode;
        this.target = target;
    }
}
