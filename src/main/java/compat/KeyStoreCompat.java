package compat;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Keystore options that exist from API 28 on, kept apart so older devices never load them.
 */
public final class KeyStoreCompat {

    /**
     * The key can be used only while the device is unlocked.
     */
    public static void configureApi28(KeyGenParameterSpec.Builder builder) {
        builder.setUnlockedDeviceRequired(true);
    }
}
