package app.measurement;

/**
 * Stand-in for the measurement library's user property parcel (UserAttributeParcel), obfuscated in
 * play-services-measurement; MeasurementService2 only names the type.
 */
public final class UserAttribute {
}
