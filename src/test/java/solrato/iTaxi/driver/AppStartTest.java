package solrato.iTaxi.driver;

import app.taxi.AppConfig;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.Application;
import android.widget.EditText;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import solrato.iTaxi.R;
import stubs.server.DispatchServer;

/** The app from its launcher: activation first, then the main screen on line with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TMainClassApp.class)
public class AppStartTest {
    @Test
    public void withoutKey3TheLauncherOpensActivation() throws Exception {
        SplashScreenStart splash = Robolectric.buildActivity(SplashScreenStart.class).setup().get();
        splash.navigateThread.join(5000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals(FormMainActivate.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDriverActivatedByPinGoesOnLineAndTheServersPushReachesTheScreen() throws Exception {
        OnLineDriver driver = new OnLineDriver();
        DispatchServer server = driver.server;
        driver.serve();
        Application app = RuntimeEnvironment.getApplication();
        try {
            FormMainActivate form = Robolectric.buildActivity(FormMainActivate.class).setup().get();
            ((EditText) form.findViewById(R.id.pin_code_activate)).setText("1111");
            form.findViewById(R.id.button).performClick();
            waitFor(() -> !app.getSharedPreferences("iTaxi", 0).getString("KEY3", "").isEmpty());
            app.onCreate(); // the next start of the app reads the stored KEY3

            driver.bind(AppConfig.lastValue);
            MainActivity main = driver.open();
            waitFor(() -> server.online.containsKey(AppConfig.lastValue));
            Object link = server.online.get(AppConfig.lastValue);
            main.activateNataxiConnect(true); // a new authorization, now that the screen is registered
            // Sidorov (PIN 1111) has his shift closed in the server's data: the sign-in gives the closed shift's status
            waitFor(() -> main.driverStatus == 50);
            waitFor(() -> server.online.get(AppConfig.lastValue) != null && server.online.get(AppConfig.lastValue) != link); // the push goes to the new link

            server.push("K3-55C0-7A13-DEMO", 56, "<mdv ver=\"1\" command=\"txt_msg\"><StatusTaP_ID>1</StatusTaP_ID><TXTMessage>Free</TXTMessage></mdv>");
            ImageView status = main.topPanel.findViewById(R.id.stat_stat_button);
            waitFor(() -> status.getDrawable() != null && shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.a2s);
        } finally {
            driver.stop();
        }
    }
}
