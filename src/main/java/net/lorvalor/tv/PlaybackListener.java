package net.lorvalor.tv;

/**
 * Receives the progress messages of a Trakt sync.
 */
public interface PlaybackListener {
    void onMessage(String message);
}
