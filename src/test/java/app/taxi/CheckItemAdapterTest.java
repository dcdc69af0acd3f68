/*
 * Renders a single DocumentInfo line through a CheckItemAdapter and inspects the resulting view
 * holder. One test decodes the drawn QR bitmap with ZXing and expects the line's subtitle back.
 * The other checks the two columns of a "text2" line.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckItemAdapterTest {
    /**
     * Appends the line to items and then creates and binds position 0, so callers must pass an
     * empty list, or position 0 will be some other line. The caller keeps the list and can read
     * back fields that binding set on the line.
     */
    private CheckItemAdapter.CheckItemViewHolder render(String type, String subtitle, String text, ArrayList<DocumentInfo> items) {
        DocumentInfo line = new DocumentInfo();
        line.name = type;
        line.subtitle = subtitle;
        line.text = text;
        items.add(line);
        CheckItemAdapter adapter = new CheckItemAdapter(items, RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        return (CheckItemAdapter.CheckItemViewHolder) holder;
    }

    @Test
    public void qrLineIsDrawnAsAScannableCode() throws Exception {
        ArrayList<DocumentInfo> items = new ArrayList<DocumentInfo>();
        // The subtitle carries the payload to encode, and the text is left empty.
        CheckItemAdapter.CheckItemViewHolder h = render("qr_code", "t=20261216T0700&s=350.00&fn=42", "", items);

        Bitmap qr = ((BitmapDrawable) h.qrView.getDrawable()).getBitmap();
        // Binding stores the bitmap it drew in the item's thumbnail, and the image view shows that
        // same bitmap.
        assertEquals(items.get(0).thumbnail, qr);
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        // The pixels are copied out as ARGB ints so that ZXing can build a luminance source from
        // them.
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap scan = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)));
        // Decoding the bitmap exactly as drawn proves the code holds the subtitle unchanged.
        assertEquals("t=20261216T0700&s=350.00&fn=42", new QRCodeReader().decode(scan).getText());
    }

    @Test
    public void twoColumnLineShowsNameAndValue() {
        // For a "text2" line, the subtitle goes to the first column and the text to the second.
        CheckItemAdapter.CheckItemViewHolder h = render("text2", "Total", "350.00", new ArrayList<DocumentInfo>());
        assertEquals("Total", h.textVal1.getText().toString());
        assertEquals("350.00", h.textVal2.getText().toString());
    }
}
