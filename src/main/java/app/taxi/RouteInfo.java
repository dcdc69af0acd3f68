/*
 * Mutable route record: addresses, integer times, status defaulting to 0, comment.
 */
package app.taxi;

public class RouteInfo {
    public String fromAddress;
    public String toAddress;
    public int startTime;
    public int endTime;
    public int status = 0;
    public String comment;

}
