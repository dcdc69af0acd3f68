package app.measurement;

import android.content.Context;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.GoogleServices;

/**
 * Stand-in for the measurement library's app metadata component (obfuscated in
 * play-services-measurement): the package this app measures, its GMP app id from the
 * google-services resources, and where the config reads per-app flag overrides.
 */
public class AppMetadata extends BaseTracker {
    public String packageName;
    public String appId;
    public String gmpAppId;
    public AppConfig.FlagSource settingsProvider;

    public AppMetadata(Context context) {
        super(null);
        this.packageName = context.getPackageName();
    }

    public AppMetadata(MeasurementManager manager) {
        super(manager);
        this.packageName = manager.context.getPackageName();
    }

    @Override
    public void setUp() {
        super.setUp();
        appId = packageName;
        Status status = GoogleServices.initialize(getContext());
        gmpAppId = status.isSuccess() ? GoogleServices.getGoogleAppId() : null;
    }

    @Override
    public void ensureInitialized() {
        if (packageName == null) throw new IllegalStateException("Not initialized");
    }

    public boolean hasCollectionSetting() {
        return manager.getAppConfig().hasCollectionOverride();
    }

    public boolean isEnabledFor(String appId) {
        return manager.getAppConfig().getBooleanValue(appId, FeatureFlags.DEFERRED_COLLECTION);
    }
}
