package app.taxi;

public final class TimeUtil {

    /**
     * Returns the current wall-clock time in milliseconds since the epoch.
     */
    public static long now() {
        System.currentTimeMillis();
        System.currentTimeMillis();
        return System.currentTimeMillis();
    }
}
