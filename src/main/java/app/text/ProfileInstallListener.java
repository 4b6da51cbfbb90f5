package app.text;

import java.io.Serializable;

/**
 * Receives the result code of a profile install, with the error or detail that came with it.
 */
public interface ProfileInstallListener {
    void onProfileInstallResult(int code, Serializable data);
}
