package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the measurement library's user property parcel (UserAttributeParcel, obfuscated in
 * play-services-measurement): a property's name, set time, value and origin. A null value means
 * the property is cleared.
 */
public final class UserAttribute implements Parcelable {
    public static final Creator<UserAttribute> CREATOR = new Creator<UserAttribute>() {
        @Override
        public UserAttribute createFromParcel(Parcel in) {
            return new UserAttribute(in.readString(), in.readLong(), in.readValue(UserAttribute.class.getClassLoader()), in.readString());
        }

        @Override
        public UserAttribute[] newArray(int size) {
            return new UserAttribute[size];
        }
    };

    public final String name;
    public final long timestamp;
    public final Object value;
    public final String origin;

    public UserAttribute(String name, long timestamp, Object value, String origin) {
        this.name = name;
        this.timestamp = timestamp;
        this.value = value;
        this.origin = origin;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeLong(timestamp);
        out.writeValue(value);
        out.writeString(origin);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
