package com.secure.prefs.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * One private preferences file of its own, apart from the default preferences, so clearing those
 * leaves these values in place. Every instance reads and writes the same file.
 */
public class PreferenceStore {

    /**
     * Renaming the file leaves every value saved under the old name unreachable.
     */
    private static final String FILE_NAME = "secure_prefs";

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // As with SharedPreferences, the returned set must not be modified.
        return preferences.getStringSet(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // A value stored under the key with another type throws ClassCastException instead of
        // returning the default, as with every getter here.
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public PreferenceEditor edit() {
        // Each call starts a separate editor; nothing is written until commit() or apply().
        return new PreferenceEditor(preferences.edit());
    }

    /**
     * Collects changes until commit() or apply(), like SharedPreferences.Editor.
     */
    public static class PreferenceEditor {

        private final SharedPreferences.Editor editor;

        private PreferenceEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public PreferenceEditor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public PreferenceEditor remove(String key) {
            editor.remove(key);
            return this;
        }

        public boolean commit() {
            // commit() writes synchronously and reports success; apply() writes in the background
            // and reports nothing.
            return editor.commit();
        }

        public void apply() {
            editor.apply();
        }
    }
}
