/*
 * Shows an UploadProgressFragment in a Robolectric FragmentActivity, flushing the fragment
 * transaction so the dialog exists at once, then checks its bar's maximum and count after two
 * increments.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadProgressFragmentTest {
    @Test
    public void dialogShowsAndCountsUploadedParts() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UploadProgressFragment progress = new UploadProgressFragment();
        // Set before show(), and the bar reports this value as its maximum.
        progress.progress_max = 4;
        progress.show(host.getSupportFragmentManager(), "progress");
        // Executing pending transactions makes the dialog exist before getDialog() is called.
        host.getSupportFragmentManager().executePendingTransactions();

        assertTrue(progress.getDialog().isShowing());
        progress.increment_progress();
        progress.increment_progress();
        assertEquals(4, progress.pb.getMax());
        // After two increment_progress calls the bar reads 3 of 4.
        assertEquals(3, progress.pb.getProgress());
    }
}
