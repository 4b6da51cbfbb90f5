package net.lorvalor.tv;

public final class IndexedTitle {
    public final long startTime;
    public final String title;
    public final int index;
    public final int count;
    public IndexedTitle(long startTime, int index, String title, int count) {
        this.startTime = startTime;
        // A null title is stored as "", so readers never see null here.
        this.title = title == null ? "" : title;
        this.index = index;
        this.count = count;
    }
}
