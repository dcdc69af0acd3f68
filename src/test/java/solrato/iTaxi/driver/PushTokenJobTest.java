package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static solrato.iTaxi.driver.OnLineDriver.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
        waitFor(() -> runServices(app) && token.equals(row.get("token")));
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("token_fb", null));
    }

    @Test
    public void pushedMessagesAreNotifiedAndTheirTapOpensTheirScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = driver.start();
        shadowOf(app).clearStartedServices(); // SolratoService, which the driver's start runs
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PlayServicesPush.message(app, "command", "chat_pers", "title", "Chat", "notifcomment", "Where are you?");
        waitFor(() -> runServices(app) && shadowOf(manager).getNotification(6468) != null);
        Notification chat = shadowOf(manager).getNotification(6468);
        assertEquals("Chat", String.valueOf(chat.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Where are you?", String.valueOf(chat.extras.getCharSequence(Notification.EXTRA_TEXT)));
        chat.contentIntent.send();
        // the main screen is on top: the tap's intent comes to it (single top)
        driver.controller.newIntent(shadowOf(app).getNextStartedActivity());
        waitFor(() -> main.getFragmentManager().findFragmentByTag("Chat") != null);

        manager.cancelAll(); // the tap's auto-cancel, which this host does not do
        PlayServicesPush.message(app, "command", "refuse", "title", "Activation", "notifcomment", "Request refused");
        waitFor(() -> runServices(app) && shadowOf(manager).getNotification(6468) != null);
        Notification refusal = shadowOf(manager).getNotification(6468);
        assertEquals("Activation", String.valueOf(refusal.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Request refused", String.valueOf(refusal.extras.getCharSequence(Notification.EXTRA_TEXT)));
        refusal.contentIntent.send();
        assertEquals(FormMainActivate.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // the services the app starts run as the phone runs them: the messaging service, the token-refresh one, the registration
    // (not those of Play services, which are not on this phone but for its stand-in); true, to go before a condition
    static boolean runServices(Application app) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo service = app.getPackageManager().resolveService(next, 0);
            try {
                if (service != null) Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), next).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }
}
