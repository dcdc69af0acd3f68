package common;

/**
 * Stand-in for Play services' flag-reading helper (obfuscated in play-services-ads-identifier):
 * whether the flag reader runs in test mode.
 */
public final class PlayServicesUtil {
    public static boolean testMode;
}
