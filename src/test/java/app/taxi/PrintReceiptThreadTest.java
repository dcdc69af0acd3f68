/*
 * Runs PrintReceiptThread synchronously on a TCalcForm whose socket is a shadow RFCOMM socket,
 * then reads every byte the thread wrote and compares it, decoded as UTF-8, with the expected
 * printer stream.
 */
package app.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import solrato.iTaxi.driver.TCalcForm;

@RunWith(RobolectricTestRunner.class)
public class PrintReceiptThreadTest {
    @Test
    public void printsTheReceiptTemplateWithTheAmountRoundedUp() throws Exception {
        TCalcForm form = new TCalcForm();
        form.bluetoothSocket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        form.patternCheck = "Итого: @Money@<br>Спасибо";
        form.amountText = "12,341";

        // Calling run() instead of start() completes the print on the test thread before the sink
        // is read.
        new PrintReceiptThread(form).run();

        InputStream sink = shadowOf(form.bluetoothSocket).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Reads until the sink returns -1 after the written bytes are used up.
        for (int c; (c = sink.read()) != -1; )
            printed.write(c);
        // @Money@ becomes the amount with its comma turned into a point and rounded up to two
        // places, so 12,341 prints as 12.35. The <br> becomes a newline, and the body is followed
        // by three blank lines.
        assertEquals("\u001bK1\u001bRAИтого: 12.35\nСпасибо\n\n\n\n", printed.toString("UTF-8"));
    }
}
