/*
 * Plain record of one service: an id, a name and an integer cost.
 */
package app.taxi;

public  class ServiceItem {
    public int serviceId;
    public String serviceName;
    public int serviceCost;
}
