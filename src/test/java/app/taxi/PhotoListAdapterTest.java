/*
 * Checks PhotoListAdapter rows for two PaymentItem slots, one with only a title and one that also
 * has a description path and a bitmap. The first must show the AlarmFoto3 string and the edit
 * drawable. The second must show the AlarmFoto4 string and the very bitmap set on the item.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import solrato.iTaxi.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoListAdapterTest {
    @Test
    public void slotShowsWhetherItsPhotoIsTaken() {
        PaymentItem missing = new PaymentItem();
        // With no description or image set, this slot counts as not yet taken.
        missing.title = "Car, front";
        PaymentItem taken = new PaymentItem();
        taken.title = "Driver";
        taken.description = "/sdcard/driver.jpg";
        // A 4×4 bitmap is enough for the identity check at the end.
        taken.image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ArrayList<Object> slots = new ArrayList<Object>();
        slots.add(missing);
        slots.add(taken);
        PhotoListAdapter adapter = new PhotoListAdapter(RuntimeEnvironment.getApplication(), slots);
        // The expected texts are read from resources, so the asserts follow whatever those strings
        // contain.
        String notYet = RuntimeEnvironment.getApplication().getString(R.string.AlarmFoto3);
        String done = RuntimeEnvironment.getApplication().getString(R.string.AlarmFoto4);

        View row = adapter.getView(0, null, null);
        assertEquals("Car, front", ((TextView) row.findViewById(R.id.item_foto_control_text1)).getText().toString());
        assertEquals(notYet, ((TextView) row.findViewById(R.id.item_foto_control_text2)).getText().toString());
        // The shadow drawable reports which resource it was created from, so the assert can tell
        // the edit icon apart from other images.
        assertEquals(R.drawable.edit, Shadows.shadowOf(((ImageView) row.findViewById(R.id.imageView_foto)).getDrawable()).getCreatedFromResId());

        // A fresh view is built here instead of reusing the first row.
        row = adapter.getView(1, null, null);
        assertEquals(done, ((TextView) row.findViewById(R.id.item_foto_control_text2)).getText().toString());
        // assertSame requires the view to show the item's own Bitmap instance, not a copy.
        assertSame(taken.image, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView_foto)).getDrawable()).getBitmap());
    }
}
