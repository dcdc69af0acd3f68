/*
 * Mutable holder for the fields of one order, filled and read directly by other classes, with no
 * logic of its own. Primitive fields without an initializer start at 0 or false, while object
 * fields without one, such as paid, comment, driverName, extraList and extraItems, start as null
 * and need null checks before use.
 */
package app.taxi;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class OrderDetails {
    /**
     * Defaults to the string "0", not empty; ChatFragment puts this value into its chat requests.
     */
    public String orderId = "0";
    public String orderNote = "";
    public String phone = "";

    public double latitude = 0;
    public double longitude = 0;

    public double speed = 0;
    public String address = "";
    public String addressExtra = "";


    public Bitmap photo = null;


    public int pointCount = 0;

    public String zone = "";
    public String zoneExtra = "";


    public int stopCount = 0;

    public int seatCount;

    public double sumA = 0;
    public double sumB = 0;

    public double fare;
    public double bonus;
    /**
     * Starts at -1 rather than 0, unlike the other amounts here.
     */
    public double cost = -1;


    /**
     * Boxed and uninitialised, so null until assigned; isPaid below defaults to false instead.
     */
    public Boolean paid;
    public Boolean isPaid = false;

    public int flagCount = 0;
    public double weight = 0;

    public int selectedIndex = -1;

    public double tip = 0;

    public int routeIndex = -1;

    public double distance;
    public double totalDistance = 0;
    public double totalTime = 0;
    public double rate;
    public int passengerCount = 0;


    public int childCount = 0;
    public int adultCount = 0;
    public int luggageCount = 0;
    public String payType = "";
    public long waitTime;
    public long createdTime;
    public long updatedTime;
    public String carClass = "";
    public String regionCode = "";
    public ArrayList<AddressPoint> stops = new ArrayList<AddressPoint>();

    public String comments = "";
    public String cardNumber = "";
    public int rating = 0;
    public String status = "";
    public String statusText = "";
    public long orderTime = 0;
    public double lat = 0;
    public double lng = 0;

    public long deadline = 0;
    public int typeId;
    public int showTimeDialog, showTime;

    public int sortIndex = 0;
    public int groupIndex = 0;
    public long queueTime = 0;
    public long startTime;
    /**
     * OrderMapFragment places its marker at the pickup point for some order states and at the
     * destination for the rest.
     */
    public double pickupLat;
    public double pickupLng;
    public double destLat;
    public double destLng;

    public long endTime;

    public int pointIndex = 0;

    public double surcharge = 0;
    public double discount = 0;
    public int retryCount = 0;
    /**
     * mode and levelCode start at 1, not 0.
     */
    public int mode = 1;
    public int levelCode = 1;
    public int flag = 0;
    public String tag = "";
    public String label = "";

    public String remark = "";
    public String extraNote = "";

    public int rateIndex = 0;
    public int rateCode = 0;
    public int statusCode;
    public int serviceCode;
    public int stateCode;
    /**
     * Starts at -2, while typeId has no initializer and starts at 0.
     */
    public int typeId1 = -2;
    public int priority;
    public String comment;
    public int clientId;
    public String driverName;
    public int showTaxometr, planNumFlights, realNumFlights;
    public String startAdminRegion = "";
    public boolean isDial;
    /**
     * Raw list that ChatFragment hands to ChatAdapter as its message list, so every element must
     * be a ChatMessage.
     */
    public  List phones =new ArrayList();
    public ArrayList<Object> history = new ArrayList<Object>();
    public ArrayList<TariffData> options = new ArrayList<TariffData>();

    /**
     * Unlike the other lists here, these two are null until assigned.
     */
    public ArrayList<Object> extraList;
    public ArrayList<Object> extraItems;
    public ArrayList<MenuNode> reviews = new ArrayList<MenuNode>();

    public ArrayList<Integer> tariffIds = new ArrayList<Integer>();
    public ArrayList<Integer> zoneIds = new ArrayList<Integer>();
    public ArrayList<Integer> routeIds = new ArrayList<Integer>();
    public ArrayList<Integer> stopIds = new ArrayList<Integer>();
    public ArrayList<Integer> pointIds = new ArrayList<Integer>();
    public ArrayList<LabelInfo> services = new ArrayList<LabelInfo>();
    // last route answer for the order (RouteCalcTask through OrderManager.handler): time, length, time as text
    public double jamsTime, length;
    public String jamsText = "";

}
