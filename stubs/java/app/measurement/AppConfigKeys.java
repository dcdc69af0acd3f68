package app.measurement;

/**
 * Stand-in for the measurement library's test flags (obfuscated in play-services-measurement):
 * the values AppMeasurement's test getters read.
 */
public final class AppConfigKeys {
    public static final MeasurementFlag<Long> LONG_VALUE = new MeasurementFlag<>("measurement.test.long_flag", -1L);
    public static final MeasurementFlag<String> STRING_VALUE = new MeasurementFlag<>("measurement.test.string_flag", "---");
    public static final MeasurementFlag<Boolean> BOOLEAN_VALUE = new MeasurementFlag<>("measurement.test.boolean_flag", false);
    public static final MeasurementFlag<Integer> INT_VALUE = new MeasurementFlag<>("measurement.test.int_flag", -2);
    public static final MeasurementFlag<Double> DOUBLE_VALUE = new MeasurementFlag<>("measurement.test.double_flag", -3.0);
}
