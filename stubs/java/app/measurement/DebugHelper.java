package app.measurement;

/**
 * Stand-in for the measurement library's debug component (obfuscated in play-services-measurement);
 * the manager only declares a field of this type.
 */
public final class DebugHelper {
}
