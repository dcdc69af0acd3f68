/*
 * Checks that TypedValue, a protobuf-nano message, keeps a field it does not know: a copy parsed
 * from bytes with an extra field serialises back to exactly those bytes.
 */
package app.measurement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;

import org.junit.Test;

public class TypedValueTest {
    /**
     * The buffer is sized to the message plus extra; with extra 3, int32 field 9 with value 300 is
     * appended, taking one tag byte and two varint bytes.
     */
    private static byte[] write(TypedValue v, int extra) throws Exception {
        byte[] out = new byte[v.getSerializedSize() + extra];
        CodedOutputByteBufferNano o = CodedOutputByteBufferNano.newInstance(out);
        v.writeTo(o);
        if (extra > 0) o.writeInt32(9, 300);
        return out;
    }

    @Test
    public void roundTripKeepsFieldsItDoesNotKnow() throws Exception {
        TypedValue v = new TypedValue();
        v.timestamp = 1700000000000L;
        v.name = "_sn";
        v.value = 42L;
        v.doubleValue = 2.5;
        byte[] wire = write(v, 3);

        TypedValue back = (TypedValue) new TypedValue().mergeFrom(CodedInputByteBufferNano.newInstance(wire));
        assertEquals("_sn", back.name);
        assertEquals(Long.valueOf(42L), back.value);
        // The one unknown field, number 9, is held in fields; writing the copy without extra
        // reproduces the original bytes, so field 9 survived the round trip.
        assertEquals(1, back.fields.size);
        assertArrayEquals(wire, write(back, 0));
        // toString prints known fields as "name: value".
        assertTrue(back.toString().contains("name: _sn"));
    }
}
