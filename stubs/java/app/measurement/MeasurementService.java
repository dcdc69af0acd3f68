package app.measurement;

import android.content.Context;

import com.google.android.gms.common.util.Clock;

/**
 * Stand-in for the measurement library's host interface as its delayed runnables see it (obfuscated
 * in play-services-measurement): context, clock, worker and logger.
 */
public interface MeasurementService {
    Context getContext();

    Clock getInterstitialState();

    BuildFlags getNetworkHandler();

    Logger getNetworkState();

    /** The thread delayed work is handed to: the host's worker. */
    default BuildFlags getWorker() {
        return getNetworkHandler();
    }
}
