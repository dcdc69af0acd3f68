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
        push(app, manager, "chat_pers", "Chat", "Where are you?").contentIntent.send();
        // the main screen is on top: the tap's intent comes to it (single top)
        driver.controller.newIntent(shadowOf(app).getNextStartedActivity());
        waitFor(() -> main.getFragmentManager().findFragmentByTag("Chat") != null);

        manager.cancelAll(); // the tap's auto-cancel, which this host does not do
        push(app, manager, "refuse", "Activation", "Request refused").contentIntent.send();
        assertEquals(FormMainActivate.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Pushes a message of the command through Play services: the notification it becomes, with its title and text. */
    static Notification push(Application app, NotificationManager manager, String command, String title, String text) throws Exception {
        PlayServicesPush.message(app, "command", command, "title", title, "notifcomment", text);
        waitFor(() -> runServices(app) && shadowOf(manager).getNotification(6468) != null);
        Notification shown = shadowOf(manager).getNotification(6468);
        assertEquals(title, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return shown;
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
