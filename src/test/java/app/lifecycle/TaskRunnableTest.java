/*
 * Runs TaskRunnable synchronously over a BundleProcessor whose lambda either replies with a
 * registration id built from the sender or throws an IOException. It checks that the runnable
 * completes its TaskCompletionSource with the reply in the first case and with the exception in
 * the second.
 */
package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import u2.BundleProcessor;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableTest {
    @Test
    public void rpcRequestCompletesItsTaskWithTheReplyOrTheIoError() {
        // The lambda replies "token-" plus the sender and throws only when the arguments hold
        // "fail".
        BundleProcessor rpc = new BundleProcessor(args -> {
            if (args.containsKey("fail")) throw new IOException("SERVICE_NOT_AVAILABLE");
            Bundle reply = new Bundle();
            reply.putString("registration_id", "token-" + args.getString("sender"));
            return reply;
        });
        Bundle args = new Bundle();
        args.putString("sender", "42");
        TaskCompletionSource<Bundle> ok = new TaskCompletionSource<>();
        new TaskRunnable(rpc, args, ok).run();
        assertEquals("token-42", ok.getTask().getResult().getString("registration_id"));

        // The same Bundle is reused; adding "fail" sends the second run down the error path.
        args.putBoolean("fail", true);
        TaskCompletionSource<Bundle> failed = new TaskCompletionSource<>();
        new TaskRunnable(rpc, args, failed).run();
        // The exception reaches the task as an IOException rather than wrapped in another type.
        assertTrue(failed.getTask().getException() instanceof IOException);
    }
}
