/*
 * Holds one named, timestamped value with optional long, float and double forms, and converts it
 * to and from protobuf wire format. writeTo and getSerializedSize walk the same six fields in
 * field-number order and skip nulls, so the size matches the bytes written; mergeFrom reads the
 * same field numbers back. Unparsed fields are kept in the inherited fields array and take part in
 * writing, equality and hashing.
 */
package app.measurement;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class TypedValue extends AbstractExtendable<TypedValue> {
    public static volatile TypedValue[] EMPTY_ARRAY;
    /**
     * Each field is a boxed type where null means absent; absent fields are neither written nor
     * counted in the size.
     */
    public Long timestamp = null;
    public String name = null;
    public String origin = null;
    public Long value = null;
    public Float floatValue = null;
    public Double doubleValue = null;

    /**
     * Starts with no unknown fields and an uncomputed size.
     */
    public TypedValue() {
        this.fields = null;
        this.cachedSize = -1;
    }

    @Override // app.measurement.AbstractExtendable
    public final void writeTo(CodedOutputByteBufferNano codedOutputByteBufferNano) throws IOException {
        Long timestamp = this.timestamp;
        if (timestamp != null) {
            // Field numbers 1 to 6 here must match the tags in mergeFrom and the sizes in
            // getSerializedSize.
            codedOutputByteBufferNano.writeInt64(1, timestamp);
        }
        String name = this.name;
        if (name != null) {
            codedOutputByteBufferNano.writeString(2, name);
        }
        String origin = this.origin;
        if (origin != null) {
            codedOutputByteBufferNano.writeString(3, origin);
        }
        Long value = this.value;
        if (value != null) {
            codedOutputByteBufferNano.writeInt64(4, value);
        }
        Float floatValue = this.floatValue;
        if (floatValue != null) {
            codedOutputByteBufferNano.writeFloat(5, floatValue);
        }
        Double doubleValue = this.doubleValue;
        if (doubleValue != null) {
            codedOutputByteBufferNano.writeDouble(6, doubleValue);
        }
        // Unknown fields kept from parsing are written after the known ones.
        super.writeTo(codedOutputByteBufferNano);
    }

    @Override // app.measurement.ProtoMessage
    public final int getSerializedSize() {
        int serializedSize = super.getSerializedSize();
        Long timestamp = this.timestamp;
        if (timestamp != null) {
            serializedSize += CodedOutputByteBufferNano.computeInt64Size(1, timestamp);
        }
        String name = this.name;
        if (name != null) {
            serializedSize += CodedOutputByteBufferNano.computeStringSize(2, name);
        }
        String origin = this.origin;
        if (origin != null) {
            serializedSize += CodedOutputByteBufferNano.computeStringSize(3, origin);
        }
        Long value = this.value;
        if (value != null) {
            serializedSize += CodedOutputByteBufferNano.computeInt64Size(4, value);
        }
        Float floatValue = this.floatValue;
        if (floatValue != null) {
            floatValue.floatValue();
            // A float is a fixed 32-bit field, so it always takes its tag plus 4 bytes, whatever
            // the value.
            serializedSize += CodedOutputByteBufferNano.computeTagSize(5) + 4;
        }
        Double doubleValue = this.doubleValue;
        if (doubleValue == null) {
            return serializedSize;
        }
        doubleValue.doubleValue();
        // A double is a fixed 64-bit field, so it takes its tag plus 8 bytes.
        return serializedSize + CodedOutputByteBufferNano.computeTagSize(6) + 8;
    }

    @Override // app.measurement.ProtoMessage
    public final ProtoMessage mergeFrom(CodedInputByteBufferNano codedInputByteBufferNano) throws IOException {
        while (true) {
            // Each tag is the field number shifted left 3 bits plus the wire type. So 8 is field 1
            // varint, 18 and 26 are fields 2 and 3 length-delimited, and 32 is field 4 varint. 45
            // is 5 times 8 plus 5 for fixed32, 49 is 6 times 8 plus 1 for fixed64, and tag 0 marks
            // the end of input.
            int readTag = codedInputByteBufferNano.readTag();
            if (readTag == 0) {
                return this;
            }
            if (readTag == 8) {
                this.timestamp = Long.valueOf(codedInputByteBufferNano.readInt64());
            } else if (readTag == 18) {
                this.name = codedInputByteBufferNano.readString();
            } else if (readTag == 26) {
                this.origin = codedInputByteBufferNano.readString();
            } else if (readTag == 32) {
                this.value = Long.valueOf(codedInputByteBufferNano.readInt64());
            } else if (readTag == 45) {
                // The fixed32 bits are reinterpreted as a float, not converted numerically.
                this.floatValue = Float.valueOf(Float.intBitsToFloat(codedInputByteBufferNano.readFixed32()));
            } else if (readTag == 49) {
                this.doubleValue = Double.valueOf(Double.longBitsToDouble(codedInputByteBufferNano.readFixed64()));
            } else if (!parseField(codedInputByteBufferNano, readTag)) {
                return this;
            }
        }
    }

    @Override // app.measurement.AbstractExtendable
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TypedValue)) {
            return false;
        }
        TypedValue typedValue = (TypedValue) obj;
        Long timestamp = this.timestamp;
        // Each field matches only if both values are null or both are equal. Float and double use
        // the boxed equals, which compares bit patterns, so NaN equals NaN and 0.0 differs from
        // -0.0.
        if (timestamp == null) {
            if (typedValue.timestamp != null) {
                return false;
            }
        } else if (!timestamp.equals(typedValue.timestamp)) {
            return false;
        }
        String name = this.name;
        if (name == null) {
            if (typedValue.name != null) {
                return false;
            }
        } else if (!name.equals(typedValue.name)) {
            return false;
        }
        String origin = this.origin;
        if (origin == null) {
            if (typedValue.origin != null) {
                return false;
            }
        } else if (!origin.equals(typedValue.origin)) {
            return false;
        }
        Long value = this.value;
        if (value == null) {
            if (typedValue.value != null) {
                return false;
            }
        } else if (!value.equals(typedValue.value)) {
            return false;
        }
        Float floatValue = this.floatValue;
        if (floatValue == null) {
            if (typedValue.floatValue != null) {
                return false;
            }
        } else if (!floatValue.equals(typedValue.floatValue)) {
            return false;
        }
        Double doubleValue = this.doubleValue;
        if (doubleValue == null) {
            if (typedValue.doubleValue != null) {
                return false;
            }
        } else if (!doubleValue.equals(typedValue.doubleValue)) {
            return false;
        }
        // A null unknown-field array and an empty one count as the same, so a parsed message with
        // no extras equals a freshly built one.
        FieldArray unknownFields = this.fields;
        if (unknownFields != null && !unknownFields.isEmpty()) {
            return this.fields.equals(typedValue.fields);
        }
        FieldArray unknownFields2 = typedValue.fields;
        return unknownFields2 == null || unknownFields2.isEmpty();
    }

    @Override // app.measurement.AbstractExtendable
    public final int hashCode() {
        // 527 is 17 times 31, so the hash starts as if seeded with 17 and then folds in the class
        // name. Each field then adds its hash, or 0 when null, and the total is multiplied by 31.
        int hashCode = (TypedValue.class.getName().hashCode() + 527) * 31;
        int unknownFieldsHash = 0;
        Long timestamp = this.timestamp;
        int hashCode2 = (hashCode + (timestamp == null ? 0 : timestamp.hashCode())) * 31;
        String name = this.name;
        int hashCode3 = (hashCode2 + (name == null ? 0 : name.hashCode())) * 31;
        String origin = this.origin;
        int hashCode4 = (hashCode3 + (origin == null ? 0 : origin.hashCode())) * 31;
        Long value = this.value;
        int hashCode5 = (hashCode4 + (value == null ? 0 : value.hashCode())) * 31;
        Float floatValue = this.floatValue;
        int hashCode6 = (hashCode5 + (floatValue == null ? 0 : floatValue.hashCode())) * 31;
        Double doubleValue = this.doubleValue;
        int hashCode7 = (hashCode6 + (doubleValue == null ? 0 : doubleValue.hashCode())) * 31;
        FieldArray unknownFields = this.fields;
        // Null or empty unknown fields add 0, matching equals, which treats them alike.
        if (unknownFields != null && !unknownFields.isEmpty()) {
            unknownFieldsHash = this.fields.hashCode();
        }
        return hashCode7 + unknownFieldsHash;
    }
}
