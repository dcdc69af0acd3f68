package app.measurement;

/**
 * Stand-in for the measurement library's local database helper (obfuscated in
 * play-services-measurement): looks up the stored app record of a package.
 */
public interface AppDataStore {
    AppData findAppByPackage(String appId);
}
