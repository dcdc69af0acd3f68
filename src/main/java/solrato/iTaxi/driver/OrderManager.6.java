package solrato.iTaxi.driver;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.preference.PreferenceManager;
import app.lifecycle.ByteCodec;
import app.taxi.ConfigEntry;
import app.taxi.DbLogger;
import app.taxi.KeyValue;
import app.taxi.OrderData2;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.OrderPoint;
import app.taxi.RouteInfo;
import app.taxi.StatusHolder;
import app.taxi.StatusInfo;
import app.taxi.TimeUtil;
import app.taxi.TimeoutCalculator;
import app.taxi.VersionInfo;
import app.taxi.XmlParamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrderManager {
    public long lastUpdate;
    public long lastTick;
    public long lastRequestTime;
    public String bodyTemplate = "@BodyOrderTXT@";
    public String cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>Данный заказ был снят!</font></b></p>";
    public ArrayList<Object> activeOrders = new ArrayList<>();
    public ArrayList<OrderInfo> orders = new ArrayList<>();
    public ArrayList<Object> timers = new ArrayList<>();
    public ArrayList<Object> payTypes = new ArrayList<>();
    public ArrayList<Object> history = new ArrayList<>();
    public ArrayList<Object> spareOrders = new ArrayList<>();
    public ArrayList<Object> displayedOrders;
    public ArrayList<Object> parsedOrders;
    public long checkSum;
    public String checkSumText;
    public ArrayList<Object> bsoList;
    public long bsoChecksum;
    public ByteCodec binDecoder;
    public OrderInfo currentOrder;
    public StatusHolder currentTariff;
    public String currentOrderCode;
    public int count;
    public OrderDatabase database;
    public Context context;
    public Ringtone alertRingtone;

    public void handleEvent(KeyValue event) {
        int i = 0;
        int j = 0;
        while (true) {
            StatusInfo status;
            if (j < orders.size()) {
                OrderInfo order = orders.get(j);
                if (!order.details.orderId.equals(event.label)) {
                    j++;
                    continue;
                }
                int value = event.value;
                // Codes 5, 6, 7 and 12 take the withdrawal path below. Code 9 marks the order
                // paid. Codes 2, 3, 4 and 11 are copied into state and typeId.
                if (value != 5 && value != 6 && value != 7 && value != 12) {
                    if (value == 9) {
                        OrderData2 details = order.details;
                        details.paid = Boolean.TRUE;
                        long currentTimeMillis = System.currentTimeMillis();
                        System.currentTimeMillis();
                        details.updatedTime = currentTimeMillis;
                        // refreshTimerState rings only once lastUpdate is behind
                        // System.currentTimeMillis(), so this holds the timer signal off for 2 *
                        // 1000 ms, two seconds, after a payment notice.
                        lastUpdate = TimeUtil.now() + 2 * 1000;
                        playOnChangeStatusSound();
                        // Breaking here skips the timer removal and message queueing below, so a
                        // paid order keeps its timer and stays in orders.
                        break;
                    }
                    if (value == 3 || value == 4 || value == 2 || value == 11) {
                        order.state = value;
                        order.details.typeId = value;
                        playOnChangeStatusSound();
                        break;
                    }
                    // Any other code leaves this order untouched and keeps scanning for another
                    // entry with the same id.
                    j++;
                    continue;
                }
                // the order was withdrawn: tell the driver and drop it
                status = new StatusInfo();
                status.text = event.label;
                status.type = 60;
                status.state = 15;
                status.title = bodyTemplate.replace("@BodyOrderTXT@", cancelledMessage + order.details.comment);
                orders.remove(j);
            } else {
                status = null;
            }
            // Reached after a withdrawal or when no order matched. In both cases the first code 1
            // timer labelled with this id is dropped. i is still 0 here.
            for (; i < timers.size(); i++) {
                VersionInfo timer = (VersionInfo) timers.get(i);
                if (timer.code == 1 && timer.text.equals(event.label)) {
                    timers.remove(i);
                    break;
                }
            }
            if (status != null) {
                queueMessage(status);
            }
            break;
        }
        // Runs on every path, including events for order ids that are not in orders.
        refresh();
        ((MainActivity) context).requestOrderUpdate();
    }

    /**
     * Updates the timer text and colour for the latest pending timer.
     * Returns 1 when it belongs to an order, 2 when it belongs to a tariff, 0 otherwise.
     */
    public int refreshTimerState() {
        currentOrder = null;
        currentTariff = null;
        long quietUntil = this.lastUpdate;
        long currentTimeMillis = System.currentTimeMillis();
        new TimeoutCalculator();
        // Rings whenever the quiet window from lastUpdate has passed, before any timer is looked
        // at.
        if (quietUntil < currentTimeMillis) {
            playTimerSignal();
        }
        // Timers are read and removed here only while holding the list's monitor.
        synchronized (timers) {
            int size = timers.size();
            int i;
            // first pass: drop expired order timers
            while (true) {
                i = 0;
                if (size == 0) {
                    break;
                }
                // Walking from the last timer down means timers.remove(index) only shifts entries
                // that were already visited.
                int index = size - 1;
                VersionInfo timer = (VersionInfo) timers.get(index);
                if (timer.code == 1 && timer.mode == 0) {
                    long signalAt = timer.signalAt;
                    System.currentTimeMillis();
                    if (signalAt < new TimeoutCalculator().startTime) {
                        playTimerSignal();
                    } else {
                        stopTimerSignal();
                    }
                    long expiresAt = timer.expiresAt;
                    System.currentTimeMillis();
                    if (expiresAt < new TimeoutCalculator().startTime) {
                        timers.remove(index);
                        for (; i < orders.size(); i++) {
                            OrderInfo order = orders.get(i);
                            if (order.details.orderId.equals(timer.text)) {
                                orders.remove(i);
                                database.deleteOrder(order.details.orderId);
                                ((MainActivity) context).requestOrderUpdate();
                                break;
                            }
                        }
                    }
                }
                size--;
            }
            if (timers.size() <= 0) {
                // count holds an ARGB colour: -16777216 is 0xFF000000, -65536 is 0xFFFF0000 and
                // -16711936 is 0xFF00FF00.
                count = -16777216; // black
                currentOrderCode = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
                return 0;
            }
            // Second pass, again from the last timer. Expired code 1 and code 2 mode 0 timers are
            // removed and the scan goes on. The first live timer with code 1 or 2 sets the display
            // and the return value.
            for (int size1 = timers.size(); size1 != 0; size1--) {
                int index = size1 - 1;
                VersionInfo timer = (VersionInfo) timers.get(index);
                int code = timer.code;
                if (code == 1) {
                    int mode = timer.mode;
                    if (mode == 0) {
                        long signalAt = timer.signalAt;
                        System.currentTimeMillis();
                        if (signalAt < new TimeoutCalculator().startTime) {
                            playTimerSignal();
                        } else {
                            stopTimerSignal();
                        }
                        long expiresAt = timer.expiresAt;
                        System.currentTimeMillis();
                        if (expiresAt < new TimeoutCalculator().startTime) {
                            timers.remove(index);
                            for (int k = 0; k < orders.size(); k++) {
                                OrderInfo order = orders.get(k);
                                if (order.details.orderId.equals(timer.text)) {
                                    orders.remove(k);
                                    database.deleteOrder(order.details.orderId);
                                    ((MainActivity) context).requestOrderUpdate();
                                    break;
                                }
                            }
                            continue;
                        }
                        count = -65536; // red
                        long expiresAt1 = timer.expiresAt;
                        System.currentTimeMillis();
                        currentOrderCode = formatElapsed(expiresAt1 - new TimeoutCalculator().startTime);
                        for (; i < orders.size(); i++) {
                            OrderInfo order = orders.get(i);
                            if (order.details.orderId.equals(timer.text)) {
                                currentOrder = order;
                                break;
                            }
                        }
                        return 1;
                    }
                    if (mode == 1) {
                        count = -16777216; // black
                        currentOrderCode = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
                        long quietUntil1 = this.lastUpdate;
                        long currentTimeMillis1 = System.currentTimeMillis();
                        new TimeoutCalculator();
                        if (quietUntil1 < currentTimeMillis1) {
                            playTimerSignal();
                        }
                        while (i < orders.size()) {
                            OrderInfo order = orders.get(i);
                            if (!order.details.orderId.equals(timer.text)) {
                                i++;
                                continue;
                            }
                            currentOrder = order;
                            System.currentTimeMillis();
                            long now = new TimeoutCalculator().startTime;
                            long waitUntil = order.details.waitUntil;
                            if (now < waitUntil) {
                                count = -16711936; // green
                                System.currentTimeMillis();
                                currentOrderCode = formatElapsed(waitUntil - new TimeoutCalculator().startTime);
                            }
                            break;
                        }
                        return 1;
                    }
                    if (mode == 2) {
                        long signalAt = timer.signalAt;
                        System.currentTimeMillis();
                        if (signalAt < new TimeoutCalculator().startTime) {
                            playTimerSignal();
                        } else {
                            stopTimerSignal();
                        }
                        long expiresAt = timer.expiresAt;
                        System.currentTimeMillis();
                        if (expiresAt < new TimeoutCalculator().startTime) {
                            // A mode 2 timer is not removed on expiry. It switches to mode 1, so
                            // later calls show the clock, or a green countdown while its order's
                            // waitUntil is still ahead.
                            timer.mode = 1;
                            playTimerSignal();
                        }
                        count = -65536; // red
                        long expiresAt1 = timer.expiresAt;
                        System.currentTimeMillis();
                        currentOrderCode = formatElapsed(expiresAt1 - new TimeoutCalculator().startTime);
                        for (; i < orders.size(); i++) {
                            OrderInfo order = orders.get(i);
                            if (order.details.orderId.equals(timer.text)) {
                                currentOrder = order;
                                break;
                            }
                        }
                        return 1;
                    }
                }
                if (code == 2) {
                    if (timer.mode == 0) {
                        long signalAt = timer.signalAt;
                        System.currentTimeMillis();
                        if (signalAt < new TimeoutCalculator().startTime) {
                            // A code 2 timer past its signal time rings only outside the quiet
                            // window set by lastUpdate. Code 1 timers in modes 0 and 2 ring
                            // regardless.
                            long quietUntil1 = this.lastUpdate;
                            long currentTimeMillis2 = System.currentTimeMillis();
                            new TimeoutCalculator();
                            if (quietUntil1 < currentTimeMillis2) {
                                playTimerSignal();
                            }
                        } else {
                            stopTimerSignal();
                        }
                        long expiresAt = timer.expiresAt;
                        System.currentTimeMillis();
                        if (expiresAt < new TimeoutCalculator().startTime) {
                            timers.remove(index);
                            for (int k = 0; k < activeOrders.size(); k++) {
                                StatusHolder holder = (StatusHolder) activeOrders.get(k);
                                if (holder.entry.id.equals(timer.text)) {
                                    database.deleteTariff(holder.entry.id);
                                    activeOrders.remove(k);
                                    break;
                                }
                            }
                            continue;
                        }
                        count = -65536; // red
                        long expiresAt1 = timer.expiresAt;
                        long currentTimeMillis3 = System.currentTimeMillis();
                        new TimeoutCalculator();
                        currentOrderCode = formatElapsed(expiresAt1 - currentTimeMillis3);
                        for (; i < activeOrders.size(); i++) {
                            StatusHolder holder = (StatusHolder) activeOrders.get(i);
                            if (holder.entry.id.equals(timer.text)) {
                                currentTariff = holder;
                                break;
                            }
                        }
                        return 2;
                    }
                    count = -16777216; // black
                    currentOrderCode = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
                    long quietUntil1 = this.lastUpdate;
                    long currentTimeMillis1 = System.currentTimeMillis();
                    new TimeoutCalculator();
                    if (quietUntil1 < currentTimeMillis1) {
                        playTimerSignal();
                    }
                    for (; i < activeOrders.size(); i++) {
                        StatusHolder holder = (StatusHolder) activeOrders.get(i);
                        if (holder.entry.id.equals(timer.text)) {
                            currentTariff = holder;
                            break;
                        }
                    }
                    return 2;
                }
            }
        }
        // Reached when every remaining timer has a code other than 1 or 2, or has code 1 with a
        // mode other than 0, 1 or 2. The display falls back to the current time in black.
        count = -16777216; // black
        currentOrderCode = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
        return 0;
    }

    /**
     * Rebuilds bsoList from the Bso table in _id order. A row that fails to read is skipped. A
     * failed query is logged and leaves bsoList empty or partly filled.
     */
    public void loadBso() {
        bsoList.clear();
        try {
            (database.db = database.helper.getReadableDatabase()).setLockingEnabled(false);
            Cursor cursor = database.db.rawQuery("SELECT _id,ExtID,Num FROM Bso ORDER BY 1 ", new String[0]);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        ConfigEntry bso = new ConfigEntry();
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        bso.number = cursor.getInt(cursor.getColumnIndexOrThrow("ExtID"));
                        bso.text = cursor.getString(cursor.getColumnIndexOrThrow("Num"));
                        bsoList.add(bso);
                    } catch (SQLiteException e) {
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.db.close();
        } catch (SQLiteException e) {
            DbLogger.log(e, android.support.v4.media.b_2.a("Ошибка LoadBSO "), "iTaxi_DB");
        }
        // Read even when the query failed, so bsoChecksum can be set while bsoList is empty. It is
        // 0 when nothing was ever saved.
        bsoChecksum = PreferenceManager.getDefaultSharedPreferences(context).getInt("BSOCheckSumm", 0);
    }

    public boolean saveBso(Element data, int checkSum) {
        NodeList list = data.getChildNodes();
        bsoList.clear();
        int index = 0;
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeName().equals("bso")) {
                ConfigEntry bso = new ConfigEntry();
                // ID is required. A missing or non-numeric value throws out of the method before
                // the table is touched.
                bso.number = Integer.parseInt(node.getAttributes().getNamedItem("ID").getNodeValue());
                try {
                    // num is optional. When it is absent, text keeps its default.
                    bso.text = node.getAttributes().getNamedItem("num").getNodeValue();
                } catch (Exception e) {
                }
                bsoList.add(bso);
            }
        }
        (database.db = database.helper.getWritableDatabase()).execSQL("DELETE FROM Bso ;");
        database.db.close();
        for (; index < bsoList.size(); index++) {
            ConfigEntry bso = (ConfigEntry) bsoList.get(index);
            int number = bso.number;
            String text = bso.text;
            // Each row opens and closes its own connection. A failed insert is logged and the loop
            // moves on.
            try {
                database.db = database.helper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("ExtID", Integer.valueOf(number));
                values.put("Num", text);
                database.db.insert("Bso", null, values);
                database.db.close();
            } catch (SQLiteException e) {
                DbLogger.log(e, android.support.v4.media.b_2.a("Ошибка "), "iTaxi_DB");
            }
        }
        // The checksum is stored even when some inserts failed, and the method still returns true.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("BSOCheckSumm", checkSum);
        editor.commit();
        bsoChecksum = checkSum;
        PreferenceManager.getDefaultSharedPreferences(context);
        return true;
    }

    public boolean parseZones(Element elem) {
        NodeList list = elem.getChildNodes();
        System.currentTimeMillis();
        // lastTick is stamped before parsing, so it moves even when parsing then throws.
        lastTick = System.currentTimeMillis();
        spareOrders.clear();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeName().equals("Zone")) {
                RouteInfo zone = new RouteInfo();
                zone.startTime = XmlParamReader.readValue(node, "ID");
                try {
                    // NumQueue is optional. Without it, status keeps its default.
                    zone.status = Integer.parseInt(node.getAttributes().getNamedItem("NumQueue").getNodeValue());
                } catch (Exception e) {
                }
                try {
                    Integer.parseInt(node.getAttributes().getNamedItem("Orders").getNodeValue());
                } catch (Exception e) {
                }
                zone.endTime = XmlParamReader.readValue(node, "ActivCar");
                // item1, item2 and Z_Name are required. A missing one throws out of the method,
                // leaving spareOrders with only the zones read so far.
                zone.fromAddress = node.getAttributes().getNamedItem("item1").getNodeValue();
                zone.toAddress = node.getAttributes().getNamedItem("item2").getNodeValue();
                zone.comment = node.getAttributes().getNamedItem("Z_Name").getNodeValue();
                spareOrders.add(zone);
            }
        }
        return true;
    }

    /**
     * Replaces displayedOrders with the rows in json. Returns false for unparsable json, leaving
     * every list and lastRequestTime untouched. Otherwise returns true only when a row that
     * findTariffByName does not know arrived with is_disable 0.
     */
    public boolean parseOrdersJson(String json) {
        JSONArray arr = null;
        try {
            arr = new JSONArray(json);
        } catch (Exception e) {
        }
        int index = 0;
        if (arr == null) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        System.currentTimeMillis();
        lastRequestTime = new TimeoutCalculator().startTime;
        Boolean newOrdersRecvd = Boolean.FALSE;
        parsedOrders.clear();
        for (int i = 0; i < arr.length(); i++) {
            // ID, OrderInfo, NearestTime, Lat and Long are required. If any is missing or
            // malformed, only that row is dropped and the rest still load.
            try {
                JSONObject obj = arr.getJSONObject(i);
                OrderPoint row = new OrderPoint();
                row.id = obj.getString("ID");
                row.orderInfo = obj.getString("OrderInfo");
                try {
                    row.comment = obj.getString("Comment");
                } catch (Exception e) {
                }
                row.nearestTime = obj.getInt("NearestTime");
                try {
                    // Only a malformed TimePodachi is tolerated, leaving pickupTime at its
                    // default. A missing key throws JSONException, which the outer catch takes,
                    // dropping the whole row. The pattern has no zone, so the text is read in the
                    // device's default time zone.
                    row.pickupTime = sdf.parse(obj.getString("TimePodachi")).getTime();
                } catch (DOMException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                row.lat = Float.parseFloat(obj.getString("Lat"));
                row.lon = Float.parseFloat(obj.getString("Long"));
                row.markTime = 0L;
                try {
                    row.shortInfo1 = obj.getString("short_info_param1");
                } catch (Exception e) {
                }
                try {
                    row.shortInfo2 = obj.getString("short_info_param2");
                } catch (Exception e) {
                }
                try {
                    row.shortInfo3 = obj.getString("short_info_param3");
                } catch (Exception e) {
                }
                try {
                    row.clientName = obj.getString("name_client");
                } catch (Exception e) {
                }
                try {
                    row.url = obj.getString("url");
                } catch (Exception e) {
                }
                try {
                    row.goodOrder = obj.getString("good_order");
                } catch (Exception e) {
                }
                try {
                    row.badOrder = obj.getString("bad_order");
                } catch (Exception e) {
                }
                try {
                    row.endOrder = obj.getString("end_order");
                } catch (Exception e) {
                }
                try {
                    obj.getString("sys_name_pay");
                } catch (Exception e) {
                }
                try {
                    row.backColor1 = obj.getInt("backcolor_param1");
                } catch (Exception e) {
                }
                try {
                    row.backColor2 = obj.getInt("backcolor_param2");
                } catch (Exception e) {
                }
                try {
                    row.backColor3 = obj.getInt("backcolor_param3");
                } catch (Exception e) {
                }
                try {
                    row.commentColor1 = obj.getInt("backcolor_dop_comment1");
                } catch (Exception e) {
                }
                try {
                    row.commentColor2 = obj.getInt("backcolor_dop_comment2");
                } catch (Exception e) {
                }
                try {
                    row.extraComment1 = obj.getString("add_dop_comment1");
                } catch (Exception e) {
                }
                try {
                    row.extraComment2 = obj.getString("add_dop_comment2");
                } catch (Exception e) {
                }
                try {
                    row.disabled = obj.getInt("is_disable");
                } catch (Exception e) {
                }
                try {
                    row.multiAddress = obj.getInt("multi_addr");
                } catch (Exception e) {
                }
                try {
                    row.extraComment2a = obj.getString("add_dop_comment2_1");
                } catch (Exception e) {
                }
                try {
                    row.extraComment2b = obj.getString("add_dop_comment2_2");
                } catch (Exception e) {
                }
                // This lookup runs while displayedOrders still holds the previous list, which is
                // replaced further down.
                OrderPoint existingTariff = findTariffByName(row.id);
                // A new row marked disabled is kept in the list but does not count as newly
                // received.
                if (existingTariff == null && row.disabled == 0) {
                    newOrdersRecvd = Boolean.TRUE;
                } else if (existingTariff != null) {
                    // keep the local state of an order that is already known
                    row.markTime = existingTariff.markTime;
                    row.localNote = existingTariff.localNote;
                    row.localState = existingTariff.localState;
                    row.localFlag = existingTariff.localFlag;
                    row.localMark = existingTariff.localMark;
                }
                parsedOrders.add(row);
            } catch (Exception e) {
            }
        }
        // Profile fields are copied only after all rows are built. Rows without a matching profile
        // keep theirs unset.
        for (int j = 0; j < parsedOrders.size(); j++) {
            OrderPoint profile = findProfileById(((OrderPoint) parsedOrders.get(j)).id);
            if (profile != null) {
                ((OrderPoint) parsedOrders.get(j)).profileInfo = profile.profileInfo;
                ((OrderPoint) parsedOrders.get(j)).profileTime = profile.profileTime;
            }
        }
        for (int j = 0; j < displayedOrders.size(); j++) {
            displayedOrders.set(j, null);
        }
        if (displayedOrders.size() > 0) {
            displayedOrders.clear();
        }
        // displayedOrders receives the same row objects. parsedOrders is emptied afterwards, so it
        // holds nothing between calls.
        displayedOrders.addAll(parsedOrders);
        for (int j = 0; j < parsedOrders.size(); j++) {
            parsedOrders.set(j, null);
        }
        if (parsedOrders.size() > 0) {
            parsedOrders.clear();
        }
        // insert a separator row before the first order without a nearest time
        for (; index < displayedOrders.size(); index++) {
            if (((OrderPoint) displayedOrders.get(index)).nearestTime == 0) {
                OrderPoint separator = new OrderPoint();
                separator.kind = 2;
                // The break is required: after the insert, the zero-time row has shifted to index
                // + 1, so continuing would find it again and add separators without end. Only one
                // separator is placed, before the first zero row. For nearest times 5, 3, 0, 0 it
                // lands at index 2. With no zero row, none is added.
                displayedOrders.add(index, separator);
                break;
            }
        }
        requestNearbyOrders();
        return newOrdersRecvd;
    }
}
