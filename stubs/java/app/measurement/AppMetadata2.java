package app.measurement;

/**
 * Stand-in for the measurement library's app metadata sent with each call (AppMetadata SafeParcelable), obfuscated in
 * play-services-measurement; MeasurementService2 only names the type.
 */
public final class AppMetadata2 {
}
