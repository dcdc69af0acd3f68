package app.ipc;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for firebase-iid's EnhancedIntentService work item (obfuscated in firebase-iid): an
 * intent to process and the task that tells the sender it is done.
 */
public final class IpcMessage {
    public final Intent intent;
    public final TaskCompletionSource<Void> done = new TaskCompletionSource<>();

    public IpcMessage(Intent intent) {
        this.intent = intent;
    }

    public void finish() {
        done.trySetResult(null);
    }
}
