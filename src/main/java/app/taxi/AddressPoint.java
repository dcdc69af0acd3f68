package app.taxi;

/**
 * One stop of an order's route (table OrderEndAdrs, attributes of the order's address list).
 */
public class AddressPoint {
    public int id;
    public int orderNum;
    public int isControlAdr;
    public int timeAlert;
    public int stopEnd;
    public int homeId;
    public double latitude;
    public double longitude;
    public double radiusControl;
    public String region;
    public String adminRegion;
    public String street;
    public String home;
    public String fullAdr;
    public String comment;
}
