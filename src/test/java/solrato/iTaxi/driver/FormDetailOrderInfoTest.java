/*
 * Opens FormDetailOrderInfo with an archived order passed only as Intent extras. Checks that the
 * title joins the order number and the address with a comma and a space, and that the money,
 * payment type and stop time fields show their extras unchanged.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class FormDetailOrderInfoTest {
    @Test
    public void archivedOrderFieldsComeFromExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormDetailOrderInfo.class)
                .putExtra("numzakaz", "1207").putExtra("teo", "Ленина 5").putExtra("money", "350")
                .putExtra("typepay", "Наличные").putExtra("pname", "Иван").putExtra("start", "10:05")
                .putExtra("stop", "10:40").putExtra("route", "|55.75,37.61|55.76,37.62");
        // setup drives the activity through create, start and resume, so the views are filled
        // before the asserts read them.
        FormDetailOrderInfo activity = Robolectric.buildActivity(FormDetailOrderInfo.class, intent).setup().get();

        assertEquals("1207, Ленина 5", activity.getTitle().toString());
        assertEquals("350", ((TextView) activity.findViewById(R.id.money)).getText().toString());
        assertEquals("Наличные", ((TextView) activity.findViewById(R.id.typepay)).getText().toString());
        assertEquals("10:40", ((TextView) activity.findViewById(R.id.stop)).getText().toString());
    }
}
