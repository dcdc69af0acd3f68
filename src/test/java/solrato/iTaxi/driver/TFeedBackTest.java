package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class TFeedBackTest {
    @Test
    public void sendReturnsTheFeedbackRequestForTheDispatcher() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SolratoService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        TFeedBack activity = Robolectric.buildActivity(TFeedBack.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_feedback)).setText("d@x.org");
        ((EditText) activity.findViewById(R.id.message_feedback)).setText("Навигатор завис");
        activity.findViewById(R.id.iButton1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String xml = shadowOf(activity).getResultIntent().getStringExtra("SetXML");
        assertTrue(xml, xml.startsWith("<mdv ver=\"1\" command=\"feedback\" >"));
        assertTrue(xml, xml.contains("Навигатор завис</msg>"));
    }
}
