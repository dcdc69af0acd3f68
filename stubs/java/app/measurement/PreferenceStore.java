/*
 * Holds the measurement SharedPreferences file and its named keys with their defaults; initialize
 * caches the file in rawPreferences, and the two setters write booleans to it with apply.
 */
package app.measurement;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the measurement library's preference component (obfuscated in
 * play-services-measurement): the SharedPreferences file the measurement values live in.
 */
public class PreferenceStore extends BaseTracker {
    public final Context context;
    public final StringPreference instanceIdPreference = new StringPreference(this, "app_instance_id");
    public final LongPreference initialStartTime = new LongPreference(this, "first_open_time", 0L);
    public final LongPreference firstOpenPreference = new LongPreference(this, "app_install_time", 0L);
    public final LongPreference resetTime = new LongPreference(this, "last_reset_time", 0L);
    public final LongPreference minimumSessionDuration = new LongPreference(this, "minimum_session_duration", 10000L);
    public final LongPreference sessionTimeout = new LongPreference(this, "session_timeout", 1800000L);
    public final LongPreference lastEngagementTime = new LongPreference(this, "last_pause_time", 0L);
    public final LongPreference totalEngagement = new LongPreference(this, "time_active", 0L);
    public SharedPreferences rawPreferences;

    public PreferenceStore(Context context) {
        super(null);
        this.context = context;
    }

    public PreferenceStore(MeasurementManager manager) {
        super(manager);
        this.context = manager.context;
    }

    @Override
    public void initialize() {
        super.initialize();
        rawPreferences = getSharedPreferences();
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
    }

    public void setMeasurementEnabled(boolean enabled) {
        getSharedPreferences().edit().putBoolean("measurement_enabled", enabled).apply();
    }

    public void setDeferredCollection(boolean deferred) {
        getSharedPreferences().edit().putBoolean("deferred_analytics_collection", deferred).apply();
    }
}
