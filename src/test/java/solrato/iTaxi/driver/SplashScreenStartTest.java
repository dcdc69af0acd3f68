package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
        splash.navigateThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("restore", next.getStringExtra("TypeGetPhone"));
        assertTrue(splash.isFinishing());
    }
}
