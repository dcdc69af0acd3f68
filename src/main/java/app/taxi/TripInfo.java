/*
 * Plain trip record: ids, start and end coordinates, distance, creation time and status, with no
 * logic.
 */
package app.taxi;

public class TripInfo {
    public int tripId;
    public int driverId;
    public double fromLat;
    public double fromLng;
    public double toLat;
    public double toLng;
    public double distance;
    public long createdAt;
    public int status;

    public TripInfo() {}
}
