/*
 * Compares ObjectWrapper(14).encode with ZXing's UPCAWriter on the same input, and checks which
 * inputs it rejects with IllegalArgumentException.
 */
package app.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.UPCAWriter;

import org.junit.Test;

public class ObjectWrapperTest {
    @Test
    public void upcaWriterAddsTheCheckDigitAndEncodesOnlyUpcA() throws Exception {
        ObjectWrapper<?> writer = new ObjectWrapper<>(14);
        // Eleven digits get their check digit appended: odd positions sum to 14, times 3 is 42,
        // plus 16 from even positions gives 58, so the digit is 2.
        assertEquals(new UPCAWriter().encode("036000291452", BarcodeFormat.UPC_A, 120, 40),
                writer.encode("03600029145", BarcodeFormat.UPC_A, 120, 40));
        // A full 12-digit code is encoded as given.
        assertEquals(new UPCAWriter().encode("036000291452", BarcodeFormat.UPC_A, 120, 40),
                writer.encode("036000291452", BarcodeFormat.UPC_A, 120, 40));
        // Ten digits are too few and are rejected.
        assertThrows(IllegalArgumentException.class, () -> writer.encode("0360002914", BarcodeFormat.UPC_A, 120, 40));
        // Any format other than UPC_A is rejected.
        assertThrows(IllegalArgumentException.class, () -> writer.encode("03600029145", BarcodeFormat.EAN_13, 120, 40));
    }
}
