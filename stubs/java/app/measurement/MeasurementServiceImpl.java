package app.measurement;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.lifecycle.TaskRunnable;

/**
 * Stand-in for the measurement library's in-process IMeasurementService implementation
 * (obfuscated in play-services-measurement): hands calls to the backend it serves, which keeps
 * events, user properties and conditional properties (looked up by name). Writes run on the worker
 * thread; reads answer from the backend's current state. A property without a value clears it.
 */
public class MeasurementServiceImpl extends IMeasurementServiceStub {
    public final BaseComponent host;

    public MeasurementServiceImpl(BaseComponent host) {
        this.host = host;
    }

    public void checkMetadata(AppMetadataParcel metadata) {
        Objects.requireNonNull(metadata, "null reference");
        checkAppId(metadata.packageName, false);
    }

    public void checkAppId(String appId, boolean fromCaller) {
        if (TextUtils.isEmpty(appId)) throw new SecurityException("Measurement Service called without app package");
    }

    /** Runs the task on the worker thread: at once when called there, else queued. */
    public void submitTask(Runnable task) {
        if (Thread.currentThread() == host.getTaskExecutor().workerThread) task.run();
        else host.getTaskExecutor().execute(task);
    }

    @Override
    public void logEvent(EventParcel event, AppMetadataParcel metadata) {
        Objects.requireNonNull(event, "null reference");
        checkMetadata(metadata);
        submitTask(new TaskRunnable(this, event, metadata));
    }

    @Override
    public void setUserProperty(UserAttribute property, AppMetadataParcel metadata) {
        checkMetadata(metadata);
        submitTask(() -> put(host.userProperties, property.name, property.value == null ? null : property));
    }

    @Override
    public void setConditionalUserProperty(ConditionalPropertyParcel property, AppMetadataParcel metadata) {
        checkMetadata(metadata);
        submitTask(() -> put(host.conditionalProperties, property.userAttribute.name, property.userAttribute.value == null ? null : property));
    }

    public void clearConditionalUserProperty(ConditionalPropertyParcel property) {
        submitTask(() -> put(host.conditionalProperties, property.userAttribute.name, null));
    }

    @Override
    public void setCurrentScreen(long id, String name, String className, String packageName) {
        host.serviceScreen = new ScreenEventData(name, className, id);
    }

    @Override
    public String getAppInstanceId(AppMetadataParcel metadata) {
        checkMetadata(metadata);
        return metadata.appInstanceId;
    }

    @Override
    public List<UserAttribute> getAllUserProperties(AppMetadataParcel metadata, boolean includeInternal) {
        return getUserProperties(null, null, includeInternal, metadata);
    }

    @Override
    public List<UserAttribute> getUserProperties(String prefix, String name, boolean includeInternal, AppMetadataParcel metadata) {
        return queryUserProperties(null, prefix, name, includeInternal);
    }

    /**
     * The app id, prefix and name arguments are ignored here, so every stored property comes back,
     * unlike the library's service, which filters by them.
     */
    @Override
    public List<UserAttribute> queryUserProperties(String appId, String prefix, String name, boolean includeInternal) {
        synchronized (host.userProperties) {
            return new ArrayList<>(host.userProperties.values());
        }
    }

    @Override
    public List<ConditionalPropertyParcel> getConditionalUserProperties(String prefix, String name, AppMetadataParcel metadata) {
        return queryConditionalUserProperties(null, prefix, name);
    }

    @Override
    public List<ConditionalPropertyParcel> queryConditionalUserProperties(String appId, String prefix, String name) {
        synchronized (host.conditionalProperties) {
            ConditionalPropertyParcel property = host.conditionalProperties.get(name);
            return property == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(property));
        }
    }

    @Override
    public void resetAnalyticsData(AppMetadataParcel metadata) {
        checkMetadata(metadata);
        submitTask(new ServiceRunnable(this, metadata, 0));
    }

    @Override
    public void disconnectApp(AppMetadataParcel metadata) {
        submitTask(new ServiceRunnable(this, metadata, 1));
    }

    @Override
    public void setupApp(AppMetadataParcel metadata) {
        submitTask(new ServiceRunnable(this, metadata, 2));
    }

    private static <V> void put(Map<String, V> map, String key, V value) {
        synchronized (map) {
            if (value == null) map.remove(key);
            else map.put(key, value);
        }
    }
}
