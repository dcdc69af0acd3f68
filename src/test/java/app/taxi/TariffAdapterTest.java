/*
 * Checks that TariffAdapter.getView shows a StringRecord's name and comment in the two info views
 * of a freshly inflated row.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class TariffAdapterTest {
    @Test
    public void tariffRowShowsNameAndComment() {
        StringRecord t = new StringRecord();
        t.name = "City";
        t.comment = "1.20 per km";
        ArrayList<StringRecord> tariffs = new ArrayList<StringRecord>();
        tariffs.add(t);

        // The convertView and parent are both null, so the row is inflated without a parent.
        View row = new TariffAdapter(RuntimeEnvironment.getApplication(), tariffs).getView(0, null, null);
        assertEquals("City", ((TextView) row.findViewById(R.id.trf_info1)).getText().toString());
        assertEquals("1.20 per km", ((TextView) row.findViewById(R.id.trf_info2)).getText().toString());
    }
}
