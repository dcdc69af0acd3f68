/*
 * Writes the property as bare values in one fixed order, with each nested event behind a 0 or 1
 * presence flag, and reads it back the same way. The library's parcel is a SafeParcelable whose
 * fields carry ids and lengths, so this layout does not match it and only round-trips with itself.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the measurement library's conditional user property parcel
 * (ConditionalUserPropertyParcel, obfuscated in play-services-measurement): the property, when it
 * becomes active, and the events logged when it is triggered, times out or expires.
 */
public final class ConditionalPropertyParcel implements Parcelable {
    public static final Creator<ConditionalPropertyParcel> CREATOR = new Creator<ConditionalPropertyParcel>() {
        @Override
        public ConditionalPropertyParcel createFromParcel(Parcel in) {
            return new ConditionalPropertyParcel(in.readString(), in.readString(), in.readTypedObject(UserAttribute.CREATOR),
                    in.readLong(), in.readInt() != 0, in.readString(), event(in), in.readLong(), event(in), in.readLong(), event(in));
        }

        @Override
        public ConditionalPropertyParcel[] newArray(int size) {
            return new ConditionalPropertyParcel[size];
        }
    };

    public final String appId;
    public final String origin;
    public final UserAttribute userAttribute;
    public final long creationTimestamp;
    public final boolean active;
    public final String triggerEventName;
    public final EventParcel timedOutEvent;
    public final long triggerTimeout;
    public final EventParcel triggeredEvent;
    public final long timeToLive;
    public final EventParcel expiredEvent;

    public ConditionalPropertyParcel(String appId, String origin, UserAttribute userAttribute, long creationTimestamp,
            boolean active, String triggerEventName, EventParcel timedOutEvent, long triggerTimeout,
            EventParcel triggeredEvent, long timeToLive, EventParcel expiredEvent) {
        this.appId = appId;
        this.origin = origin;
        this.userAttribute = userAttribute;
        this.creationTimestamp = creationTimestamp;
        this.active = active;
        this.triggerEventName = triggerEventName;
        this.timedOutEvent = timedOutEvent;
        this.triggerTimeout = triggerTimeout;
        this.triggeredEvent = triggeredEvent;
        this.timeToLive = timeToLive;
        this.expiredEvent = expiredEvent;
    }

    private static EventParcel event(Parcel in) {
        return in.readInt() == 0 ? null : (EventParcel) EventParcel.CREATOR.createFromParcel(in);
    }

    private static void event(Parcel out, EventParcel event) {
        out.writeInt(event == null ? 0 : 1);
        if (event != null) event.writeToParcel(out, 0);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(appId);
        out.writeString(origin);
        out.writeTypedObject(userAttribute, flags);
        out.writeLong(creationTimestamp);
        out.writeInt(active ? 1 : 0);
        out.writeString(triggerEventName);
        event(out, timedOutEvent);
        out.writeLong(triggerTimeout);
        event(out, triggeredEvent);
        out.writeLong(timeToLive);
        event(out, expiredEvent);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
