package app.measurement;

/**
 * Stand-in for the measurement library's utils component (obfuscated in
 * play-services-measurement); only the null-safe string comparison is called so far.
 */
public final class NetworkUtils {
    public static boolean equalsSafe(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
