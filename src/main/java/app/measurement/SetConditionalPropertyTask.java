/*
 * Runnable that sends a conditional user property to the service client. It requires name, origin
 * and value, and skips with an info log when measurement is disabled. It then builds a user
 * attribute plus the triggered, timed-out and expired events and packs them into one
 * ConditionalPropertyParcel. The send is dropped if any of the three events is rejected.
 */
package app.measurement;

import com.google.android.gms.measurement.AppMeasurement;

import com.google.android.gms.common.internal.Preconditions;

import java.util.Objects;

public final class SetConditionalPropertyTask implements Runnable {
    public final ClientIdHolder service;
    public final AppMeasurement.ConditionalUserProperty property;

    public SetConditionalPropertyTask(ClientIdHolder eventInterop, AppMeasurement.ConditionalUserProperty conditionalUserProperty) {
        this.service = eventInterop;
        this.property = conditionalUserProperty;
    }

    @Override
    public final void run() {
        EventParcel triggeredEvent;
        EventParcel timedOutEvent;
        EventParcel expiredEvent;
        this.service.checkOnWorkerThread();
        this.service.checkInitialized();
        Objects.requireNonNull(this.property, "null reference");
        Preconditions.checkNotEmpty(this.property.mName);
        Preconditions.checkNotEmpty(this.property.mOrigin);
        // The value must be non-null, unlike the clear task, which sends a null value.
        Objects.requireNonNull(this.property.mValue, "null reference");
        if (!this.service.manager.isMeasurementEnabled()) {
            this.service.getLogger().infoLog.log("Conditional property not sent since Firebase Analytics is disabled");
            return;
        }
        // The attribute takes the property's triggered timestamp rather than its creation
        // timestamp.
        UserAttribute userAttribute = new UserAttribute(this.property.mName, this.property.mTriggeredTimestamp, this.property.mValue, this.property.mOrigin);
        try {
            // All three events use timestamp 0L and the property's origin. They are all built
            // before anything is sent, so an IllegalArgumentException from any of them leaves
            // nothing half-sent.
            triggeredEvent = this.service.getEventInterop().createEventParcel(this.property.mTriggeredEventName, this.property.mTriggeredEventParams, this.property.mOrigin, 0L);
            timedOutEvent = this.service.getEventInterop().createEventParcel(this.property.mTimedOutEventName, this.property.mTimedOutEventParams, this.property.mOrigin, 0L);
            expiredEvent = this.service.getEventInterop().createEventParcel(this.property.mExpiredEventName, this.property.mExpiredEventParams, this.property.mOrigin, 0L);
        } catch (IllegalArgumentException e) {
            return;
        }
        // The active flag is always false here, whatever mActive holds.
        ConditionalPropertyParcel conditionalPropertyParcel = new ConditionalPropertyParcel(this.property.mAppId, this.property.mOrigin, userAttribute, this.property.mCreationTimestamp, false, this.property.mTriggerEventName, timedOutEvent, this.property.mTriggerTimeout, triggeredEvent, this.property.mTimeToLive, expiredEvent);
        this.service.getServiceClient().sendConditionalProperty(conditionalPropertyParcel);
    }
}
