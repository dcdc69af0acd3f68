package app.taxi;

/**
 * One parking-zone change (history_zone_change): when the driver stood in the zone, for how long,
 * who set it and the zone's name.
 */
public class HistoryEntry {
    public String timeFrom = "";
    public String timeTo = "";
    public String timeLength = "";
    public String who = "";
    public String zoneName = "";
}
