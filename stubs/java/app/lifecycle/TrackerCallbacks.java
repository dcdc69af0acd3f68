package app.lifecycle;

import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.SignInCallbacks;

/**
 * Stand-in for play-services-base's package-private zacq: the callback a PendingResultTracker
 * registers on each result; a finished result drops out of the tracker.
 */
public final class TrackerCallbacks extends SignInCallbacks {
    private final PendingResultTracker tracker;

    public TrackerCallbacks(PendingResultTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void zac(BasePendingResult<?> result) {
        tracker.pendingResults.remove(result);
    }
}
