/*
 * Receives binder calls for the measurement service, reads each call's arguments from the incoming
 * parcel in a fixed order and hands them to a MeasurementServiceImpl. Calls that return data write
 * a no-exception marker and then the result to the reply; the others queue or perform their work
 * and reply with only the marker. The read order in each case must match the order the caller
 * wrote the arguments, since parcels carry no field names. Unknown codes return false, so the
 * binder reports them as unhandled.
 */
package app.measurement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.DefaultClock;

import app.lifecycle.TaskRunnable;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * A binder that is its own interface: the constructor attaches it under the given descriptor, and
 * asBinder returns itself.
 */
public class MeasurementServiceStub extends Binder implements IInterface {
    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        boolean flag = false;
        boolean onTransact;
        // Codes above 0xFFFFFF lie outside the user call range and go to Binder's own handling.
        // Codes in range must carry the interface descriptor, which enforceInterface checks before
        // any argument is read.
        if (code > 16777215) {
            onTransact = super.onTransact(code, parcel, reply, flags);
        } else {
            parcel.enforceInterface(getInterfaceDescriptor());
            onTransact = false;
        }
        // A system code handled by Binder ends here; otherwise dispatch continues by code.
        if (onTransact) {
            return true;
        }
        // Dispatch works only when this instance is also a IMeasurementServiceStub and a
        // MeasurementServiceImpl; otherwise the casts throw.
        IMeasurementServiceStub frameworkMeasurementService = (IMeasurementServiceStub) this;
        List list;
        switch (code) {
            // Logs an event for the app described by the metadata; the reply carries no result.
            case 1:
                {
                    EventParcel eventParcel = (EventParcel) ParcelHelper.readParcelable(parcel, EventParcel.CREATOR);
                    AppMetadataParcel appMetadataParcel = ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR);
                    ((MeasurementServiceImpl) frameworkMeasurementService).logEvent(eventParcel, appMetadataParcel);
                    break;
                }
            case 2:
                {
                    UserAttribute userAttribute = ParcelHelper.readParcelable(parcel, UserAttribute.CREATOR);
                    AppMetadataParcel appMetadataParcel = ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR);
                    ((MeasurementServiceImpl) frameworkMeasurementService).setUserProperty(userAttribute, appMetadataParcel);
                    break;
                }
            // Codes 4, 6 and 18 differ only in the mode passed to ServiceRunnable (2, 0 and 1) and
            // in how the caller is checked: 4 and 6 validate the whole metadata, while 18 checks
            // only its package name.
            case 4:
                {
                    AppMetadataParcel appMetadataParcel = ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR);
                    MeasurementServiceImpl measurementServiceImpl = (MeasurementServiceImpl) frameworkMeasurementService;
                    measurementServiceImpl.checkMetadata(appMetadataParcel);
                    measurementServiceImpl.submitTask(new ServiceRunnable(measurementServiceImpl, appMetadataParcel, 2));
                    break;
                }
            // Reads an event, an app id and a third string that is read only to move the parcel
            // position past it; the app id must not be empty.
            case 5:
                {
                    EventParcel eventParcel = (EventParcel) ParcelHelper.readParcelable(parcel, EventParcel.CREATOR);
                    String appId = parcel.readString();
                    parcel.readString();
                    MeasurementServiceImpl measurementServiceImpl = (MeasurementServiceImpl) frameworkMeasurementService;
                    Objects.requireNonNull(eventParcel, "null reference");
                    Preconditions.checkNotEmpty(appId);
                    measurementServiceImpl.checkAppId(appId, true);
                    measurementServiceImpl.submitTask(new TaskRunnable(measurementServiceImpl, eventParcel, appId));
                    break;
                }
            case 6:
                {
                    AppMetadataParcel appMetadataParcel = ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR);
                    MeasurementServiceImpl measurementServiceImpl = (MeasurementServiceImpl) frameworkMeasurementService;
                    measurementServiceImpl.checkMetadata(appMetadataParcel);
                    measurementServiceImpl.submitTask(new ServiceRunnable(measurementServiceImpl, appMetadataParcel, 0));
                    break;
                }
            case 7:
                {
                    AppMetadataParcel appMetadataParcel = ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR);
                    // A nonzero int is read as true.
                    if (parcel.readInt() != 0) {
                        flag = true;
                    }
                    list = ((MeasurementServiceImpl) frameworkMeasurementService).getAllUserProperties(appMetadataParcel, flag);
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }
            // Logs an event and returns its bundled bytes synchronously, timing the work in
            // milliseconds taken from System.nanoTime.
            case 9:
                {
                    EventParcel eventParcel = (EventParcel) ParcelHelper.readParcelable(parcel, EventParcel.CREATOR);
                    String appId = parcel.readString();
                    MeasurementServiceImpl measurementServiceImpl = (MeasurementServiceImpl) frameworkMeasurementService;
                    Preconditions.checkNotEmpty(appId);
                    Objects.requireNonNull(eventParcel, "null reference");
                    measurementServiceImpl.checkAppId(appId, true);
                    measurementServiceImpl.host.getLogger().info.logValue("Log and bundle. event",
                            measurementServiceImpl.host.getLogFormatter().formatEventName(eventParcel.name));
                    // Only checks that the host clock is present and is a DefaultClock; the time
                    // itself comes from System.nanoTime.
                    Objects.requireNonNull((DefaultClock) ((MeasurementManager) measurementServiceImpl.host).clock);
                    long startMillis = System.nanoTime() / 1000000L;
                    BuildFlags scheduler = measurementServiceImpl.host.getScheduler();
                    LogAndBundleCallable callable = new LogAndBundleCallable(measurementServiceImpl, eventParcel, appId);
                    scheduler.checkInitialized();
                    WorkerFutureTask task = new WorkerFutureTask<>(scheduler, callable, true, "Task exception on worker thread");
                    // On the worker thread the task runs inline, since enqueuing it and then
                    // blocking in get() on that same thread would wait forever.
                    if (Thread.currentThread() == scheduler.workerThread) {
                        task.run();
                    } else {
                        scheduler.enqueue(task);
                    }
                    byte[] bundle;
                    try {
                        bundle = (byte[]) task.get();
                        // A null result is replaced by an empty array, so the reply holds a
                        // zero-length array rather than null.
                        if (bundle == null) {
                            measurementServiceImpl.host.getLogger().error
                                    .logValue("Log and bundle returned null. appId", Logger.sanitize(appId));
                            bundle = new byte[0];
                        }
                        Objects.requireNonNull((DefaultClock) ((MeasurementManager) measurementServiceImpl.host).clock);
                        long endMillis = System.nanoTime() / 1000000L;
                        measurementServiceImpl.host.getLogger().info
                                .logValues("Log and bundle processed. event, size, time_ms",
                                        measurementServiceImpl.host.getLogFormatter().formatEventName(eventParcel.name),
                                        bundle.length, endMillis - startMillis);
                    } catch (InterruptedException | ExecutionException e) {
                        measurementServiceImpl.host.getLogger().error
                                .logValues("Failed to log and bundle. appId, event, error", Logger.sanitize(appId),
                                        measurementServiceImpl.host.getLogFormatter().formatEventName(eventParcel.name), e);
                        // On failure the reply carries a null array, which Parcel.writeByteArray
                        // writes as length -1.
                        bundle = null;
                    }
                    reply.writeNoException();
                    reply.writeByteArray(bundle);
                    return true;
                }
            // Arguments are read in the order long, then three strings, matching the parameters of
            // setCurrentScreen.
            case 10:
                ((MeasurementServiceImpl) frameworkMeasurementService).setCurrentScreen(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString());
                break;
            case 11:
                {
                    String appInstanceId = ((MeasurementServiceImpl) frameworkMeasurementService).getAppInstanceId(ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR));
                    reply.writeNoException();
                    reply.writeString(appInstanceId);
                    return true;
                }
            case 12:
                {
                    // The property parcel is read before the metadata; swapping these reads would
                    // misparse the call.
                    ConditionalPropertyParcel conditionalPropertyParcel = ParcelHelper.readParcelable(parcel, ConditionalPropertyParcel.CREATOR);
                    ((MeasurementServiceImpl) frameworkMeasurementService).setConditionalUserProperty(conditionalPropertyParcel, ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR));
                    break;
                }
            case 13:
                ((MeasurementServiceImpl) frameworkMeasurementService).clearConditionalUserProperty(ParcelHelper.readParcelable(parcel, ConditionalPropertyParcel.CREATOR));
                break;
            // Reads two strings, a boolean int and the metadata, then replies with the typed list
            // from getUserProperties.
            case 14:
                {
                    String first = parcel.readString();
                    String second = parcel.readString();
                    if (parcel.readInt() != 0) {
                        flag = true;
                    }
                    AppMetadataParcel appMetadataParcel = ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR);
                    list = ((MeasurementServiceImpl) frameworkMeasurementService).getUserProperties(first, second, flag, appMetadataParcel);
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }
            // Works like code 14 but reads three strings and no metadata.
            case 15:
                {
                    String first = parcel.readString();
                    String second = parcel.readString();
                    String third = parcel.readString();
                    if (parcel.readInt() != 0) {
                        flag = true;
                    }
                    list = ((MeasurementServiceImpl) frameworkMeasurementService).queryUserProperties(first, second, third, flag);
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }
            // Codes 16 and 17 mirror codes 14 and 15 for conditional properties, without a boolean
            // flag.
            case 16:
                {
                    String first = parcel.readString();
                    String second = parcel.readString();
                    AppMetadataParcel appMetadataParcel = ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR);
                    list = ((MeasurementServiceImpl) frameworkMeasurementService).getConditionalUserProperties(first, second, appMetadataParcel);
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }
            case 17:
                {
                    String first = parcel.readString();
                    String second = parcel.readString();
                    String third = parcel.readString();
                    list = ((MeasurementServiceImpl) frameworkMeasurementService).queryConditionalUserProperties(first, second, third);
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }
            case 18:
                {
                    AppMetadataParcel appMetadataParcel = ParcelHelper.readParcelable(parcel, AppMetadataParcel.CREATOR);
                    MeasurementServiceImpl measurementServiceImpl = (MeasurementServiceImpl) frameworkMeasurementService;
                    // Only the package name is checked here, with false as the second argument
                    // where codes 5 and 9 pass true.
                    measurementServiceImpl.checkAppId(appMetadataParcel.packageName, false);
                    measurementServiceImpl.submitTask(new ServiceRunnable(measurementServiceImpl, appMetadataParcel, 1));
                    break;
                }
            default:
                // flag is still false here because only the returning cases set it, so unknown
                // codes are reported as unhandled.
                return flag;
        }
        // Shared ending for calls without a result: the reply holds only the no-exception marker.
        reply.writeNoException();
        return true;
    }

    /**
     * attachInterface lets queryLocalInterface with this descriptor return this object to callers
     * in the same process.
     */
    public MeasurementServiceStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
