package app.measurement;

/**
 * Stand-in for the measurement library's conditional user property parcel (ConditionalUserPropertyParcel), obfuscated in
 * play-services-measurement; MeasurementService2 only names the type.
 */
public final class ConditionalPropertyParcel {
}
