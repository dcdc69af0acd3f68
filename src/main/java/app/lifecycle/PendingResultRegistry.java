/*
 * Tracks outstanding pending results and task completion sources, each with a Boolean flag, and
 * fails them all with one status. Both maps are weak-keyed and synchronized, so entries disappear
 * once nothing else references the result. completeAll copies each map while holding that map's
 * lock, then completes the entries from the copies after the lock is released.
 */
package app.lifecycle;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class PendingResultRegistry {
    /**
     * A weak key lets an abandoned pending result drop out without explicit removal.
     */
    public final Map<BasePendingResult<?>, Boolean> pendingResults = Collections.synchronizedMap(new WeakHashMap());
    public final Map<TaskCompletionSource<?>, Boolean> pendingCallbacks = Collections.synchronizedMap(new WeakHashMap());

    public final void completeAll(boolean bl, Status status) {
        Iterator<Map.Entry> object;
        Map map;
        Map object2;
        Map.Entry entry;
        Object object3 = this.pendingResults;
        synchronized (object3) {
            // Iterating a synchronized map requires its lock; copying under that lock gives a
            // stable snapshot.
            object2 = new HashMap(this.pendingResults);
        }
        object3 = this.pendingCallbacks;
        synchronized (object3) {
            map = new HashMap(this.pendingCallbacks);
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) object2.entrySet()) {
            // With bl false, only entries flagged true are completed. For example, {A:true,
            // B:false} completes only A, while bl true completes both.
            if (!bl && !((Boolean)entry2.getValue()).booleanValue()) continue;
            ((BasePendingResult)entry2.getKey()).zab(status);
        }
        object = ((Set<Map.Entry>) map.entrySet()).iterator();
        while (object.hasNext()) {
            entry = object.next();
            if (!bl && !((Boolean)entry.getValue()).booleanValue()) continue;
            ((TaskCompletionSource)entry.getKey()).setException(new ApiException(status));
        }
        return;
    }
}
