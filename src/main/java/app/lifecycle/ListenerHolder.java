package app.lifecycle;

import java.util.Objects;

public final class ListenerHolder<L> {

    // This holder keeps no listener to compare, so both methods end by throwing.
    @Override
    public final boolean equals(Object object) {
        // Identity is checked first, so a holder still equals itself without throwing.
        if (this == object) {
            return true;
        }
        if (object instanceof ListenerHolder) {
            Objects.requireNonNull((ListenerHolder) object);
            throw null;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        System.identityHashCode(null);
        throw null;
    }
}
