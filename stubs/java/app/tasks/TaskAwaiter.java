package app.tasks;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for play-services-tasks' Tasks.await helper (private there): a listener that opens a
 * latch when the task succeeds or fails.
 */
public final class TaskAwaiter {
    public static final class LatchListener implements OnSuccessListener<Object>, OnFailureListener {
        public final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public void onSuccess(Object result) {
            latch.countDown();
        }

        @Override
        public void onFailure(Exception e) {
            latch.countDown();
        }
    }
}
