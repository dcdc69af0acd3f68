package app.ipc;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for firebase-iid's MessengerIpcClient request (obfuscated in firebase-iid): an id and
 * the task its reply or failure completes.
 */
public class PendingRequest {
    public final int requestId;
    public final TaskCompletionSource<Bundle> result = new TaskCompletionSource<>();

    public PendingRequest(int requestId) {
        this.requestId = requestId;
    }

    public void fail(RequestError error) {
        result.trySetException(error);
    }
}
