/*
 * Keeps a message's extension fields in a FieldArray sorted by field number and makes them part of
 * serialization and parsing. getSerializedSize and writeTo walk the array in index order, so the
 * bytes come out in ascending field-number order. clone gives a copy with its own cloned array.
 * parseField is the read path: it captures one field's raw bytes from the input and files them
 * under that field's FieldValue, creating the array and the slot on first use.
 */
package app.measurement;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.IOException;

import java.util.Collections;
import java.util.List;

public abstract class AbstractExtendable<M extends AbstractExtendable<M>> extends ProtoMessage {
    /**
     * Null until parseField first stores a field or a subclass assigns it; every method here
     * treats null as holding no fields.
     */
    public FieldArray fields;

    @Override
    public int getSerializedSize() {
        if (this.fields == null) {
            return 0;
        }
        // Sums the size of each slot from 0 to size-1; entries past size are spare capacity and
        // are not counted.
        int i = 0;
        int size = 0;
        while (true) {
            FieldArray fieldArray = this.fields;
            if (i >= fieldArray.size) {
                return size;
            }
            size += fieldArray.values[i].getSerializedSize();
            i++;
        }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.fields == null) {
            return;
        }
        for (int i = 0; i < this.fields.size; i++) {
            this.fields.values[i].writeTo(output);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractExtendable ext = (AbstractExtendable) super.copy();
        FieldArray fieldArray = this.fields;
        // The array is cloned so the copy does not keep using this message's array; a null array
        // stays null in the copy.
        if (fieldArray != null) {
            ext.fields = fieldArray.clone();
        }
        return ext;
    }

    public final boolean parseField(CodedInputByteBufferNano input, int tag) {
        try {
            FieldValue value;
            // The tag has already been read, so the range from here to the position after
            // skipField is exactly the field's payload.
            int startPos = input.getPosition();
            // A false result from skipField ends this call without storing anything.
            if (!input.skipField(tag)) {
                return false;
            }
            // The low three bits of a tag are the wire type, and shifting them out leaves the
            // field number; for example, tag 82 gives field 10.
            int fieldNumber = tag >>> 3;
            int length = input.getPosition() - startPos;
            byte[] data;
            // Zero-length payloads share the one empty array instead of allocating a copy.
            if (length == 0) {
                data = ReaderUtil.EMPTY_BYTES;
            } else {
                data = input.getData(startPos, length);
            }
            KeyedBytes unknownData = new KeyedBytes(tag, data);
            FieldArray fieldArray = this.fields;
            if (fieldArray == null) {
                this.fields = new FieldArray();
                value = null;
            } else {
                int index = fieldArray.binarySearch(fieldNumber);
                // A DELETED slot keeps its field number but counts as absent, so a fresh
                // FieldValue is made for it below.
                if (index >= 0 && fieldArray.values[index] != FieldArray.DELETED) {
                    value = fieldArray.values[index];
                } else {
                    value = null;
                }
            }
            if (value == null) {
                value = new FieldValue();
                FieldArray target = this.fields;
                int index = target.binarySearch(fieldNumber);
                if (index >= 0) {
                    target.values[index] = value;
                } else {
                    // A negative search result is the complement of the insertion point.
                    int insertAt = ~index;
                    // A DELETED slot at the insertion point is reused in place, which keeps the
                    // order without shifting anything.
                    if (insertAt < target.size && target.values[insertAt] == FieldArray.DELETED) {
                        target.fieldNumbers[insertAt] = fieldNumber;
                        target.values[insertAt] = value;
                    } else {
                        // Grows the array when it is full, with growSize choosing the new capacity
                        // from the needed count.
                        if (target.size >= target.fieldNumbers.length) {
                            int capacity = FieldArray.growSize(target.size + 1);
                            int[] newNumbers = new int[capacity];
                            FieldValue[] newValues = new FieldValue[capacity];
                            System.arraycopy(target.fieldNumbers, 0, newNumbers, 0, target.fieldNumbers.length);
                            System.arraycopy(target.values, 0, newValues, 0, target.values.length);
                            target.fieldNumbers = newNumbers;
                            target.values = newValues;
                        }
                        // Shifts every entry from insertAt onward one place right so the numbers
                        // stay sorted for binarySearch; for example, numbers [3,7,9] with field 5
                        // give insertAt 1 and become [3,5,7,9].
                        int tail = target.size - insertAt;
                        if (tail != 0) {
                            System.arraycopy(target.fieldNumbers, insertAt, target.fieldNumbers, insertAt + 1, tail);
                            System.arraycopy(target.values, insertAt, target.values, insertAt + 1, target.size - insertAt);
                        }
                        target.fieldNumbers[insertAt] = fieldNumber;
                        target.values[insertAt] = value;
                        target.size++;
                    }
                }
            }
            // While a FieldValue still holds raw chunks, each new chunk is appended, so repeated
            // occurrences keep their input order.
            List<KeyedBytes> list = value.unknownFields;
            if (list != null) {
                list.add(unknownData);
            } else {
                Object obj = value.value;
                if (!(obj instanceof ProtoMessage)) {
                    Collections.singletonList(unknownData);
                    throw null;
                }
                CodedInputByteBufferNano message = CodedInputByteBufferNano.newInstance(data, 0, data.length);
                // The payload must be a varint length prefix followed by exactly that many bytes,
                // and a negative prefix is charged the 10 bytes a negative varint takes; for
                // example, 6 bytes with prefix 5 pass because 6 - 1 = 5.
                int bytesRead = message.readRawVarint32();
                if (bytesRead != data.length - (bytesRead >= 0 ? CodedOutputByteBufferNano.computeRawVarint32Size(bytesRead) : 10)) {
                    throw new InvalidProtocolBufferNanoException("Protocol message had a malformed length prefix.");
                }
                // Merges the bytes into the existing message and drops the chunk list, so later
                // occurrences take this merge branch too.
                value.value = ((ProtoMessage) value.value).mergeFrom(message);
                value.unknownFields = null;
            }
            return true;
        } catch (Throwable thrown) {
            // Any throwable, including a checked IOException from the input, leaves this method
            // unchanged and undeclared.
            throw rethrow(thrown);
        }
    }

    @Override
    public final ProtoMessage copy() throws CloneNotSupportedException {
        return (AbstractExtendable) clone();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
