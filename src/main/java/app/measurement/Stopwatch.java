/*
 * Formats millisecond durations as day-and-clock text and computes times offset from a start
 * instant. Each format splits whole seconds into days, hours, minutes and seconds, pads each clock
 * part to two digits and adds a day count only when it is nonzero. The no-argument constructor
 * records the current wall-clock time as the start, while the Clock constructor stores only the
 * clock.
 */
package app.measurement;

import com.google.android.gms.common.util.Clock;
import app.taxi.TimeoutCalculator;

import java.util.Objects;

public class Stopwatch {
    private static final int SECONDS_PER_DAY = 86400;
    private static final int SECONDS_PER_HOUR = 3600;
    private static final int SECONDS_PER_MINUTE = 60;

    /**
     * Start instant in epoch milliseconds; waitFor adds its offset to this value.
     */
    public long startTimeMillis;
    /**
     * Holds either a TimeoutCalculator or a Clock, depending on which constructor ran.
     */
    public Object reference;

    public Stopwatch() {
        this.startTimeMillis = System.currentTimeMillis();
        this.reference = new TimeoutCalculator();
    }

    public String formatElapsedTime(long elapsedTimeMillis) {
        // Sub-second parts are dropped by this division. Example: 90061000 ms gives 90061 s, which
        // is 1 day with 3661 s left, then 1 hour, 1 minute and 1 second, printed as 1 01:01:01.
        long elapsedTimeSeconds = elapsedTimeMillis / 1000;
        int totalSeconds = (int) elapsedTimeSeconds;
        int days = totalSeconds / SECONDS_PER_DAY;
        int daySeconds = SECONDS_PER_DAY * days;
        long remainder = elapsedTimeSeconds - daySeconds;
        int hours = (int) (remainder / SECONDS_PER_HOUR);
        int hourSeconds = hours * SECONDS_PER_HOUR;
        int minutes = (int) (remainder - hourSeconds) / SECONDS_PER_MINUTE;
        int seconds = totalSeconds - daySeconds - hourSeconds - minutes * SECONDS_PER_MINUTE;
        StringBuilder sb = new StringBuilder();
        // Each part is printed as its absolute value, so a negative duration such as -3661000 ms
        // prints as 01:01:01 without a sign.
        if (Math.abs(days) > 0) {
            sb.append(Math.abs(days)).append(" ");
        }
        if (Math.abs(hours) > 9) {
            sb.append(Math.abs(hours));
        } else {
            sb.append("0").append(Math.abs(hours));
        }
        sb.append(":");
        if (Math.abs(minutes) > 9) {
            sb.append(Math.abs(minutes));
        } else {
            sb.append("0").append(Math.abs(minutes));
        }
        sb.append(":");
        if (Math.abs(seconds) > 9) {
            sb.append(Math.abs(seconds));
        } else {
            sb.append("0").append(Math.abs(seconds));
        }
        return sb.toString();
    }

    /**
     * Produces the same text as formatElapsedTime for the same input.
     */
    public String formatElapsed(long elapsedMillis) {
        long elapsedSeconds = elapsedMillis / 1000;
        int totalSeconds = (int) elapsedSeconds;
        int days = totalSeconds / SECONDS_PER_DAY;
        int daySeconds = SECONDS_PER_DAY * days;
        long remainder = elapsedSeconds - daySeconds;
        int hours = (int) (remainder / SECONDS_PER_HOUR);
        int hourSeconds = hours * SECONDS_PER_HOUR;
        int minutes = (int) (remainder - hourSeconds) / SECONDS_PER_MINUTE;
        int seconds = totalSeconds - daySeconds - hourSeconds - minutes * SECONDS_PER_MINUTE;

        StringBuilder sb = new StringBuilder();
        if (Math.abs(days) > 0) {
            sb.append(Math.abs(days)).append(" ");
        }
        if (Math.abs(hours) > 9) {
            sb.append(Math.abs(hours));
        } else {
            sb.append("0").append(Math.abs(hours));
        }
        sb.append(":");

        if (Math.abs(minutes) > 9) {
            sb.append(Math.abs(minutes));
        } else {
            sb.append("0").append(Math.abs(minutes));
        }
        sb.append(":");

        if (Math.abs(seconds) > 9) {
            sb.append(Math.abs(seconds));
        } else {
            sb.append("0").append(Math.abs(seconds));
        }
        return sb.toString();
    }

    /**
     * Works like the full format but without seconds, which are truncated rather than rounded. For
     * example, 93780000 ms is 1 day, 2 hours and 3 minutes, printed as 1 02:03.
     */
    public String formatDaysHoursMinutes(long elapsedMillis) {
        long elapsedSeconds = elapsedMillis / 1000;
        int days = (int) elapsedSeconds / SECONDS_PER_DAY;
        long remainder = elapsedSeconds - SECONDS_PER_DAY * days;
        int hours = (int) (remainder / SECONDS_PER_HOUR);
        int minutes = (int) (remainder - hours * SECONDS_PER_HOUR) / SECONDS_PER_MINUTE;

        StringBuilder sb = new StringBuilder();
        if (Math.abs(days) > 0) {
            sb.append(Math.abs(days)).append(" ");
        }
        if (Math.abs(hours) > 9) {
            sb.append(Math.abs(hours));
        } else {
            sb.append("0").append(Math.abs(hours));
        }
        sb.append(":");

        if (Math.abs(minutes) > 9) {
            sb.append(Math.abs(minutes));
        } else {
            sb.append("0").append(Math.abs(minutes));
        }
        return sb.toString();
    }

    /**
     * The time seconds after the start, in ms (ServerSessionThread asks it for its resend delay
     * right after the authorization packet).
     */
    public long waitFor(int seconds) {
        // Multiplying by 1000L widens to long before the multiply, so large second counts do not
        // overflow int.
        return startTimeMillis + seconds * 1000L;
    }

    /**
     * startTimeMillis is left at 0 here, so for objects built this way waitFor counts from the
     * epoch.
     */
    public Stopwatch(Clock clock) {
        Objects.requireNonNull(clock, "null reference");
        this.reference = clock;
    }
}
