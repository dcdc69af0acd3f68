package app.measurement;

import java.util.Arrays;

/**
 * Stand-in for protobuf-javanano's FieldArray (its members are package-private there): the unknown
 * fields of a message, kept in two parallel arrays sorted by field number.
 */
public final class FieldArray implements Cloneable {
    public static final FieldValue DELETED = new FieldValue();
    public int[] fieldNumbers = new int[10];
    public FieldValue[] values = new FieldValue[10];
    public int size;

    public static int growSize(int need) {
        return Math.max(need, 4) * 2;
    }

    /** Index of fieldNumber, or the complement of its insertion point. */
    public int binarySearch(int fieldNumber) {
        return Arrays.binarySearch(fieldNumbers, 0, size, fieldNumber);
    }

    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FieldArray)) return false;
        FieldArray other = (FieldArray) o;
        return size == other.size && Arrays.equals(fieldNumbers, 0, size, other.fieldNumbers, 0, size)
                && Arrays.equals(values, 0, size, other.values, 0, size);
    }

    @Override
    public int hashCode() {
        int h = 17;
        for (int i = 0; i < size; i++) h = 31 * (31 * h + fieldNumbers[i]) + values[i].hashCode();
        return h;
    }

    @Override
    public FieldArray clone() {
        FieldArray copy = new FieldArray();
        copy.fieldNumbers = fieldNumbers.clone();
        copy.values = new FieldValue[values.length];
        for (int i = 0; i < size; i++) copy.values[i] = values[i] == DELETED ? DELETED : values[i].clone();
        copy.size = size;
        return copy;
    }
}
