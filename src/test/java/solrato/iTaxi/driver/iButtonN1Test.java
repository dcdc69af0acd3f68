/*
 * Builds a keypad button from attributes as a layout would supply them. It checks that a click
 * calls the activity's onAllClick, named in android:onClick, which reads the button's buttonId. It
 * also checks that the text attribute reaches the button's text field.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class iButtonN1Test {
    public static class KeypadActivity extends Activity {
        /**
         * -2 stays if the callback never runs, so a missing click handler fails the check against
         * 11.
         */
        int key = -2;

        /**
         * Public with a single View argument, so the android:onClick lookup can find it by name on
         * the activity.
         */
        public void onAllClick(View view) {
            key = ((iButtonN1) view).buttonId;
        }
    }

    @Test
    public void keypadButtonReportsTheKeyItsLayoutGives() {
        KeypadActivity activity = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        iButtonN1 key = new iButtonN1(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.buttonId, "11").addAttribute(android.R.attr.text, ".")
                .addAttribute(android.R.attr.onClick, "onAllClick").build());

        key.performClick();
        assertEquals(11, activity.key);
        assertEquals(".", key.text);
    }
}
