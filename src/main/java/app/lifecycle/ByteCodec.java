package app.lifecycle;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The dispatch protocol's codec: ints, shorts and longs little-endian (the server's byte order),
 * strings as UTF-8 bytes ending at the first 0 byte, binary payloads as Base64 text with the flags
 * given to the constructor (the app passes 9 = URL_SAFE | NO_PADDING).
 */
public class ByteCodec {
    public Context context;
    public int flags;

    public ByteCodec(Context context, int flags) {
        this.context = context;
        this.flags = flags;
    }

    public void writeInt(byte[] buf, int off, int v) {
        for (int i = 0; i < 4; i++) buf[off + i] = (byte) (v >> (8 * i));
    }

    public byte[] intToBytes(int v) {
        byte[] b = new byte[4];
        writeInt(b, 0, v);
        return b;
    }

    public long readLong(byte[] buf, int off) { return readBytes(buf, off, 8); }

    public int readInt(byte[] buf, int off) { return (int) readBytes(buf, off, 4); }

    public short readShort(byte[] buf, int off) { return (short) readBytes(buf, off, 2); }

    /** Length of a text: an unsigned short. */
    public int readCount(byte[] buf, int off) { return readShort(buf, off) & 0xFFFF; }

    private long readBytes(byte[] buf, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (buf[off + i] & 0xFF);
        return v;
    }

    /** Int of a decoded char buffer (each char one byte, see decode(String)). */
    public int readInt(char[] buf, int off) {
        int v = 0;
        for (int i = 3; i >= 0; i--) v = (v << 8) | (buf[off + i] & 0xFF);
        return v;
    }

    public String readString(byte[] buf, int off, int len) {
        len = Math.max(0, Math.min(len, buf.length - off));
        int end = off;
        while (end < off + len && buf[end] != 0) end++;
        return new String(buf, off, end - off, StandardCharsets.UTF_8);
    }

    public String encode(byte[] data) { return Base64.encodeToString(data, flags); }

    public byte[] decodeBase64(String text) { return Base64.decode(text, flags); }

    /** Base64 text to its bytes as chars 0..255 (the zone polygons' BinData). */
    public char[] decode(String text) {
        byte[] b = decodeBase64(text);
        char[] c = new char[b.length];
        for (int i = 0; i < b.length; i++) c[i] = (char) (b[i] & 0xFF);
        return c;
    }

    /** The 30-byte XOR key of a session: the text's bytes, at most 30. */
    public byte[] keyBytes(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(b, Math.min(b.length, 30));
    }

    /** Whole number in a text (NMEA field); 0 when there is none. */
    public int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
