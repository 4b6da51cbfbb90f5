/*
 * Mutable container with a title that defaults to empty, a byte total that starts at zero and four
 * lists that start empty.
 */
package net.lorvalor.tv;

import java.util.ArrayList;

public final class StreamSession3 {
    public String title = "";
    public long totalBytes;
    public final ArrayList items = new ArrayList();
    public final ArrayList entries = new ArrayList();
    public final ArrayList names = new ArrayList();
    public final ArrayList urls = new ArrayList();

    public StreamSession3() {
        this.totalBytes = 0L;
    }
}
