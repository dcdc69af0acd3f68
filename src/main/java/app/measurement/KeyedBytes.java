/*
 * Holds an int type and a byte array, with equality and hash based on the array's contents, so
 * equal payloads match as map keys.
 */
package app.measurement;

import java.util.Arrays;

public final class KeyedBytes {
    public final int type;
    public final byte[] payload;

    public KeyedBytes(int type, byte[] payload) {
        this.type = type;
        // The array is stored as given, so changing it later changes equals and hashCode results.
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof KeyedBytes)) {
            return false;
        }
        KeyedBytes keyedBytes = (KeyedBytes) obj;
        return this.type == keyedBytes.type && Arrays.equals(this.payload, keyedBytes.payload);
    }

    @Override
    public final int hashCode() {
        // Example: type 1 with a null payload gives (528 * 31) + 0 = 16368.
        return ((this.type + 527) * 31) + Arrays.hashCode(this.payload);
    }
}
