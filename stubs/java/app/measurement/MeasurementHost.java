package app.measurement;

import android.content.Context;

import com.google.android.gms.common.util.Clock;

/**
 * Stand-in for the measurement library's host interface (obfuscated in
 * play-services-measurement): what owns the components and hands them out.
 */
public interface MeasurementHost {
    void checkThread();

    BuildFlags getTaskExecutor();

    Context getContext();

    Logger getLogger();

    Clock getClock();

    AnalyticsSubsystem getConfigHelper();

    AppInfo getAppInfo();

    NetworkUtils getNetworkUtils();

    PreferenceStore getPreferences();

    AppConfig getAppConfig();
}
