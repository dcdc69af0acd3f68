/*
 * Measures how long the user stays engaged between calls to recordEngagement and logs that span as
 * an automatic "_e" event carrying the "_et" duration. Elapsed time comes from
 * SystemClock.elapsedRealtime, and sessionStartMs marks where the current span began. After each
 * logged event the engagement timer is rescheduled.
 */
package app.measurement;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Objects;

import com.google.android.gms.common.util.DefaultClock;

public final class EngagementTracker extends BaseTracker {
    public final DelayedTask engagementTimer;
    public final DelayedTask idleTimer;
    public Handler handler;
    public long sessionStartMs;

    @Override
    public final boolean isEnabled() {
        return false;
    }

    public EngagementTracker(MeasurementManager manager) {
        super(manager);
        this.idleTimer = new EngagementTimer(this, manager, 0);
        this.engagementTimer = new EngagementTimer(this, manager, 1);
        // The clock is only checked for null; the start time itself comes straight from
        // SystemClock.
        DefaultClock timeSource = (DefaultClock) getClock();
        Objects.requireNonNull(timeSource);
        this.sessionStartMs = SystemClock.elapsedRealtime();
    }

    public final void ensureHandler() {
        // Locks so that two threads cannot each create a main-looper Handler.
        synchronized (this) {
            if (this.handler == null) {
                this.handler = new Handler(Looper.getMainLooper());
            }
        }
    }

    public final boolean recordEngagement(boolean forceSend) {
        checkThread();
        ensureInitialized();
        DefaultClock timeSource = (DefaultClock) getClock();
        Objects.requireNonNull(timeSource);
        long elapsedMs = SystemClock.elapsedRealtime();
        PreferenceStore engage = getPreferences();
        LongPreference longPref = engage.lastEngagementTime;
        DefaultClock timeSource2 = (DefaultClock) getClock();
        Objects.requireNonNull(timeSource2);
        longPref.set(System.currentTimeMillis());
        long durationMs = elapsedMs - this.sessionStartMs;
        // Short spans are dropped unless forced, and sessionStartMs is left as it is, so the time
        // carries into the next call; for example, a span of 800 ms returns false.
        if (!forceSend && durationMs < 1000) {
            Logger logger = getLogger();
            LogChannel eventTransmitter = logger.verbose;
            eventTransmitter.log("Screen exposed for less than 1000 ms. Event not sent. time", Long.valueOf(durationMs));
            return false;
        }
        PreferenceStore engage2 = getPreferences();
        engage2.totalEngagement.set(durationMs);
        Logger logger2 = getLogger();
        LogChannel eventTransmitter2 = logger2.verbose;
        eventTransmitter2.log("Recording user engagement, ms", Long.valueOf(durationMs));
        Bundle bundle = new Bundle();
        bundle.putLong("_et", durationMs);
        ScreenEventData screenIds = getScreenTracker().getPendingScreen();
        ScreenTracker.putScreenParams(screenIds, bundle, true);
        AppMeasurement core = getAppMeasurement();
        core.logEvent("auto", "_e", bundle);
        // Starts the next span at the moment just measured.
        this.sessionStartMs = elapsedMs;
        this.engagementTimer.cancel();
        DelayedTask delayedTask = this.engagementTimer;
        PreferenceStore engage3 = getPreferences();
        long j = 3600000;
        // totalEngagement was just set to this span, so the delay is one hour minus the span,
        // floored at zero; for example, 1,200,000 ms gives 2,400,000 ms.
        long intervalMs = Math.max(0, j - engage3.totalEngagement.get());
        delayedTask.schedule(intervalMs);
        return true;
    }
}
