/*
 * Runnable that clears a conditional user property. After the service checks, it builds an empty
 * user attribute and the property's expired event. It wraps them in a ConditionalPropertyParcel
 * and hands that to the service client. Nothing is sent when measurement is disabled or when the
 * expired event cannot be built.
 */
package app.measurement;

import com.google.android.gms.measurement.AppMeasurement;

import com.google.android.gms.common.internal.Preconditions;

import java.util.Objects;

public final class ClearConditionalPropertyTask implements Runnable {
    public final ClientIdHolder service;
    public final AppMeasurement.ConditionalUserProperty property;

    public ClearConditionalPropertyTask(ClientIdHolder eventInterop, AppMeasurement.ConditionalUserProperty conditionalUserProperty) {
        this.service = eventInterop;
        this.property = conditionalUserProperty;
    }

    @Override
    public final void run() {
        this.service.checkOnWorkerThread();
        this.service.checkInitialized();
        // Only the name has to be present; unlike the set task, origin and value are not checked
        // here.
        Objects.requireNonNull(this.property, "null reference");
        Preconditions.checkNotEmpty(this.property.mName);
        if (!this.service.manager.isMeasurementEnabled()) {
            this.service.getLogger().infoLog.log("Conditional property not cleared since Firebase Analytics is disabled");
            return;
        }
        // Timestamp 0 and a null value and origin, since clearing is keyed by the property name
        // alone.
        UserAttribute userAttribute = new UserAttribute(this.property.mName, 0L, null, null);
        EventParcel expiredEvent;
        try {
            NetworkUtils eventInterop = this.service.getEventInterop();
            AppMeasurement.ConditionalUserProperty conditionalUserProperty = this.property;
            // The expired event keeps the property's creation timestamp, whereas the set task
            // passes 0L for every event.
            expiredEvent = eventInterop.createEventParcel(conditionalUserProperty.mExpiredEventName, conditionalUserProperty.mExpiredEventParams, conditionalUserProperty.mOrigin, conditionalUserProperty.mCreationTimestamp);
        } catch (IllegalArgumentException e) {
            // A rejected event name or params aborts the clear silently, with no log and no parcel
            // sent.
            return;
        }
        // Timed-out and triggered events are null here, and the active flag is carried over from
        // the property as it stands.
        ConditionalPropertyParcel conditionalPropertyParcel = new ConditionalPropertyParcel(this.property.mAppId, this.property.mOrigin, userAttribute, this.property.mCreationTimestamp, this.property.mActive, this.property.mTriggerEventName, null, this.property.mTriggerTimeout, null, this.property.mTimeToLive, expiredEvent);
        this.service.getServiceClient().sendConditionalProperty(conditionalPropertyParcel);
    }
}
