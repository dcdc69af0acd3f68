/*
 * Caches one string setting and writes changes to SharedPreferences under a fixed, non-empty key.
 */
package app.measurement;

import android.content.SharedPreferences;

import com.google.android.gms.common.internal.Preconditions;

public final class StringPreference {
    public String cachedValue;
    public boolean loaded;
    public final String key;
    public final PreferenceStore storage;

    public final void setValue(String value) {
        // Skips the write when the value matches the cache; apply saves the change asynchronously.
        if (NetworkUtils.equalsSafe(value, this.cachedValue)) return;
        SharedPreferences prefs = storage.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(this.key, value);
        editor.apply();
        this.cachedValue = value;
    }

    public StringPreference(PreferenceStore storage, String key) {
        this.storage = storage;
        Preconditions.checkNotEmpty(key);
        this.key = key;
    }
}
