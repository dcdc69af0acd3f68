/*
 * Builds an outgoing packet by hand and stores its body through OrderDatabase.insertOutCome,
 * encoded by a URL-safe, unpadded ByteCodec. It then checks that loadOutcomes returns the whole
 * packet byte for byte, along with its length and row id.
 */
package app.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;
import android.content.Context;
import app.lifecycle.ByteCodec;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderDatabaseTest {
    @Test
    public void aQueuedPacketLoadsBackByteExact() {
        Context ctx = RuntimeEnvironment.getApplication();
        OrderDatabase db = new OrderDatabase(ctx);
        ByteCodec codec = new ByteCodec(ctx, Base64.URL_SAFE | Base64.NO_PADDING);
        // packet 56 as ServerSessionThread.sendPacketXml builds and queues it
        byte[] text = "<mdv ver=\"1\" command=\"list_zones\" />".getBytes();
        // The XML follows 55 header bytes; for example, the 36-byte text gives a 91-byte packet.
        // The total length goes at offset 0, 56 at offset 4 and 10 at offset 12.
        byte[] packet = new byte[text.length + 55];
        codec.writeInt(packet, 0, packet.length);
        codec.writeInt(packet, 4, 56);
        codec.writeInt(packet, 12, 10);
        System.arraycopy(text, 0, packet, 55, text.length);
        // Only the bytes from offset 16 onward are stored, so loadOutcomes has to rebuild the
        // first 16 from the row's other fields for the array comparison below to pass.
        byte[] body = java.util.Arrays.copyOfRange(packet, 16, packet.length);
        // Both 56 and 10 are repeated here with the same values written into the header, and so is
        // packet.length.
        long id = db.insertOutCome(56, 0, 0, 10, packet.length, true, false, 0, false, codec.encode(body), "");

        ArrayList<Object> queue = new ArrayList<>();
        assertEquals(11, db.loadOutcomes(queue, 10));
        // The queued row comes back as a ReceiptSettings: receiptBytes holds the packet, paperType
        // its length, and lastPrintTime the row id returned by the insert.
        ReceiptSettings item = (ReceiptSettings) queue.get(0);
        assertArrayEquals(packet, item.receiptBytes);
        assertEquals(packet.length, item.paperType);
        assertEquals(id, item.lastPrintTime);
    }
}
