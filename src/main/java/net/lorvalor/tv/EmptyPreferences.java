/*
 * Implements SharedPreferences with no stored entries. Every getter hands back the caller's
 * default, getAll is empty, contains is false, and listener registration does nothing. The shared
 * EMPTY instance is what RawMtprotoFlags.load passes when it cannot obtain real preferences, so
 * every flag then takes its coded default.
 */
package net.lorvalor.tv;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Read-only preferences that hold nothing and always return the given defaults.
 */
public final class EmptyPreferences implements SharedPreferences {
    public static final EmptyPreferences EMPTY = new EmptyPreferences();

    @Override
    public final Editor edit() {
        // Writing is not supported, and every call to edit throws, so callers must not try to
        // store values through this object.
        throw new UnsupportedOperationException();
    }

    @Override
    public final Map<String, ?> getAll() {
        return Collections.emptyMap();
    }

    @Override
    public final String getString(String key, String defValue) {
        return defValue;
    }

    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues) {
        return defValues;
    }

    @Override
    public final int getInt(String key, int defValue) {
        return defValue;
    }

    @Override
    public final long getLong(String key, long defValue) {
        return defValue;
    }

    @Override
    public final float getFloat(String key, float defValue) {
        return defValue;
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        return defValue;
    }

    @Override
    public final boolean contains(String key) {
        return false;
    }

    /**
     * Nothing here ever changes, so listeners are neither kept nor called.
     */
    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {}
}
