package app.measurement;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for protobuf-javanano's package-private FieldData: what one unknown field number holds,
 * either raw chunks (tag and bytes, in arrival order) or a parsed message value.
 */
public final class FieldValue implements Cloneable {
    public Object value;
    public List<KeyedBytes> unknownFields = new ArrayList<>();

    /**
     * Only the raw chunks are sized and written; a parsed value is skipped, unlike javanano's
     * FieldData, which serializes the value when set.
     */
    public int getSerializedSize() {
        int size = 0;
        for (KeyedBytes chunk : unknownFields) {
            size += CodedOutputByteBufferNano.computeRawVarint32Size(chunk.type) + chunk.payload.length;
        }
        return size;
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        for (KeyedBytes chunk : unknownFields) {
            output.writeRawVarint32(chunk.type);
            output.writeRawBytes(chunk.payload);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldValue && unknownFields.equals(((FieldValue) o).unknownFields);
    }

    @Override
    public int hashCode() {
        return unknownFields.hashCode();
    }

    @Override
    public FieldValue clone() {
        FieldValue copy = new FieldValue();
        copy.value = value;
        copy.unknownFields = new ArrayList<>(unknownFields);
        return copy;
    }
}
