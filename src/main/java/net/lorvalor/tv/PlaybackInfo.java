/*
 * Read-only view of a playable item's identity, counters, measurements and timings. Implementers
 * may override onPositionChanged, whose default ignores the new position.
 */
package net.lorvalor.tv;

public interface PlaybackInfo {
    String getKey();

    String getTitle();

    String getSubtitle();

    int getRank();

    int getIndex();

    int getCount();

    long getSizeBytes();

    double getPeak();

    double getRatio();

    double getRate();

    double getScore();

    long getCreatedMs();

    long getDurationMs();

    long getStartMs();

    long getPositionMs();

    default void onPositionChanged(long position) {
    }
}
