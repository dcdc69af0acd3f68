/*
 * Checks that a BlankView laid over a clickable view in a FrameLayout takes a touch aimed at that
 * view. The view added last is offered the touch first, so BlankView gets the down event. Dispatch
 * returns true and the lower view's listener never runs, which shows that BlankView consumed the
 * touch.
 */
package app.taxi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlankViewTest {
    @Test
    public void overlayKeepsTouchesFromTheViewsBehind() {
        FrameLayout screen = new FrameLayout(RuntimeEnvironment.getApplication());
        final boolean[] tapped = {false};
        View button = new View(RuntimeEnvironment.getApplication());
        button.setOnTouchListener((v, e) -> tapped[0] = true);
        screen.addView(button, 100, 100);
        screen.addView(new BlankView(RuntimeEnvironment.getApplication(), null), 100, 100);
        // A raw 100 is a measure spec with size 100 in UNSPECIFIED mode; layout then fixes both
        // children to 0..100.
        screen.measure(100, 100);
        screen.layout(0, 0, 100, 100);

        long t = SystemClock.uptimeMillis();
        // The point 50,50 lies inside both views, so only stacking order decides which view gets
        // it.
        assertTrue(screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        assertFalse(tapped[0]);
    }
}
