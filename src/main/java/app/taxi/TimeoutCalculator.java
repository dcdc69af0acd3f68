/*
 * Gives deadlines in epoch milliseconds; for example, timeoutAfter(15) is now plus 15000.
 */
package app.taxi;

public class TimeoutCalculator {
    public long startTime;

    public long timeoutAfter(int seconds) {
        return System.currentTimeMillis()+seconds*1000;
    }

    {
        startTime = System.currentTimeMillis();
    }


}
