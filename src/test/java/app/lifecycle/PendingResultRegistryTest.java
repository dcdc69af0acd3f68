/*
 * Checks that PendingResultRegistry.completeAll fails a tracked pending result with
 * CONNECTION_LOST_STATUS and removes it from its tracker. It also checks that a task source stored
 * with false stays open while the first argument is false, and that a second call with true fails
 * it with an ApiException carrying the same status code.
 */
package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusPendingResult;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingResultRegistryTest {
    @Test
    public void connectionLostFailsTrackedResultsAndTasks() {
        PendingResultTracker tracker = new PendingResultTracker(Collections.emptyMap());
        // This result delivers on the main looper, so the callback runs only after the idle call
        // that follows completeAll.
        StatusPendingResult result = new StatusPendingResult(Looper.getMainLooper());
        // Registering the result lets the test see the tracker emptied once the result is
        // completed.
        tracker.addPendingResult(result);
        AtomicReference<Status> delivered = new AtomicReference<>();
        result.setResultCallback(delivered::set);
        TaskCompletionSource<String> call = new TaskCompletionSource<>();

        PendingResultRegistry registry = new PendingResultRegistry();
        registry.pendingResults.put(result, true);
        registry.pendingCallbacks.put(call, false);
        registry.completeAll(false, PendingResultTracker.CONNECTION_LOST_STATUS);
        shadowOf(Looper.getMainLooper()).idle();

        // 8 is the status code that CONNECTION_LOST_STATUS carries into the delivered Status.
        assertEquals(8, delivered.get().getStatusCode());
        assertTrue(tracker.pendingResults.isEmpty());
        // The first call, with false, must leave the task source entry (stored with false)
        // incomplete.
        assertTrue(!call.getTask().isComplete());
        registry.completeAll(true, PendingResultTracker.CONNECTION_LOST_STATUS);
        assertEquals(8, ((ApiException) call.getTask().getException()).getStatusCode());
    }
}
