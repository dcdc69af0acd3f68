package app.measurement;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for the measurement library's config component (obfuscated in
 * play-services-measurement): flag values per app id from a flag source, else the flag default.
 */
public class AppConfig {
    /** Where per-app flag overrides come from (Gservices / phenotype in the library). */
    public interface FlagSource {
        String getFlag(String appId, String name);
    }

    public final AppMetadata appMetadata;
    public final FlagSource flagSource;
    public final MeasurementManager manager;

    /** The manager's config: overrides come from its settings' provider, switches from the manifest. */
    public AppConfig(MeasurementManager manager) {
        this.manager = manager;
        this.appMetadata = null;
        this.flagSource = (appId, name) -> manager.settings == null || manager.settings.settingsProvider == null
                ? null : manager.settings.settingsProvider.getFlag(appId, name);
    }

    public AppConfig(AppMetadata appMetadata, FlagSource flagSource) {
        this.appMetadata = appMetadata;
        this.flagSource = flagSource;
        this.manager = null;
    }

    public AppMetadata getZoneChange() {
        return appMetadata != null ? appMetadata : manager.getSettings();
    }

    /** A boolean meta-data value of the app's manifest, or null when it is not set. */
    public Boolean getBoolean(String key) {
        try {
            Context context = manager.getContext();
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.containsKey(key) ? metaData.getBoolean(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isDisabled() {
        return Boolean.TRUE.equals(getBoolean("firebase_analytics_collection_deactivated"));
    }

    public boolean hasCollectionOverride() {
        return getBoolean("firebase_analytics_collection_enabled") != null;
    }

    public boolean isFeatureEnabled(String appId, MeasurementFlag<Boolean> flag) {
        return getBooleanValue(appId, flag);
    }

    private String override(String appId, MeasurementFlag<?> flag) {
        return appId == null ? null : flagSource.getFlag(appId, flag.name);
    }

    public long getLongValue(String appId, MeasurementFlag<Long> flag) {
        String value = override(appId, flag);
        try {
            return TextUtils.isEmpty(value) ? flag.getDefault() : flag.wrap(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return flag.getDefault();
        }
    }

    public int getIntValue(String appId, MeasurementFlag<Integer> flag) {
        String value = override(appId, flag);
        try {
            return TextUtils.isEmpty(value) ? flag.getDefault() : flag.wrap(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return flag.getDefault();
        }
    }

    public boolean getBooleanValue(String appId, MeasurementFlag<Boolean> flag) {
        String value = override(appId, flag);
        return TextUtils.isEmpty(value) ? flag.getDefault() : flag.wrap(Boolean.parseBoolean(value));
    }
}
