package app.taxi;

/**
 * One archived order of the last_archive_orders_n2 reply (attributes of an <I> element, or the
 * same keys of a JSON item), as ArchiveOrdersFragment fills it.
 */
public class OrderItem {
    public int type;
    public int isDriverFeedback;
    public int isShowCheck;
    public int to;
    public String orderUuid;
    public String tp;
    public String os;
    public String typePay;
    public String teo;
    public String money;
    public String start;
    public String stop;
    public String numZakaz;
    public String pname;
    public String tModel;
    public String tMarka;
    public String osi;
    public String comment;
    public String cm;
    public String ab;
    public String gnum;
    public String pfio;
}
