/*
 * Checks that the order detail screen shows the cost breakdown given in its "DetailOrderCostInfo"
 * extra, with each carriage return in that text shown as a line break.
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
public class TOrderDetailInfoTest {
    @Test
    public void showsTheCostBreakdownItIsStartedWith() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TOrderDetailInfo.class)
                .putExtra("DetailOrderCostInfo", "Landing 100\rDistance 5 km 150\rTotal 250");
        TOrderDetailInfo form = Robolectric.buildActivity(TOrderDetailInfo.class, i).setup().get();
        // "Landing 100\rDistance 5 km 150\rTotal 250" must come out as three lines, each \r
        // replaced by \n in the label.
        assertEquals("Landing 100\nDistance 5 km 150\nTotal 250",
                ((TextView) form.findViewById(R.id.LabelDetailInfo)).getText().toString());
    }
}
