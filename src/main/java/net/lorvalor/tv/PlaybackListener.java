package net.lorvalor.tv;

/**
 * Receives an account, status text and failure text, each in its own callback.
 */
public interface PlaybackListener {
    void onAccount(TraktAccount account);

    void onStatus(String message);

    void onFailure(String message);
}
