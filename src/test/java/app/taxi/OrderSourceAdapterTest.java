/*
 * Builds an OrderSourceAdapter over two OrderSource entries: one enabled but not changeable, and
 * one changeable with enabled left unset. It checks the switch, name and note that each row shows.
 * The second row is rendered into the first row's view, so anything set for a locked source must
 * be reset for an unlocked one.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class OrderSourceAdapterTest {
    @Test
    public void lockedSourceShowsItsStateAndTheNote() {
        OrderSource locked = new OrderSource();
        locked.name = "Website";
        locked.enabled = 1;
        locked.changeable = 0;
        OrderSource free = new OrderSource();
        free.name = "Street";
        free.changeable = 1;
        ArrayList<Object> sources = new ArrayList<Object>();
        sources.add(locked);
        sources.add(free);
        OrderSourceAdapter adapter = new OrderSourceAdapter(RuntimeEnvironment.getApplication(), sources);

        View row = adapter.getView(0, null, null);
        assertTrue(((Switch) row.findViewById(R.id.EnableOrderSourxce)).isChecked());
        // A changeable value of 0 puts the R.string.RobotConf17 text into allow_edit.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.RobotConf17),
                ((TextView) row.findViewById(R.id.allow_edit)).getText().toString());

        // Passing the previous row as convertView checks that recycled views are fully rebound:
        // the switch becomes unchecked and the note is cleared to "".
        row = adapter.getView(1, row, null);
        assertFalse(((Switch) row.findViewById(R.id.EnableOrderSourxce)).isChecked());
        assertEquals("Street", ((TextView) row.findViewById(R.id.OrderSourceName)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.allow_edit)).getText().toString());
    }
}
