package app.measurement;

public abstract class MeasurementServiceStub2 extends MeasurementServiceStub implements MeasurementService2 {
    public MeasurementServiceStub2() {
        // Interface descriptor passed to the base stub. Both ends of the binder must use this same
        // string.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }
}
