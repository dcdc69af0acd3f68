/*
 * Keeps a weakly held, synchronized set of pending results and attaches one shared callback
 * object, built around this tracker, to every result it registers. Entries vanish once the result
 * is otherwise unreferenced.
 */
package app.lifecycle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.SignInCallbacks;

public final class PendingResultTracker {
    public static final Status CONNECTION_LOST_STATUS = new Status(8, "The connection to Google Play services was lost");
    public static final BasePendingResult<?>[] EMPTY_RESULTS = new BasePendingResult[0];
    /**
     * Backed by a WeakHashMap, so the set holds its results weakly; access is synchronized.
     */
    public final Set<BasePendingResult<?>> pendingResults = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
    public final SignInCallbacks clientCallback = new TrackerCallbacks(this);

    public final void addPendingResult(BasePendingResult<? extends Result> basePendingResult) {
        // The result is in the set before the callback is attached to it.
        this.pendingResults.add(basePendingResult);
        basePendingResult.zaa(this.clientCallback);
    }

    public PendingResultTracker(Map<Api.AnyClientKey<?>, Api.Client> map) {}
}
