package app.measurement;

/**
 * Stand-in for the measurement library's stored app record (obfuscated in
 * play-services-measurement): one row of the local "apps" table.
 */
public interface AppData {
    String getPackageName();

    String getAppId();

    String getAppInstanceId();

    long getFirstOpenTime();

    long getLastOpenTime();

    long getAppVersionCode();

    String getAppStoreOrigin();

    boolean getAdsEnabled();

    String getTimeZone();

    long getSessionId();

    String getGmpIdentifier();
}
