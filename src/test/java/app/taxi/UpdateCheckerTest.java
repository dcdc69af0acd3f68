package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.File;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import stubs.server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Test
    public void theUpdateCheckOffersOnlyANewerVersion() throws Exception {
        DispatchServer server = new DispatchServer(new File("stubs/server/data.xml"));
        server.start(0, 0);
        try {
            // the app runs it with its activity, whose display it reports
            Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("ServerHost", "127.0.0.1:" + server.httpPort()).commit();
            AppConfig.lastValue = "K3-7F2A-91C4-DEMO";
            UpdateChecker checker = new UpdateChecker(new Handler(Looper.getMainLooper()), ctx);
            assertTrue(checker.requestUpdateInfo());
            assertEquals(0, checker.retCode);

            Map<String, String> update = server.table("Update").get(0);
            update.put("ver", "7");
            update.put("url", "http://127.0.0.1:" + server.httpPort() + "/iTaxi.zip");
            checker.requestUpdateInfo();
            assertEquals(1, checker.retCode);
            assertEquals(update.get("url"), checker.updateUrl);
            assertEquals(7, checker.lastVerUpdate);
        } finally {
            server.stop();
        }
    }
}
