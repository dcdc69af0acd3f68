/*
 * Abstract binder stub that passes the service descriptor string to its base.
 */
package app.measurement;

public abstract class IMeasurementServiceStub extends MeasurementServiceStub implements IMeasurementService {
    public IMeasurementServiceStub() {
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }
}
