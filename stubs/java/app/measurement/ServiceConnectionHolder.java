package app.measurement;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.lifecycle.DispatchTask;

/**
 * Stand-in for the measurement library's service connection (obfuscated in
 * play-services-measurement): a lost service is handled on the worker thread (DispatchTask 7).
 */
public final class ServiceConnectionHolder implements ServiceConnection {
    public final EventService service;

    public ServiceConnectionHolder(EventService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service.getLogger().verboseLog.writeValue("Service connected", name);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service.getTaskExecutor().execute(new DispatchTask(this, name));
    }
}
