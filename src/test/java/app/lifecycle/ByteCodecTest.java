/*
 * Checks ByteCodec against a hand-built packet body and header and checks that its Base64 encoding
 * returns raw bytes unchanged. A single codec, built with a null first argument and the URL-safe,
 * no-padding Base64 flags, serves both tests.
 */
package app.lifecycle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteCodecTest {
    private final ByteCodec codec = new ByteCodec(null, Base64.URL_SAFE | Base64.NO_PADDING);

    @Test
    public void readsBackAMessagePacketAsTheServerLaysItOut() {
        byte[] text = "Заказ 5".getBytes();
        byte[] body = new byte[13 + text.length + 1];          // int @5, short @9, short @11, text @13, 0
        codec.writeInt(body, 5, 70001);
        body[9] = 2;
        // Bytes 11 and 12 are 0xFF then 0x7F, so a little-endian read gives 0x7FFF, which is
        // 32767.
        body[11] = (byte) 0xFF;
        body[12] = 0x7F;
        System.arraycopy(text, 0, body, 13, text.length);
        byte[] header = new byte[16];
        codec.writeInt(header, 4, 0x80000009);
        // writeInt puts the low byte first, so 0x80000009 is stored as 09 00 00 80, and readInt
        // gives back the same negative int.
        assertArrayEquals(new byte[]{9, 0, 0, (byte) 0x80}, java.util.Arrays.copyOfRange(header, 4, 8));
        assertEquals(0x80000009, codec.readInt(header, 4));
        assertEquals(70001, codec.readInt(body, 5));
        assertEquals(2, codec.readShort(body, 9));
        assertEquals(0x7FFF, codec.readCount(body, 11));
        // The length passed runs to the end of the body and so covers the trailing zero, yet the
        // expected string has no zero in it.
        assertEquals("Заказ 5", codec.readString(body, 13, body.length - 13));
    }

    @Test
    public void storedPayloadsAndZoneDataComeBackByteExact() {
        byte[] payload = {0, 1, (byte) 0xFF, (byte) 0x80, 39, 0};
        assertArrayEquals(payload, codec.decodeBase64(codec.encode(payload)));
        // a zone point: 0x000A7B8E (686990) stored little-endian, as readInt reads it
        char[] point = codec.decode(codec.encode(new byte[]{(byte) 0x8E, 0x7B, 0x0A, 0}));
        // The char[] overload of readInt reads in the same little-endian order as the byte[] one.
        assertEquals(686990, codec.readInt(point, 0));
    }
}
