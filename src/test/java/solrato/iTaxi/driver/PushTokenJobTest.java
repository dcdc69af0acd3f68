package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import app.taxi.AppConfig;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.host.PlayServicesPush;

@RunWith(RobolectricTestRunner.class)
public class PushTokenJobTest {
    @Rule public final OnLineDriver driver = new OnLineDriver();

    @Test
    public void aNewPushTokenReachesTheServerWithTheKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        driver.serve();
        AppConfig.lastValue = OnLineDriver.KEY3;
        Map<String, String> row = driver.server.find("Driver", "KEY3", OnLineDriver.KEY3);
        String token = PlayServicesPush.newToken(app);
        // the services the app starts run as the phone runs them: the messaging service, the token-refresh one, the registration
        waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    Robolectric.buildService(Class.forName(app.getPackageManager().resolveService(next, 0).serviceInfo.name).asSubclass(Service.class), next).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return token.equals(row.get("token"));
        });
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("token_fb", null));
    }
}
