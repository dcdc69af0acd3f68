/*
 * Checks Stopwatch's text formats: 90061000 ms is 1 day, 1 h, 1 min and 1 s, and the day count
 * appears only when it is nonzero.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StopwatchTest {
    @Test
    public void formatsOrderTimesWithDaysOnlyWhenPresent() {
        Stopwatch sw = new Stopwatch();
        assertEquals("1 01:01:01", sw.formatElapsedTime(90061000L));
        // 309999 ms is 309.999 s and prints as 00:05:09, so the fraction is cut off rather than
        // rounded.
        assertEquals("00:05:09", sw.formatElapsed(309999L));
        assertEquals("1 01:01", sw.formatDaysHoursMinutes(90061000L));
        assertEquals("12:00", sw.formatDaysHoursMinutes(43200000L));
    }
}
