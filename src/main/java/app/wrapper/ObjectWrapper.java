/*
 * Wraps one target object and exposes it through several interfaces at once; each constructor
 * stores a differently typed target and records a numeric kind for it. Most methods cast target to
 * the type that one particular constructor stored, so calling them on a wrapper built by another
 * constructor fails with ClassCastException. Many methods delegate to a MeasurementManager target.
 * Others drive a FragmentController, a view overlay, a Play services client, tasks, remote
 * settings or Google Play services flag preferences. The barcode methods turn 11 or 12 digit UPC-A
 * input into EAN-13 by computing a check digit where needed and adding a leading zero.
 */
package app.wrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

import androidx.fragment.app.FragmentController;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.Clock;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import app.measurement.AppConfig;
import app.measurement.AppInfo;
import app.measurement.AppMetadata;
import app.measurement.BaseComponent;
import app.measurement.BuildFlags;
import app.measurement.ClientIdHolder;
import app.measurement.ClientSettings;
import app.measurement.ConfigFlag;
import app.measurement.ConfigWatcher;
import app.measurement.EngagementTracker;
import app.measurement.Logger;
import app.measurement.MeasurementManager;
import app.measurement.MeasurementService;
import app.measurement.NetworkUtils;
import app.measurement.PreferenceStore;
import app.measurement.ResponseCallback;
import app.measurement.RouteTracker;
import app.measurement.ScreenTracker;
import app.measurement.SessionState;
import app.measurement.ValueSupplier;

import transition.OverlayImpl;

import messaging.BundleResponseHandler;
import messaging.ResultProvider;

import tasks.CompletionListener;
import app.tasks.CompletableTask;
import app.tasks.TaskCallable;

import remote.RemoteSettings;

public class ObjectWrapper<T> implements OverlayImpl, CompletionListener, MeasurementService, ResponseCallback, ValueSupplier, ResultProvider, Writer {
    /**
     * Records which constructor built the wrapper: 0 any non-null object, 1 FragmentController, 3
     * view overlay, 5 flag preferences, 7 BaseGmsClient, 8 MeasurementManager, 9 BaseComponent, 11
     * RemoteSettings, 12 TaskCompletionSource, 13 BundleResponseHandler, or the token given to the
     * int constructor.
     */
    public final int kind;
    /**
     * Its runtime type depends on the constructor; it can be null after the preferences
     * constructor fails, or when null is passed to a constructor that does no null check.
     */
    public T target;

    public ObjectWrapper(int token) {
        kind = token;
        // Token 14 is the only token that yields an EAN13Writer, which encodeUpcA needs. Every
        // other token gets a HashMap.
        if (token != 14) {
            target = (T) new HashMap<>();
        } else {
            target = (T) new EAN13Writer();
        }
    }

    /**
     * Opens the Google Play services package context to reach its "google_ads_flags" preferences.
     * CONTEXT_IGNORE_SECURITY lets that context be created without the usual security check.
     */
    public ObjectWrapper(Context context) {
        kind = 5;
        try {
            Context remoteContext = null;
            try {
                remoteContext = context.createPackageContext("com.google.android.gms", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException ignore) {
                // Missing package leaves the preferences unavailable.
            }
            this.target = remoteContext == null ? null : (T) remoteContext.getSharedPreferences("google_ads_flags", Context.MODE_PRIVATE);
        } catch (Throwable e) {
            // Any failure, not only a missing package, leaves target null instead of throwing, so
            // readBooleanFlag later answers false.
            Log.w("GmscoreFlag", "Error while getting SharedPreferences ", e);
            this.target = null;
        }
    }

    /**
     * Unlike getRuntime, this method and getConfigInfo pass the field to
     * MeasurementManager.assertInitialized before returning it.
     */
    public ClientSettings getSessionInfo() {
        MeasurementManager manager = (MeasurementManager) target;
        MeasurementManager.assertInitialized(manager.clientSettings);
        return manager.clientSettings;
    }

    public EngagementTracker getConfigInfo() {
        MeasurementManager manager = (MeasurementManager) target;
        MeasurementManager.assertInitialized(manager.engagementTracker);
        return manager.engagementTracker;
    }

    public AppConfig getRuntime() {
        return ((MeasurementManager) target).appConfig;
    }

    @Override
    public void failUnsupported(TaskCallable truth) {
        CastGuard.requireNull(target);
        throw null;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        // The four-argument overload above routes here with null hints, so both entry points
        // accept only UPC-A.
        if (format != BarcodeFormat.UPC_A) {
            throw new IllegalArgumentException("Can only encode UPC-A, but got " + format);
        }
        EAN13Writer writer = (EAN13Writer) target;
        int length = contents.length();
        if (length == 11) {
            // Append the UPC-A check digit.
            int sum = 0;
            for (int i = 0; i < 11; i++) {
                sum += (contents.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
            }
            // The largest possible sum is 6*27+5*9=207, so 1000-sum stays positive before the
            // modulo. For a sum of 58, 942%10=2, making "036000291452".
            contents += (1000 - sum) % 10;
        } else if (length != 12) {
            throw new IllegalArgumentException("Requested contents should be 11 or 12 digits long, but got " + contents.length());
        }
        // A UPC-A code is an EAN-13 code with a leading 0, so the EAN13Writer from token 14 does
        // the encoding. Twelve-digit input is passed on with its check digit as given.
        return writer.encode("0" + contents, BarcodeFormat.EAN_13, width, height, hints);
    }

    @Override
    public Object queryContent() {
        ConfigFlag flag = (ConfigFlag) target;
        // Uses the static ConfigFlag.context, so that context has to be set before this runs.
        return ConfigWatcher.load(ConfigFlag.context.getContentResolver(), flag.uri);
    }

    @Override
    public Context getContext() {
        return ((MeasurementManager) target).context;
    }

    @Override
    public String getTaskResult() throws IOException {
        // Requires the kind 12 target; Tasks.await blocks until the task completes.
        TaskCompletionSource listener = (TaskCompletionSource) target;
        try {
            return (String) Tasks.await(listener.getTask());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Callers see only IOException or unchecked exceptions: an IOException cause is
            // rethrown as is, a RuntimeException cause unchanged, and any other cause, including
            // an Error, wrapped in a new IOException.
            if (!(cause instanceof IOException)) {
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                } else {
                    throw new IOException(cause);
                }
            }
            throw (IOException) cause;
        } catch (InterruptedException e) {
            // An interrupted wait is also reported as IOException.
            throw new IOException(e);
        }
    }

    @Override
    public Clock getInterstitialState() {
        return ((MeasurementManager) target).clock;
    }

    public FragmentManager getFlagStore() {
        return ((FragmentController) target).getSupportFragmentManager();
    }

    /**
     * Reads a finished CompletableTask's outcome and hands its Bundle result to the kind 13
     * BundleResponseHandler target. Passing any other TaskCallable implementation fails the cast
     * inside the try.
     */
    public Object getTaskOutcome(TaskCallable task) throws IOException {
        Object result;
        Throwable cause;
        Bundle bundle;
        try {
            CompletableTask taskImpl = (CompletableTask) task;
            // Reading complete, canceled, exception and result under the task's lock gives one
            // consistent snapshot. The result is copied out so parsing happens after the lock is
            // released.
            synchronized (taskImpl.lock) {
                // An unfinished task raises IllegalStateException here, so this method never
                // waits.
                Preconditions.checkState(taskImpl.complete, "Task is not yet complete");
                if (taskImpl.canceled) {
                    throw new CancellationException("Task is already canceled.");
                }

                Throwable failure = taskImpl.exception;
                // IOException failures keep their own type; any other failure is wrapped in
                // RuntimeExecutionException.
                if (null != failure && IOException.class.isInstance(failure)) {
                    cause = (Throwable) IOException.class.cast(taskImpl.exception);
                    throw cause;
                }

                failure = taskImpl.exception;
                if (null != failure) {
                    throw new RuntimeExecutionException(taskImpl.exception);
                }

                result = taskImpl.result;
            }

            bundle = (Bundle) result;
            return ((BundleResponseHandler) target).parseResponse(bundle);
        } catch (Throwable thrown) {
            // Every throwable from the block, including those thrown above, leaves unchanged. The
            // throw keyword only tells the compiler the method ends here.
            throw rethrow(thrown);
        }
    }

    public void throwClientCall() {
        throw new IllegalStateException("Unexpected call on client side");
    }

    public void checkNetworkThread() {
        BuildFlags executor = ((MeasurementManager) target).getTaskExecutor();
        // A null executor raises NullPointerException from requireNonNull before the thread
        // comparison.
        if (Thread.currentThread() != Objects.requireNonNull(executor).networkThread) {
            throw new IllegalStateException("Call expected from network thread");
        }
    }

    public ClientIdHolder getCallHandle() {
        return ((MeasurementManager) target).getLifecycleTracker();
    }

    public AppMetadata getQueryHandle() {
        return ((MeasurementManager) target).getSettings();
    }

    public RouteTracker getRouteHandle() {
        return ((MeasurementManager) target).getRouteTracker();
    }

    public ScreenTracker getStreamHandle() {
        return ((MeasurementManager) target).getScreenTracker();
    }

    public AppInfo getCacheHandle() {
        return ((MeasurementManager) target).getAppInfo();
    }

    public NetworkUtils getStorageHandle() {
        return ((MeasurementManager) target).getNetworkUtils();
    }

    public PreferenceStore getDispatchHandle() {
        return ((MeasurementManager) target).getPreferences();
    }

    @Override
    public void removeOverlayView(View view) {
        ((ViewGroupOverlay) target).remove(view);
    }

    @Override
    public BuildFlags getNetworkHandler() {
        return ((MeasurementManager) target).getTaskExecutor();
    }

    @Override
    public Logger getNetworkState() {
        return ((MeasurementManager) target).getLogger();
    }

    @Override
    public void dispatchResponse(String name, int status, Throwable error, byte[] body, Map<String, List<String>> headers) {
        ((BaseComponent) target).handleResponse(name, status, error, body, headers);
    }

    public ObjectWrapper(ViewGroup viewGroup) {
        this.kind = 3;
        // Stores the group's overlay rather than the group itself; removeOverlayView removes views
        // from that overlay.
        this.target = (T) viewGroup.getOverlay();
    }

    /**
     * Overloads are chosen by static type, so a FragmentController passed as Object lands here
     * with kind 0, not 1.
     */
    public ObjectWrapper(Object v) {
        kind = 0;
        if (v == null) {
            throw new IllegalArgumentException("Wrapped Object can not be null.");
        }
        this.target = (T) v;
    }

    public ObjectWrapper(FragmentController v) {
        kind = 1;
        this.target = (T) v;
    }

    public ObjectWrapper(BaseGmsClient v) {
        this.kind = 7;
        this.target = (T) v;
    }

    public ObjectWrapper(MeasurementManager surface) {
        this.kind = 8;
        // Null is rejected with "null reference", so the MeasurementManager accessors get a
        // target.
        this.target = (T) Objects.requireNonNull(surface, "null reference");
    }

    public ObjectWrapper(BaseComponent component) {
        this.kind = 9;
        this.target = (T) component;
    }

    public ObjectWrapper(BundleResponseHandler handler) {
        this.kind = 13;
        this.target = (T) handler;
    }

    public ObjectWrapper(RemoteSettings componentVideo) {
        this.kind = 11;
        this.target = (T) componentVideo;
    }

    public ObjectWrapper(TaskCompletionSource componentZoomControl) {
        this.kind = 12;
        this.target = (T) componentZoomControl;
    }

    public boolean isFlagEnabled() {
        // Runs the controller's pending fragment transactions immediately and returns what
        // execPendingActions reports.
        return ((FragmentController) target).execPendingActions();
    }

    /**
     * Reads a boolean flag from the shared preferences, returning false when they are unavailable.
     *
     * @param key is the name of flag to read
     */
    public boolean readBooleanFlag(String key) {
        // A stored value of another type makes getBoolean throw ClassCastException, which is
        // logged and mapped to false like missing preferences.
        try {
            Object shared;
            Object prefs = this.target;
            shared = prefs;
            // A null target comes from the preferences constructor failing to load.
            if ((SharedPreferences) prefs == null) {
                return false;
            }
            return ((SharedPreferences) shared).getBoolean(key, false);
        } catch (Throwable e) {
            Log.w("GmscoreFlag", "Error while reading from SharedPreferences ", e);
            return false;
        }
    }

    public IInterface getRemoteInterface() throws DeadObjectException {
        return ((BaseGmsClient) target).getService();
    }

    public void clearState() {
        ((FragmentController) target).noteStateNotSaved();
    }

    public void setRemoteEnabled(boolean enabled) {
        try {
            ((RemoteSettings) target).setEnabledState(enabled);
        } catch (RemoteException e) {
            // Converts the checked RemoteException to unchecked RuntimeRemoteException, so callers
            // need no throws clause; the two setters below do the same.
            throw new RuntimeRemoteException(e);
        }
    }

    public void setRemoteMuted(boolean isMuted) {
        try {
            ((RemoteSettings) target).setMutedState(isMuted);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void setRemoteVisible(boolean isVisible) {
        try {
            ((RemoteSettings) target).setVisibleState(isVisible);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public void flushNetwork() {
        ((MeasurementManager) target).getTaskExecutor().flush();
    }

    public SessionState getSessionState() {
        // Delegates to MeasurementManager, so this method needs the kind 8 target like the other
        // measurement accessors.
        return ((MeasurementManager) target).getCurrentSessionState();
    }

    /** Throws the given throwable without the caller having to declare it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast does nothing at run time, letting a checked throwable
        // escape without a throws clause. The declared RuntimeException return is never produced.
        throw (T) thrown;
    }
}
