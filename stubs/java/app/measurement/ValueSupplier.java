package app.measurement;

/**
 * Stand-in for measurement-base's flag value supplier (obfuscated there): reads the current value.
 */
public interface ValueSupplier {
    Object queryContent();
}
