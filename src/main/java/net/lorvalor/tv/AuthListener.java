package net.lorvalor.tv;

/**
 * Receives the outcome of a Trakt device login: the linked account, progress text while polling,
 * or the failure text.
 */
public interface AuthListener {
    void onResult(TraktAccount account);

    void onProgress(String message);

    void onError(String message);
}
