/*
 * Interface mirroring BroadcastReceiver's goAsync and onReceive for implementers to provide.
 */
package app.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public interface ManagedReceiver {
    BroadcastReceiver.PendingResult goAsync();

    void onReceive(Context context, Intent intent);
}
