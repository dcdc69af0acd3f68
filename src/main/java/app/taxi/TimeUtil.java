/*
 * Wall-clock helpers giving the current epoch milliseconds, or that time plus some seconds.
 */
package app.taxi;

public final class TimeUtil {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long deadlineMillis(int sec) {
        return System.currentTimeMillis() + (long)(sec * 1000);
    }
}
