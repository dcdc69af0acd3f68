package solrato.iTaxi.driver;

import app.taxi.ServerSessionThread;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import app.taxi.AppConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class MyInstanceIDListenerServiceTest {
    @Test
    public void aNewPushTokenIsStoredAndSentWithTheKey() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        ServerSessionThread.nextIpFetchTime = 0; // an earlier test may have fetched the server list just now
        Application app = RuntimeEnvironment.getApplication();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
            AppConfig.lastValue = "K3-7F2A-91C4-DEMO";
            // The device's Firebase set-up (google-services), and the token the push service put in its instance-ID store
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setGcmSenderId("1").build());
            app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                    .putString("|T|1|*", "{\"token\":\"fcm-7\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();

            Robolectric.buildService(MyGcmListenerService.class).create().get().onNewToken("fcm-7");
            Intent refresh = shadowOf(app).getNextStartedService();
            Robolectric.buildService(MyInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
            Intent register = shadowOf(app).getNextStartedService();
            assertEquals(RegistrationIntentService.class.getName(), register.getComponent().getClassName());
            Robolectric.buildService(RegistrationIntentService.class, register).create().get().onHandleIntent(register);

            assertEquals("fcm-7", PreferenceManager.getDefaultSharedPreferences(app).getString("token_fb", null));
            assertEquals("fcm-7", server.find("Driver", "KEY3", "K3-7F2A-91C4-DEMO").get("token"));
        } finally {
            server.stop();
            AppConfig.lastValue = "";
        }
    }
}
