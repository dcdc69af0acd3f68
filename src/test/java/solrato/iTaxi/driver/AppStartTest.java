package solrato.iTaxi.driver;

import app.taxi.ServerSessionThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import java.io.File;
import java.util.function.BooleanSupplier;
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
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void withoutKey3TheLauncherOpensActivation() throws Exception {
        SplashScreenStart splash = Robolectric.buildActivity(SplashScreenStart.class).setup().get();
        splash.navigateThread.join(5000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals(FormMainActivate.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDriverActivatedByPinGoesOnLineAndTheServersPushReachesTheScreen() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("00")};
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
        SolratoService service = null;
        try {
            FormMainActivate form = Robolectric.buildActivity(FormMainActivate.class).setup().get();
            ((EditText) form.findViewById(R.id.pin_code_activate)).setText("1111");
            form.findViewById(R.id.button).performClick();
            waitFor(() -> !app.getSharedPreferences("iTaxi", 0).getString("KEY3", "").isEmpty());
            app.onCreate(); // the next start of the app reads the stored KEY3

            service = Robolectric.buildService(SolratoService.class).create().startCommand(0, 1).get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SolratoService.class), service.onBind(new Intent()));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.activateNataxiConnect(true); // a new authorization, now that the screen is registered
            // Sidorov (PIN 1111) is on pause (state 3) in the server's data
            waitFor(() -> main.driverStatus == 3);

            server.push("K3-55C0-7A13-DEMO", 56, "<mdv ver=\"1\" command=\"txt_msg\"><StatusTaP_ID>1</StatusTaP_ID><TXTMessage>Free</TXTMessage></mdv>");
            ImageView status = main.topPanel.findViewById(R.id.stat_stat_button);
            waitFor(() -> status.getDrawable() != null && shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.a2s);
            main.worker.interrupt();
        } finally {
            if (service != null) service.onDestroy();
            server.stop();
        }
    }
}
