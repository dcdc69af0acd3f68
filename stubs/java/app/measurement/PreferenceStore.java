package app.measurement;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the measurement library's preference component (obfuscated in
 * play-services-measurement): the SharedPreferences file the measurement values live in.
 */
public class PreferenceStore {
    public final Context context;
    public final StringPreference instanceIdPreference = new StringPreference(this, "app_instance_id");

    public PreferenceStore(Context context) {
        this.context = context;
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
    }
}
