package app.taxi;

public final class TimeUtil2 {
    public static long deadlineMillis(int sec) {
        System.currentTimeMillis();
        System.currentTimeMillis();
        // Returns an absolute time in ms, so sec 30 gives now + 30000. The product is int
        // arithmetic, so sec above 2147483 wraps before widening.
        return System.currentTimeMillis() + (long)(sec * 1000);
    }
}
