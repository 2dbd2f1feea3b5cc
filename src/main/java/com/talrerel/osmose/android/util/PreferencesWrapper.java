/*
 * Presents the context's default shared preferences through the SharedPreferences interface. The
 * store is fetched once in the constructor, and every call is forwarded to it unchanged. Reads,
 * the editor and listener registration all act on that one store, so writes made through edit()
 * land in the same default preferences that other code reads.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * The application's shared preferences, as Preferences keeps them: the context's default
 * preferences file.
 */
final class PreferencesWrapper implements SharedPreferences {

    /**
     * The only state of this class. Every method below delegates to it.
     */
    private final SharedPreferences preferences;

    /**
     * The context is needed only to resolve the default preferences here and is not kept
     * afterwards.
     */
    PreferencesWrapper(final Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    /**
     * Gives defValue back when the key is absent, so a null default can be returned.
     */
    @Nullable
    @Override
    public String getString(final String key, @Nullable final String defValue) {
        return preferences.getString(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(final String key, @Nullable final Set<String> defValues) {
        return preferences.getStringSet(key, defValues);
    }

    @Override
    public int getInt(final String key, final int defValue) {
        return preferences.getInt(key, defValue);
    }

    @Override
    public long getLong(final String key, final long defValue) {
        return preferences.getLong(key, defValue);
    }

    @Override
    public float getFloat(final String key, final float defValue) {
        return preferences.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(final String key) {
        return preferences.contains(key);
    }

    @Override
    public Editor edit() {
        // The editor belongs to the underlying preferences, so nothing is stored until it is
        // committed or applied.
        return preferences.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        // The listener is registered on the underlying preferences, so removing it needs the same
        // listener object.
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
