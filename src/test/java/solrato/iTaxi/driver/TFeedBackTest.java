/*
 * Drives the feedback path from start to end under Robolectric. The rule's OnLineDriver starts and
 * configures the main screen, and tapping a drawer item starts the feedback screen for a result.
 * The test fills and submits the form, then hands its result back to the main screen by hand. It
 * then waits until the driver's server holds one Feedback row and checks that the row carries the
 * driver key, the e-mail and the message unchanged, including Cyrillic text and angle brackets.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.KEY3;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.widget.EditText;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import solrato.iTaxi.R;

/** Feedback from the drawer's item: the message typed in TFeedBack goes back to the main screen, which sends it to the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class TFeedBackTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    @Test
    public void theDriversMessageReachesTheDispatcher() throws Exception {
        MainActivity main = driver.start();
        driver.configure();
        driver.tap("Write to the dispatcher");
        // Robolectric does not launch the started activity itself, so the intent is taken from the
        // shadow to build the feedback screen with it and later route its result back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        TFeedBack screen = Robolectric.buildActivity(TFeedBack.class, started.intent).setup().get();
        ((EditText) screen.findViewById(R.id.email_feedback)).setText("d@x.org");
        ((EditText) screen.findViewById(R.id.message_feedback)).setText("Навигатор завис <3>");
        screen.findViewById(R.id.iButton1).performClick();
        // Without this step the main screen never sees the feedback result, so nothing would reach
        // the server.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Sending happens off the test thread, so the row count is polled rather than checked at
        // once.
        waitFor(() -> driver.server.table("Feedback").size() == 1);
        Map<String, String> kept = driver.server.table("Feedback").get(0);
        assertEquals(KEY3, kept.get("KEY3"));
        assertEquals("d@x.org", kept.get("email"));
        assertEquals("Навигатор завис <3>", kept.get("msg"));
    }
}
