/*
 * Builds the signature screen for order 77 with a sum of 350, lays out its pad and adds one stroke
 * straight to the pad's stroke list, then clicks the save button. The screen is expected to finish
 * with RESULT_OK and to have queued a "sign_user" row for order 77 in the SendFile table of the
 * order database.
 */
package solrato.iTaxi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import app.taxi.OrderDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class TUserSignTest {
    @Test
    public void takenSignatureIsQueuedForUpload() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TUserSign.class)
                .putExtra("Order_ID", "77").putExtra("TXTMoney", "350");
        TUserSign activity = Robolectric.buildActivity(TUserSign.class, intent).setup().get();
        iSignImageView pad = activity.findViewById(R.id.iSignImageView1);
        // Laying the pad out gives it a 200 by 100 area; the stroke added below, from (10,10) to
        // (150,60), lies inside it.
        pad.layout(0, 0, 200, 100);
        iSignImageView.SerStroke stroke = new iSignImageView.SerStroke();
        stroke.x = 10; stroke.y = 10; stroke.ex = 150; stroke.ey = 60;
        pad.Strokers.add(stroke);
        activity.findViewById(R.id.ButtonMenu2).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Cursor c = new OrderDatabase(activity).dbHelper.getReadableDatabase()
                .rawQuery("SELECT Command FROM SendFile WHERE OrderID = ?", new String[]{"77"});
        // If no row was queued, moveToFirst returns false and getString throws, so the test fails
        // rather than passing on an empty result.
        c.moveToFirst();
        assertEquals("sign_user", c.getString(0));
    }
}
