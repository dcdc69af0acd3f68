package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the measurement library's binder parcel helper (obfuscated in
 * play-services-measurement): a typed object as written by Parcel.writeTypedObject.
 */
public final class ParcelHelper {
    /** Flags of the parcel reads (none). */
    public static final int MODE = 0;

    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
