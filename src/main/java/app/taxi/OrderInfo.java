package app.taxi;

public class OrderInfo {
    public int state;
    public OrderData2 details;
    public OrderData status = null;
    public HandMoneyOptions route = null;
}
