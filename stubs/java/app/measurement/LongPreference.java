package app.measurement;

/**
 * Stand-in for the measurement library's long preference (obfuscated in play-services-measurement):
 * one long value in the measurement preferences.
 */
public final class LongPreference {
    public final PreferenceStore store;
    public final String key;
    public final long defaultValue;

    public LongPreference(PreferenceStore store, String key, long defaultValue) {
        this.store = store;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public long get() {
        return store.getSharedPreferences().getLong(key, defaultValue);
    }

    public void set(long value) {
        store.getSharedPreferences().edit().putLong(key, value).apply();
    }
}
