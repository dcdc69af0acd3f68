/*
 * Holds shared helpers for array equality and hashing in which null or empty arrays and null
 * elements count as absent, plus a UTF-8 charset and a lock object.
 */
package app.measurement;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class InternalUtil {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Object LOCK;

    /**
     * A null or empty first array equals only a null or empty second one; otherwise Arrays.equals
     * decides, so {1} against null is false.
     */
    public static boolean longArraysEqual(long[] first, long[] second) {
        if (first == null || first.length == 0) {
            return second == null || second.length == 0;
        }
        return Arrays.equals(first, second);
    }

    // Compares two arrays while skipping null elements in both.
    public static boolean objectArraysEqual(Object[] first, Object[] second) {
        int firstLength;
        int secondLength;
        int firstDone;
        if (first == null) {
            firstLength = 0;
        } else {
            firstLength = first.length;
        }
        if (second == null) {
            secondLength = 0;
        } else {
            secondLength = second.length;
        }
        int firstIndex = 0;
        int secondIndex = 0;
        // Walks both arrays in step, skipping nulls in each. For example, {a, null, b} and {null,
        // a, b} compare a with a and b with b, and are equal. A null array acts as an empty one.
        while (true) {
            if (firstIndex < firstLength && first[firstIndex] == null) {
                firstIndex++;
            } else {
                while (secondIndex < secondLength && second[secondIndex] == null) {
                    secondIndex++;
                }
                int secondDone = 0;
                if (firstIndex >= firstLength) {
                    firstDone = 1;
                } else {
                    firstDone = 0;
                }
                if (secondIndex >= secondLength) {
                    secondDone = 1;
                }
                // The arrays are equal when both run out together; if only one runs out, the other
                // still has an extra non-null element.
                if (firstDone != 0 && secondDone != 0) {
                    return true;
                }
                if (firstDone != secondDone) {
                    return false;
                }
                // This is reached only when both indexes point at non-null elements, so equals is
                // never called on null.
                if (!first[firstIndex].equals(second[secondIndex])) {
                    return false;
                }
                firstIndex++;
                secondIndex++;
            }
        }
    }

    // Null elements are skipped and do not contribute to the hash.
    public static int objectArrayHashCode(Object[] array) {
        int length = array == null ? 0 : array.length;
        int result = 0;
        // Uses the same multiply-by-31 fold as List.hashCode, but over non-null elements only. So
        // {null, x} and {x} hash alike, matching objectArraysEqual.
        for (int index = 0; index < length; index++) {
            Object obj = array[index];
            if (obj != null) {
                result = (result * 31) + obj.hashCode();
            }
        }
        return result;
    }

    static {
        Charset.forName("ISO-8859-1");
        LOCK = new Object();
    }
}
