/*
 * Bundles an order's int state with its details, status and route objects; status and route start
 * as null.
 */
package app.taxi;

public class OrderInfo {
    public int state;
    public OrderDetails details;
    public OrderData status = null;
    public HandMoneyOptions route = null;
}
