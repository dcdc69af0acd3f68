/*
 * Tests SplashScreenStart's hand-over to MainActivity. setup() runs the activity's lifecycle,
 * after which its navigateThread ends the splash. Each test joins that thread and idles the main
 * looper, then reads the intents the activity has started from its shadow. The second test checks
 * that pressing back and then letting the timer run produce only one start.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TMainClassApp.class)
public class SplashScreenStartTest {
    @Test
    public void opensTheMainScreenInRestoreModeAfterTheSplash() throws Exception {
        SplashScreenStart splash = Robolectric.buildActivity(SplashScreenStart.class).setup().get();
        // Waits up to 5 s for the splash's timer thread; whatever it posts to the main looper runs
        // at the idle below.
        splash.navigateThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The extra restore tells the main screen how to go on from the splash.
        assertEquals("restore", next.getStringExtra("TypeGetPhone"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashOpensTheMainScreenOnlyOnce() throws Exception {
        // Back within the 1.5 s: the timer that ends the splash opens no second main screen
        SplashScreenStart splash = Robolectric.buildActivity(SplashScreenStart.class).setup().get();
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back press takes effect on the key's release, so both down and up are dispatched.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        splash.navigateThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the timer has run too, no further start is queued.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
