/*
 * Wraps the default SharedPreferences in one process-wide object, so flags and counters are read
 * with fixed defaults and written through a chaining editor. init must run before any getter or
 * edit, since preferences stays null until then; ApplicationState.onCreate calls it first. A
 * missing key reads as false, 0, an empty string or a new empty set.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide cache of the app's flags and counters (purchases, permissions, launches), kept in
 * the default SharedPreferences.
 */
public class ApplicationCache {
    private static final ApplicationCache instance = new ApplicationCache();
    private SharedPreferences preferences;

    public static ApplicationCache getInstance() {
        return instance;
    }

    public ApplicationCache init(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity passed
        // in.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return this;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public Set<String> getStringSet(String key) {
        return preferences.getStringSet(key, new HashSet<String>());
    }

    /**
     * Each call wraps a fresh SharedPreferences editor, so puts from separate edit() chains are
     * stored separately.
     */
    public Editor edit() {
        return new Editor(preferences.edit());
    }

    /** Chains the writes and stores them with apply. */
    public static class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor put(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor put(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public Editor put(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        public Editor put(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor put(String key, Set<String> value) {
            editor.putStringSet(key, value);
            return this;
        }

        /**
         * Stores the chained puts in memory at once and writes them to disk in the background,
         * reporting no failure.
         */
        public void apply() {
            editor.apply();
        }
    }
}
