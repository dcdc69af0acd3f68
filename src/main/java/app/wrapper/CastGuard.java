package app.wrapper;

/**
 * A non-null argument is reported as a ClassCastException, not an IllegalArgumentException.
 */
public final class CastGuard {

    /**
     * Checks that the argument object is null.
     *
     * @throws ClassCastException if the argument is not null.
     */
    public static void requireNull(Object object) {
        if (object != null) {
            throw new ClassCastException();
        }
    }

}
