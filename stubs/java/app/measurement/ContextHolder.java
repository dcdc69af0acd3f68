package app.measurement;

import android.content.Context;

/**
 * Stand-in for the measurement library's process-wide context holder (obfuscated in
 * play-services-measurement-base): the application context and what was cached for it.
 */
public final class ContextHolder {
    public static final Object lock = new Object();
    public static Context appContext;
    public static Object cached;
}
