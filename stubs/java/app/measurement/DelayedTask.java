package app.measurement;

/**
 * Stand-in for the measurement library's delayed runnable (obfuscated in
 * play-services-measurement): work a component runs later on behalf of its host.
 */
public abstract class DelayedTask {
    public final MeasurementHost host;

    public DelayedTask(MeasurementHost host) {
        this.host = host;
    }

    public abstract void execute();
}
