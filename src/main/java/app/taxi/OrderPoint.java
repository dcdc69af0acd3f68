package app.taxi;

import android.graphics.Bitmap;

/**
 * One row of the available-orders list (reply list_order, XML or JSON; OrderManager.parseOrdersXml/
 * parseOrdersJson). type 1 is an order card, 2 the separator row before the orders without a nearest
 * time. deadline is the pickup time (TimePodachi); state is is_disable (0 active). deadlineMs is the
 * time of the next route request; jamsTime/length/jamsText the last route answer (RouteCalcTask).
 * photoBitmap/photoState are filled by the list when it loads photoUrl and kept across list updates.
 * moneyOffer is the offered price of an order offer (confirm_offer_order); id and first/second/thirdLine
 * are an archive row of packet 0x8000001F (its text's three '\r'-separated lines).
 */
public class OrderPoint {
    public int type = 1;
    public String orderId = "";
    public String moneyOffer = "", timeInfo = "";
    public String id = "", firstLine = "", secondLine = "", thirdLine = "";
    public String street = "";
    public String commentText = "";
    public int nearestTime;
    public long deadline;
    public double latitude;
    public double longitude;
    public long deadlineMs;
    public String param1 = "", param2 = "", param3 = "";
    public String clientName = "";
    public String photoUrl = "";
    public String goodOrderText = "", badOrderText = "", endText = "";
    public int bgColor1, bgColor2, bgColor3;
    public int commentColor, comment2Color;
    public String dopComment1 = "", dopComment2 = "", dopComment2_1 = "", dopComment2_2 = "";
    public int cardColor;
    public int multiAddr;
    public int state;
    public double jamsTime;
    public double length;
    public String jamsText = "";
    public String lenInfo = "";
    public Bitmap photoBitmap;
    public int photoState;
    public int status;
}
