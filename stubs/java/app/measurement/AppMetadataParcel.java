/*
 * Writes the app facts as bare values in one fixed order, with booleans as 0 or 1, and reads them
 * back in that same order. The library's parcel is a SafeParcelable whose fields carry ids and
 * lengths, so this layout does not match it and only round-trips with itself.
 */
package app.measurement;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the measurement library's AppMetadata parcel (obfuscated in
 * play-services-measurement): the app facts sent with each call to the measurement service.
 */
public final class AppMetadataParcel implements Parcelable {
    public static final Creator<AppMetadataParcel> CREATOR = new Creator<AppMetadataParcel>() {
        @Override
        public AppMetadataParcel createFromParcel(Parcel in) {
            return new AppMetadataParcel(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(),
                    in.readLong(), in.readLong(), in.readString(), in.readString(), in.readInt() != 0, in.readInt() != 0,
                    in.readString(), in.readLong(), in.readInt(), in.readLong(), in.readString(), in.readInt() != 0);
        }

        @Override
        public AppMetadataParcel[] newArray(int size) {
            return new AppMetadataParcel[size];
        }
    };

    public final String packageName;
    public final String appPackageName;
    public final String appId;
    public final String appInstanceId;
    public final long firstOpenTime;
    public final long lastOpenTime;
    public final long appVersionCode;
    public final String healthMonitor;
    public final String appStoreOrigin;
    public final boolean measurementEnabled;
    public final boolean adsEnabled;
    public final String timeZone;
    public final long dynamiteVersion;
    public final int appType;
    public final long sessionId;
    public final String gmpIdentifier;
    public final boolean deferredCollection;

    public AppMetadataParcel(String packageName, String appPackageName, String appId, String appInstanceId, long firstOpenTime,
            long lastOpenTime, long appVersionCode, String healthMonitor, String appStoreOrigin, boolean measurementEnabled,
            boolean adsEnabled, String timeZone, long dynamiteVersion, int appType, long sessionId, String gmpIdentifier,
            boolean deferredCollection) {
        this.packageName = packageName;
        this.appPackageName = appPackageName;
        this.appId = appId;
        this.appInstanceId = appInstanceId;
        this.firstOpenTime = firstOpenTime;
        this.lastOpenTime = lastOpenTime;
        this.appVersionCode = appVersionCode;
        this.healthMonitor = healthMonitor;
        this.appStoreOrigin = appStoreOrigin;
        this.measurementEnabled = measurementEnabled;
        this.adsEnabled = adsEnabled;
        this.timeZone = timeZone;
        this.dynamiteVersion = dynamiteVersion;
        this.appType = appType;
        this.sessionId = sessionId;
        this.gmpIdentifier = gmpIdentifier;
        this.deferredCollection = deferredCollection;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeString(appPackageName);
        out.writeString(appId);
        out.writeString(appInstanceId);
        out.writeLong(firstOpenTime);
        out.writeLong(lastOpenTime);
        out.writeLong(appVersionCode);
        out.writeString(healthMonitor);
        out.writeString(appStoreOrigin);
        out.writeInt(measurementEnabled ? 1 : 0);
        out.writeInt(adsEnabled ? 1 : 0);
        out.writeString(timeZone);
        out.writeLong(dynamiteVersion);
        out.writeInt(appType);
        out.writeLong(sessionId);
        out.writeString(gmpIdentifier);
        out.writeInt(deferredCollection ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
