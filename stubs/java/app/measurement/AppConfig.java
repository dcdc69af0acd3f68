package app.measurement;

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

    public AppConfig(AppMetadata appMetadata, FlagSource flagSource) {
        this.appMetadata = appMetadata;
        this.flagSource = flagSource;
    }

    public AppMetadata getZoneChange() {
        return appMetadata;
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
