package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {
    @Test
    public void refusalPushIsNotifiedAndOpensTheActivationScreen() {
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).get();
        service.onMessageReceived(new RemoteMessage.Builder("driver@fcm").addData("command", "refuse")
                .addData("title", "Activation").addData("notifcomment", "Request refused").build());

        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6468);
        assertEquals("Activation", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Request refused", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FormMainActivate.class.getName(), open.getComponent().getClassName());
        assertEquals("refuse", open.getStringExtra("TypeMessage"));
    }
}
