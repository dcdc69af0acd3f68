package app.measurement;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stand-in for the measurement library's install-referrer service connection (obfuscated in
 * play-services-measurement): notes when the Play Store service comes and goes.
 */
public final class InstallReferrerConnection implements ServiceConnection {
    public final InstallReferrerReporter reporter;
    public IBinder binder;

    public InstallReferrerConnection(InstallReferrerReporter reporter, Object unused) {
        this.reporter = reporter;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        reporter.manager.getLogger().infoLog.write("Install Referrer Service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
        reporter.manager.getLogger().infoLog.write("Install Referrer Service disconnected");
    }
}
