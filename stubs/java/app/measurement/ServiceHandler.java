package app.measurement;

import android.app.job.JobParameters;

/**
 * Stand-in for the measurement library's job-service callback (obfuscated in
 * play-services-measurement), implemented by the AppMeasurementJobService side.
 */
public interface ServiceHandler {
    void jobFinished(JobParameters params, boolean needsReschedule);
}
