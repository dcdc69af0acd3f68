package app.measurement;

import android.content.Context;

/**
 * Stand-in for the measurement library's start-up parameters (obfuscated in
 * play-services-measurement): the context the manager is built for.
 */
public final class InitConfig {
    public final Context context;

    public InitConfig(Context context) {
        this.context = context;
    }
}
