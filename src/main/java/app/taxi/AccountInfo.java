package app.taxi;

/**
 * One payment account of an order (table Accounts): pay type, balance and its limit.
 */
public class AccountInfo {
    public String id;
    public int typePayId;
    public String comment;
    public double balance;
    public double limitBalance;
}
