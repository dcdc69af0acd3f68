/*
 * Helpers for nano protobuf reading: shared zero-length arrays and a counter for repeated fields.
 */
package app.measurement;

import com.google.protobuf.nano.CodedInputByteBufferNano;

import java.io.IOException;

public final class ReaderUtil {
    public static final long[] EMPTY_LONGS = new long[0];
    public static final String[] EMPTY_STRINGS = new String[0];
    public static final byte[] EMPTY_BYTES = new byte[0];

    /** Counts consecutive fields with the given tag, then rewinds the reader to where it started. */
    public static final int countRepeated(CodedInputByteBufferNano codedInputReader, int tag) throws IOException {
        // The caller has already read the first tag, so the reader sits at that field and counting
        // starts at 1.
        int startPosition = codedInputReader.getPosition();
        codedInputReader.skipField(tag);
        int count = 1;
        // For three consecutive fields with this tag, the loop runs twice and returns 3. The
        // differing tag that ends the loop is also read, and the rewind undoes that.
        while (codedInputReader.readTag() == tag) {
            codedInputReader.skipField(tag);
            count++;
        }
        codedInputReader.rewindToPosition(startPosition);
        return count;
    }
}
