/*
 * Rebuilds an EventParcel from a safe-parcel stream by reading tagged fields one at a time until
 * the object's end position, then builds the event from whatever fields were found.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class EventParcelCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        long timestamp = 0;
        String name = null;
        String origin = null;
        EventParams eventParams = null;
        while (parcel.dataPosition() < end) {
            // The low 16 bits of each header are the field id: 2 is name, 3 is params, 4 is origin
            // and 5 is timestamp. Any other id is skipped, so extra fields do not break reading,
            // and a missing field keeps its default of null or 0.
            int header = parcel.readInt();
            int fieldId = 0xffff & header;
            if (fieldId == 2) {
                name = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                if (fieldId == 4) {
                    origin = SafeParcelReader.createString(parcel, header);
                } else if (fieldId != 5) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    timestamp = SafeParcelReader.readLong(parcel, header);
                }
            } else {
                eventParams = SafeParcelReader.createParcelable(parcel, header, EventParams.CREATOR);
            }
        }
        // Fails if the reads did not land exactly on the end position given by the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new EventParcel(name, eventParams, origin, timestamp);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new EventParcel[size];
    }
}
