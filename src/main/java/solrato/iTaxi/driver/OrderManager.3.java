package solrato.iTaxi.driver;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import app.lifecycle.ByteCodec;
import app.taxi.Clock;
import app.taxi.ClockFactory;
import app.taxi.DbLogger;
import app.taxi.MenuNode;
import app.taxi.OrderData2;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.OrderStatus;
import app.taxi.ServiceItem;
import app.taxi.StatusInfo;
import app.taxi.TariffInfo;
import app.taxi.TripRecord;
import app.taxi.VersionInfo;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.TimeZone;

public class OrderManager {
    public int buttonCode;
    public String buttonCaption;
    public String buttonStyle;
    public String commentText;
    public Context context;
    public int currentIndex;
    public OrderDatabase database;
    public ByteCodec binDecoder;
    public ArrayList<Object> buttons = new ArrayList<>();
    public ArrayList<Object> history = new ArrayList<>();
    public ArrayList<Object> buttonSlots = new ArrayList<>();
    public ArrayList<Object> parsedOrders;
    public ArrayList<Object> activeOrders = new ArrayList<>();
    public ArrayList<Object> bonuses = new ArrayList<>();
    public ArrayList<OrderInfo> orders = new ArrayList<>();
    public ArrayList<Object> tariffs = new ArrayList<>();
    public ArrayList<Object> marginRounds = new ArrayList<>();
    public ArrayList<Object> timers = new ArrayList<>();

    public long lastUpdate;

    public String cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>Данный заказ был снят!</font></b></p>";

    public class ButtonInfo {
        public String key;
        public String htmlText;
        public int buttonId;
    }

    /**
     * Matched on mainStatus against the pressed buttonId. toStatus1 answers action 1 and toStatus2
     * answers action 2.
     */
    public class ButtonSlot {
        public int mainStatus;
        public int toStatus1;
        public int toStatus2;
    }

    public class Tariff {
        public String code = "0";
        public String name = "";
        public int isBoard = 0;
        public int count = 0;
        public int count2 = 0;
        public ArrayList<TaxoFragment> zones = new ArrayList<>();
        public int marginRoundId = 0;
        public ArrayList<TimeMoney> timeMoneys;
        public ArrayList<DistMoney> distMoneys;
        public ArrayList<ZoneCost> zoneCosts;
        public ArrayList<FixMoney> fixMoneys;
        public ArrayList<ServiceItem> payments;
        public String co = "";
    }

    public class TimeMoney {
        public String name;
        public int id;
        public double minuteCost;
        public int level;
        public double amount;
        public long startTime;
        public long endTime;
        public int flagActive;
        public double minuteLen;
        public int blocked;
        public int closed;
        public int endMinute;
        public int useNotGps;
        public int marginRoundId;
        public int marginRoundMoneyId;
    }

    public class DistMoney {
        public String name;
        public int id;
        public double money;
        public double minuteStart;
        public double runLen;
        public double runStart;
        public int isNight;
        public int highBound;
        public long startTime;
        public long endTime;
        public int flagActive;
        public int paramStartOnlyZone;
        public int startMinute;
        public int endMinute;
        public int marginRoundId;
        public int marginRoundMoneyId;
    }

    public class ZoneCost {
        public String caption;
        public int kind;
        public int id;
        public int endMinute;
        public int flagActive;
        public ArrayList<ZonePoint> points;
    }

    public class ZonePoint {
        public int zoneId;
        public double firstParam;
        public double p2;
        public double p3;
        public int marginRoundId = 0;
    }

    /**
     * Sets buttonCode, buttonStyle and buttonCaption for the button that follows buttonId pressed
     * with action 1 or 2. Precedence is: a per-order review entry, then a configured slot, then
     * the wait check, then the built-in transitions. Returns false only from the built-in switch,
     * for an unknown buttonId or an action other than 1 or 2.
     */
    public boolean resolveButton(String orderId, int buttonId, int action) {
        // Cleared first so that commentText is non-empty only when a review entry matched.
        this.commentText = "";
        OrderInfo order = findOrder(orderId);
        ButtonSlot slot = null;
        int slotIndex = 0;
        while (true) {
            if (slotIndex >= buttonSlots.size()) {
                break;
            } else if (((ButtonSlot)this.buttonSlots.get(slotIndex)).mainStatus == buttonId) {
                slot = (ButtonSlot)this.buttonSlots.get(slotIndex);
                break;
            } else {
                slotIndex++;
            }
        }
        if (order != null) {
            int reviewIndex = 0;
            while (true) {
                if (reviewIndex >= order.details.reviews.size()) {
                    break;
                }
                MenuNode review = order.details.reviews.get(reviewIndex);
                // When getButtonInfo finds nothing on this path, buttonStyle and buttonCaption
                // keep whatever the previous call left.
                if (review.state == buttonId && review.index == action) {
                    this.buttonCode = review.count;
                    this.commentText = review.label;
                    ButtonInfo info = getButtonInfo(this.buttonCode);
                    if (info != null) {
                        this.buttonStyle = info.htmlText;
                        this.buttonCaption = info.key;
                    }
                    return true;
                }
                reviewIndex++;
            }
        }
        // A matching slot with an action other than 1 or 2 falls through to the checks below.
        if (slot != null) {
            if (action == 1) {
                this.buttonCode = slot.toStatus1;
                ButtonInfo buttonInfo = getButtonInfo(buttonCode);
                if (buttonInfo != null) {
                    this.buttonStyle = buttonInfo.htmlText;
                    this.buttonCaption = buttonInfo.key;
                    return true;
                }
                return true;
            } else if (action == 2) {
                this.buttonCode = slot.toStatus2;
                ButtonInfo buttonInfo = getButtonInfo(buttonCode);
                if (buttonInfo != null) {
                    this.buttonStyle = buttonInfo.htmlText;
                    this.buttonCaption = buttonInfo.key;
                    return true;
                }
                return true;
            }
        }
        // -2 stays when no order has this id; a stored prevState of -2 reads the same.
        int prevState = -2;
        int orderIndex = 0;
        while (true) {
            if (orderIndex >= orders.size()) {
                break;
            }
            OrderInfo candidate = orders.get(orderIndex);
            if (candidate.details.orderId.equals(orderId)) {
                prevState = candidate.details.prevState;
                break;
            }
            orderIndex++;
        }
        int waitIndex = 0;
        int waiting;
        while (true) {
            if (waitIndex >= this.orders.size()) {
                waiting = 0;
                break;
            }
            OrderInfo candidate = this.orders.get(waitIndex);
            if (!candidate.details.orderId.equals(orderId)) {
                waitIndex++;
                continue;
            }
            long waitTime = candidate.details.waitTime;
            System.currentTimeMillis();
            // While the order's waitTime is still at or after now, every button resolves to 1001
            // with empty style and caption, whatever buttonId is.
            if (waitTime >= System.currentTimeMillis()) {
                waiting = 1;
                break;
            } else {
                waiting = 0;
                break;
            }
        }
        if (waiting != 0) {
            this.buttonCode = 1001;
            this.buttonStyle = "";
            this.buttonCaption = "";
            return true;
        }
        switch (buttonId) {
            case 2:
                if (action == 1) {
                    ButtonInfo buttonInfo = getButtonInfo(3);
                    this.buttonCode = 3;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "a7b";
                    this.buttonCaption = this.context.getResources().getString(solrato.iTaxi.R.string.At_Address);
                    return true;
                } else if (action != 2) {
                    return false;
                } else {
                    ButtonInfo buttonInfo = getButtonInfo(102);
                    this.buttonCode = 102;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "";
                    this.buttonCaption = "";
                    return true;
                }
            case 3:
                if (action == 1) {
                    ButtonInfo buttonInfo = getButtonInfo(4);
                    this.buttonCode = 4;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "a7b";
                    this.buttonCaption = this.context.getResources().getString(solrato.iTaxi.R.string.In_flight);
                    return true;
                } else if (action != 2) {
                    return false;
                } else {
                    // Any history entry of kind 1 on this order turns the second action into 3000
                    // instead of 102.
                    int searchIndex = 0;
                    boolean hasPoster = false;
                    while (true) {
                        if (searchIndex >= this.orders.size()) {
                            break;
                        }
                        OrderInfo candidate = this.orders.get(searchIndex);
                        if (candidate.details.orderId.equals(orderId)) {
                            int historyIndex = 0;
                            while (true) {
                                if (historyIndex >= candidate.details.history.size()) {
                                    break;
                                } else if (((TariffInfo)candidate.details.history.get(historyIndex)).kind == 1) {
                                    hasPoster = true;
                                    break;
                                } else {
                                    historyIndex++;
                                }
                            }
                        }
                        if (hasPoster) {
                            break;
                        }
                        searchIndex++;
                    }
                    if (hasPoster) {
                        ButtonInfo buttonInfo = getButtonInfo(3000);
                        this.buttonCode = 3000;
                        if (buttonInfo != null) {
                            this.buttonStyle = buttonInfo.htmlText;
                            this.buttonCaption = buttonInfo.key;
                            return true;
                        }
                        this.buttonStyle = "a31bm";
                        this.buttonCaption = "Плакат";
                        return true;
                    }
                    ButtonInfo buttonInfo = getButtonInfo(102);
                    this.buttonCode = 102;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "";
                    this.buttonCaption = "";
                    return true;
                }
            case 4:
                if (action == 1) {
                    ButtonInfo buttonInfo = getButtonInfo(1);
                    this.buttonCode = 1;
                    // Both branches set code 1; prevState only picks the fallback style, "a7b" or
                    // "endofwork".
                    if (prevState == -2) {
                        if (buttonInfo != null) {
                            this.buttonStyle = buttonInfo.htmlText;
                            this.buttonCaption = buttonInfo.key;
                            return true;
                        }
                        this.buttonStyle = "a7b";
                        this.buttonCaption = this.context.getResources().getString(solrato.iTaxi.R.string.Executed);
                        return true;
                    } else if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    } else {
                        this.buttonStyle = "endofwork";
                        this.buttonCaption = this.context.getResources().getString(solrato.iTaxi.R.string.Executed);
                        return true;
                    }
                } else if (action == 2) {
                    if (prevState == -2) {
                        ButtonInfo buttonInfo = getButtonInfo(102);
                        this.buttonCode = 1000;
                        if (buttonInfo != null) {
                            this.buttonStyle = buttonInfo.htmlText;
                            this.buttonCaption = buttonInfo.key;
                            return true;
                        }
                        this.buttonStyle = "";
                        this.buttonCaption = "";
                        return true;
                    }
                    ButtonInfo buttonInfo = getButtonInfo(500);
                    this.buttonCode = 500;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "onemore";
                    this.buttonCaption = this.context.getResources().getString(solrato.iTaxi.R.string.more_flight);
                    return true;
                } else {
                    return false;
                }
            case 8:
                if (action == 1) {
                    ButtonInfo buttonInfo = getButtonInfo(1000);
                    this.buttonCode = 1000;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "a7b";
                    this.buttonCaption = this.context.getResources().getString(solrato.iTaxi.R.string.Take);
                    return true;
                } else if (action == 2) {
                    ButtonInfo buttonInfo = getButtonInfo(100);
                    this.buttonCode = 100;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "a6b";
                    this.buttonCaption = this.context.getResources().getString(solrato.iTaxi.R.string.Cancel);
                    return true;
                } else {
                    return false;
                }
            case 11:
                if (action == 1) {
                    ButtonInfo buttonInfo = getButtonInfo(2);
                    this.buttonCode = 2;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "a7b";
                    this.buttonCaption = this.context.getResources().getString(solrato.iTaxi.R.string.Arrival);
                    return true;
                } else if (action == 2) {
                    ButtonInfo buttonInfo = getButtonInfo(101);
                    this.buttonCode = 101;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "a6b";
                    this.buttonCaption = this.context.getResources().getString(solrato.iTaxi.R.string.Cancel);
                    return true;
                } else {
                    return false;
                }
            // From 1000, both actions lead to 1001.
            case 1000:
                if (action == 1) {
                    ButtonInfo buttonInfo = getButtonInfo(1001);
                    this.buttonCode = 1001;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "";
                    this.buttonCaption = "";
                    return true;
                } else if (action != 2) {
                    return false;
                } else {
                    ButtonInfo buttonInfo = getButtonInfo(1001);
                    this.buttonCode = 1001;
                    if (buttonInfo != null) {
                        this.buttonStyle = buttonInfo.htmlText;
                        this.buttonCaption = buttonInfo.key;
                        return true;
                    }
                    this.buttonStyle = "";
                    this.buttonCaption = "";
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Toggles one hand-set margin in the order's extraList. selectedIndex counts only code-0
     * entries with seats 6 or 7 and code-1 entries with seats 4, in list order and across both
     * kinds together. Returns 0 when nothing matches.
     */
    public int activateHandMargin(String orderId, int selectedIndex) {
        Log.d("iTaxi_TMess", "ActivateHandMargin: " + orderId + " Button:" + selectedIndex);
        int countF = 0;
        // countF is not reset between orders, so if two orders share an id, the index carries on
        // into the second one.
        for (int i = 0; i < orders.size(); i++) {
            OrderInfo info = orders.get(i);
            if (info.details.orderId.equals(orderId)) {
                for (int j = 0; j < info.details.extraList.size(); j++) {
                    TripRecord trip = (TripRecord) info.details.extraList.get(j);
                    if (trip.code == 0) {
                        Log.d("iTaxi_TMess", "ActivateHandMargin: " + orderId + " Button:" + selectedIndex + " TypeM = 0");
                        if (trip.seats == 6 || trip.seats == 7) {
                            Log.d("iTaxi_TMess",
                                    "ActivateHandMargin: " + orderId + " Button:" + selectedIndex + " TypeM = 0 FlagA: " + trip.seats);
                            if (countF == selectedIndex) {
                                int result;
                                // The sign of the result tells the caller which way the toggle
                                // went. An entry with count 15 returns -15 when minute goes from 0
                                // to 3, and 15 when it goes back to 0, which also restamps the
                                // time.
                                if (trip.minute == 0) {
                                    trip.minute = 3;
                                    result = -trip.count;
                                } else {
                                    trip.minute = 0;
                                    long currentTimeMillis = System.currentTimeMillis();
                                    new Clock();
                                    trip.timestamp = currentTimeMillis;
                                    result = trip.count;
                                }
                                info.details.extraList.set(j, trip);
                                return result;
                            }
                            countF++;
                        }
                    }
                    if (trip.code == 1) {
                        Log.d("iTaxi_TMess", "ActivateHandMargin: " + orderId + " Button:" + selectedIndex + " TypeM = 1");
                        if (trip.seats == 4) {
                            // Distance entries return 0 either way. fillOrderItems creates them
                            // with minute 4, so the first press takes them to 0, not to 3.
                            if (countF == selectedIndex) {
                                if (trip.minute == 0) {
                                    trip.minute = 3;
                                } else {
                                    trip.minute = 0;
                                    long currentTimeMillis = System.currentTimeMillis();
                                    new Clock();
                                    trip.timestamp = currentTimeMillis;
                                }
                                info.details.extraList.set(j, trip);
                                return 0;
                            }
                            countF++;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Inserts one ConfFile row. A SQLiteException is swallowed, so the caller gets no sign of
     * failure.
     */
    public void saveConfFile(String confType, int configId, String content) {
        try {
            // The writable handle is stored in database.database and closed after the insert, so
            // each call opens its own.
            this.database.database = this.database.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("UUID", confType);
            values.put("MTConfigType_ID", configId);
            values.put("Conf_File", content);
            this.database.database.insert("ConfFile", null, values);
            this.database.database.close();
        } catch (SQLiteException e) {
        }
    }

    /**
     * Copies the pricing items of the first tariff whose code equals order.orderNote into
     * order.extraList as TripRecords tagged by code: 0 from timeMoneys, 1 from distMoneys, 2 from
     * zoneCosts. Returns after that tariff; with no match the list is left untouched. The matching
     * tariff's timeMoneys, distMoneys and zoneCosts must be non-null, because Tariff leaves them
     * unset.
     */
    public final void fillOrderItems(OrderData2 order) {
        for (int i = 0; i < tariffs.size(); i++) {
            Tariff tariff = (Tariff)tariffs.get(i);
            if (tariff.code.equals(order.orderNote)) {
                for (int j = 0; j < tariff.timeMoneys.size(); j++) {
                    TimeMoney timeMoney = tariff.timeMoneys.get(j);
                    // Only items with blocked or closed set, or with flagActive 6 or 7, are
                    // copied. Items with flagActive 9 are skipped when isPointInZone places the
                    // pickup point in zone closed.
                    if (timeMoney.blocked != 0 || timeMoney.closed != 0 || timeMoney.flagActive == 6 || timeMoney.flagActive == 7) {
                        if (timeMoney.flagActive == 9 && timeMoney.closed != 0 && isPointInZone(order.pickupLat, order.pickupLng, timeMoney.closed)) {
                            continue;
                        }
                        TripRecord trip = new TripRecord();
                        trip.label = timeMoney.name;
                        trip.count = timeMoney.id;
                        trip.code = 0;
                        trip.distance = timeMoney.minuteCost;
                        trip.price = timeMoney.amount;
                        trip.rank = timeMoney.level;
                        trip.level = timeMoney.endMinute;
                        trip.startTime = timeMoney.startTime;
                        trip.endTime = timeMoney.endTime;
                        trip.seats = timeMoney.flagActive;
                        trip.latitudeDelta = timeMoney.minuteLen;
                        trip.bonus = timeMoney.blocked;
                        trip.hour = timeMoney.closed;
                        // Items with flagActive 6 or 7 start at minute 3, the state that
                        // activateHandMargin toggles back to 0.
                        if (timeMoney.flagActive == 6 || timeMoney.flagActive == 7) {
                            trip.minute = 3;
                        } else {
                            trip.minute = 0;
                        }
                        long currentTimeMillis = System.currentTimeMillis();
                        new Clock();
                        trip.timestamp = currentTimeMillis;
                        trip.duration = 0;
                        trip.rate = 0.0;
                        trip.flag = timeMoney.useNotGps;
                        trip.mode = timeMoney.marginRoundId;
                        order.extraList.add(trip);
                    }
                }
                for (int j = 0; j < tariff.distMoneys.size(); j++) {
                    DistMoney distMoney = tariff.distMoneys.get(j);
                    // Same rule using isNight or highBound, or flagActive 4. Items with flagActive
                    // 3 are skipped when the pickup lies in zone highBound.
                    if (distMoney.isNight != 0 || distMoney.highBound != 0 || distMoney.flagActive == 4) {
                        if (distMoney.flagActive == 3 && distMoney.highBound != 0 && isPointInZone(order.pickupLat, order.pickupLng, distMoney.highBound)) {
                            continue;
                        }
                        TripRecord trip = new TripRecord();
                        trip.label = distMoney.name;
                        trip.count = distMoney.id;
                        trip.code = 1;
                        trip.distance = distMoney.money;
                        trip.rank = distMoney.startMinute;
                        trip.level = distMoney.endMinute;
                        trip.startTime = distMoney.startTime;
                        trip.endTime = distMoney.endTime;
                        trip.seats = distMoney.flagActive;
                        trip.longitudeDelta = distMoney.minuteStart;
                        trip.minFare = distMoney.runLen;
                        trip.maxFare = distMoney.runStart;
                        trip.bonus = distMoney.isNight;
                        trip.hour = distMoney.highBound;
                        trip.minute = 4;
                        long currentTimeMillis = System.currentTimeMillis();
                        new Clock();
                        trip.timestamp = currentTimeMillis;
                        trip.duration = 0;
                        trip.rate = 0.0;
                        trip.flag = distMoney.paramStartOnlyZone;
                        trip.mode = distMoney.marginRoundId;
                        order.extraList.add(trip);
                    }
                }
                int createdMinutes = getMinuteOfDay(order.createdTime);
                for (int j = 0; j < tariff.zoneCosts.size(); j++) {
                    ZoneCost zc = tariff.zoneCosts.get(j);
                    // This window is in minutes of the day, taken from the order's creation time.
                    // When kind < endMinute, the range kind..endMinute is inclusive. Otherwise it
                    // wraps past midnight: kind 1320 with endMinute 360 matches 1400 and 100 but
                    // not 700. A kind equal to endMinute matches every minute.
                    if (zc.kind < zc.endMinute ? zc.kind <= createdMinutes && zc.endMinute >= createdMinutes : zc.kind <= createdMinutes || zc.endMinute >= createdMinutes) {
                        // One record is added per zone point, each carrying the zone's caption, id
                        // and window.
                        for (int k = 0; k < zc.points.size(); k++) {
                            ZonePoint zonePoint = zc.points.get(k);
                            TripRecord trip = new TripRecord();
                            trip.label = zc.caption;
                            trip.count = zc.id;
                            trip.code = 2;
                            trip.distance = zonePoint.firstParam;
                            trip.rank = zc.kind;
                            trip.level = zc.endMinute;
                            trip.startTime = 0;
                            trip.endTime = 0;
                            trip.seats = zc.flagActive;
                            trip.longitudeDelta = 0.0;
                            trip.minFare = zonePoint.p3;
                            trip.maxFare = zonePoint.p2;
                            trip.bonus = zonePoint.zoneId;
                            trip.hour = 0;
                            trip.minute = 4;
                            long currentTimeMillis = System.currentTimeMillis();
                            new Clock();
                            trip.timestamp = currentTimeMillis;
                            trip.duration = 0;
                            trip.rate = 0.0;
                            trip.flag = 0;
                            trip.mode = zonePoint.marginRoundId;
                            order.extraList.add(trip);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds a 20-byte record: three 4-byte ints encoded by binDecoder, then the current local
     * time as a day count. binDecoder must be set before the call.
     */
    public byte[] buildTimestampBytes(int part1, int part2, int part3) {
        byte[] result = new byte[20];
        System.arraycopy(this.binDecoder.intToBytes(part1), 0, result, 0, 4);
        int offset = 4;
        System.arraycopy(this.binDecoder.intToBytes(part2), 0, result, offset, 4);
        int offset2 = offset + 4;
        System.arraycopy(this.binDecoder.intToBytes(part3), 0, result, offset2, 4);
        int offset3 = offset2 + 4;
        // The days value adds the raw zone offset once (twice, minus once), so it is local
        // standard time, and getRawOffset ignores daylight saving. 2209161600000 ms is 25569 days,
        // so at the Unix epoch with a +3 h offset the result is 25569 + 0.125 = 25569.125.
        System.currentTimeMillis();
        new Clock();
        System.currentTimeMillis();
        new Clock();
        // Local time as days since 1899-12-30
        double days = ((double) 2209161600000L + (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset() * 2
                - TimeZone.getDefault().getRawOffset())) / 86400000L;
        // The double goes in little-endian at bytes 12 to 19, after the three ints at 0 to 3, 4 to
        // 7 and 8 to 11, filling the 20-byte array exactly.
        byte[] doubleBytes = new byte[8];
        ByteBuffer.wrap(doubleBytes).order(ByteOrder.LITTLE_ENDIAN).putDouble(days);
        System.arraycopy(doubleBytes, 0, result, offset3, 8);
        return result;
    }

    /**
     * Stores a text message with TypeMsg 2, Status 0 and is_show 0. Column and field names differ:
     * SoundTime takes state, ShowTime takes type, IDMsg takes text, and Txt_msg takes title.
     */
    public void saveTextMsg(StatusInfo info) {
        try {
            this.database.database = this.database.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("TypeMsg", 2);
            values.put("Status", 0);
            System.currentTimeMillis();
            values.put("TimeReg", System.currentTimeMillis());
            values.put("SoundTime", info.state);
            values.put("ShowTime", info.type);
            values.put("IDMsg", info.text);
            values.put("Txt_msg", info.title);
            values.put("is_show", 0);
            this.database.database.insert("TextMsg", null, values);
            this.database.database.close();
        } catch (SQLiteException e) {
            DbLogger.logError(e, android.support.v4.media.b_2.a("Ошибка "), "iTaxi_DB");
        }
    }

    /**
     * Sets up a system message to be processed in timers.
     */
    public String queueMessage(StatusInfo statusInfo) {
        // Each call appends one OrderStatus to activeOrders and one VersionInfo to timers, so the
        // two lists grow together. Returns the message's text id.
        long currentTimeMillis = System.currentTimeMillis();
        System.currentTimeMillis();
        statusInfo.timestamp = currentTimeMillis;
        VersionInfo timerObject = new VersionInfo();
        timerObject.code = 2;
        timerObject.text = statusInfo.text;

        OrderStatus orderStatus = new OrderStatus();
        timerObject.status = 0;

        System.currentTimeMillis();
        System.currentTimeMillis();
        int showTime = statusInfo.type;
        // type is taken as seconds, so type 30 gives a start 30000 ms from now. The product is int
        // arithmetic and wraps for a type above 2147483.
        timerObject.startMs = System.currentTimeMillis() + showTime * 1000;
        Clock clock;
        int soundTime;
        // A state of 0 is passed to makeTime as -1.
        if (statusInfo.state != 0) {
            clock = ClockFactory.create();
            soundTime = statusInfo.state;
        } else {
            clock = ClockFactory.create();
            soundTime = -1;
        }
        timerObject.endMs = clock.makeTime(soundTime);

        orderStatus.statusInfo = statusInfo;

        this.activeOrders.add(orderStatus);
        this.timers.add(timerObject);

        return statusInfo.text;
    }

    /**
     * Stores a news message with TypeMsg 1 and Status from number. deleteTextMsg is called with
     * the same id before the insert. Returns true even when the insert fails.
     */
    public boolean saveNewsMsg(StatusInfo statusInfo) {
        try {
            this.database.deleteTextMsg(statusInfo.text);
            this.database.database = database.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("TypeMsg", 1);
            values.put("Status", statusInfo.number);
            System.currentTimeMillis();
            values.put("TimeReg", System.currentTimeMillis());
            values.put("SoundTime", statusInfo.state);
            values.put("ShowTime", statusInfo.type);
            values.put("IDMsg", statusInfo.text);
            values.put("Txt_msg", statusInfo.title);
            values.put("Title_msg", statusInfo.description);
            database.database.insert("TextMsg", null, values);
            database.database.close();
        } catch (SQLiteException e) {
            DbLogger.logError(e, android.support.v4.media.b_2.a("AddNewsMsg Ошибка "), "iTaxi_DB");
        }
        return true;
    }

}
