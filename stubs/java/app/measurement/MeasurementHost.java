package app.measurement;

/**
 * Stand-in for the measurement library's host interface (obfuscated in
 * play-services-measurement): what owns the components; DelayedTask only needs the type.
 */
public interface MeasurementHost {
}
