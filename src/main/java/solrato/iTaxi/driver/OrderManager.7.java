package solrato.iTaxi.driver;

import android.content.Context;
import android.media.Ringtone;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import app.lifecycle.ByteCodec;
import app.taxi.ActiveTariff;
import app.taxi.ChatMessage;
import app.taxi.Clock;
import app.taxi.ManagementConfig;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.OrderPoint;
import app.taxi.ServiceItem;
import app.taxi.TariffInfo;
import app.taxi.TimeUtil2;
import app.taxi.VersionInfo;
import app.taxi.XmlParamReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import v1.ErrorLogger;

public class OrderManager {
  //время последнего получения списка заказов
  public long lastRequestTime;

  public ArrayList<Object> buttons = new ArrayList<>();

  //заполнители в шаблонах
  public String bodyTemplate = "@BodyOrderTXT@";

  //алерт о снятом заказе
  public String cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>Данный заказ был снят!</font></b></p>";

  //массив указателей на записи о заказах
  public ArrayList<OrderInfo> orders = new ArrayList<>();

  public ArrayList<Object> timers = new ArrayList<>();

  public ArrayList<Object> payTypes = new ArrayList<>();

  //массив указателей на записи о заказах для вывода на экран
  public ArrayList<Object> displayedOrders;
  public ArrayList<Object> parsedOrders;

  public ArrayList<Object> archive;
  //контрольная сумма загруженного тарифа
  public long checkSum;
  public String checkSumText;

  //БСО
  public ArrayList<Object> bsoList;
  public long bsoChecksum;

  public ByteCodec binDecoder;

  public ArrayList<Object> assignedOrders;
  public OrderInfo currentOrder;
  public ActiveTariff currentTariff;
  public String currentOrderCode;
  public int count;
  public OrderDatabase database;
  public Context context;
  public String currentPhone;
  public int buttonCode;
  public String buttonStyle;
  public String buttonCaption;
  public String commentText;
  //индекс, с которого продолжается поиск интервалов тарифа
  public int itemCount;
  public Ringtone newOrderRingtone;
  public Ringtone arrivalRingtone;
  public Ringtone alertRingtone;
  public int currentIndex;
  //число запросов расстояния, ожидающих ответа
  public int pendingCount;
  public final Handler handler;
  public double curLat;
  public double curLon;
  public int curZoneId;
  public ManagementConfig callbackHolder;

  public class ButtonInfo {
    public int buttonId;
    public String key;
    public String htmlText;
  }

  public class Tariff {
    public ArrayList<TimeMoney> timeMoneys;
    public ArrayList<FixMoney> fixMoneys;
    public ArrayList<DistMoney> distMoneys;
    public ArrayList<ZoneCost> zoneCosts;
    public ArrayList<ServiceItem> payments;
    public String code = "0";
    public String name = "";
    public int isBoard = 0;
    public int count = 0;
    public int count2 = 0;
    public ArrayList<OptEquip> zones = new ArrayList<>();
    public int marginRoundId = 0;
    public String co = "";
  }

  /**
   * fromMinute and toMinute are inclusive. from >= to means the range wraps past midnight (see
   * findZone).
   */
  public class OptEquip {
    public int fromMinute;
    public int toMinute;
    public int mode;
    public ArrayList<TariffInfo> items;
  }

  /**
   * startMinute and endMinute follow the same inclusive wrap rule (see findDistMoney). Only items
   * with isNight and highBound both 0 are selectable there.
   */
  public class DistMoney {
    public String name;
    public int id;
    public double money;
    public int startMinute;
    public int endMinute;
    public long startTime;
    public long endTime;
    public int titleIndex;
    public double minuteStart;
    public double runLen;
    public double runStart;
    public int isNight;
    public int highBound;
    public int marginRoundId;
    public int flagActive;
    public int paramStartOnlyZone;
  }

  /**
   * Rebuilds displayedOrders from the Order children of msgXml; other children are skipped.
   * Returns true only if some order has is_disable 0 and findTariffByName returns null for its id.
   */
  public boolean parseOrdersXml(Element msgXml) {

    NodeList nodes = msgXml.getChildNodes();
    Node curNode;
    String nodeValue;
    int value;
    boolean hasNewItem = false;
    OrderPoint orderPoint;
    OrderPoint profile;

    // The pattern has no zone, so TimePodachi is read in the device's default time zone.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    //Record over time stamp
    System.currentTimeMillis();
    // Set before any parsing, so it is updated even when parsing then throws.
    lastRequestTime = System.currentTimeMillis();

    //копируем заказы массив для сравнения с текущими заказами
    parsedOrders.clear();
    for (int i = 0; i < nodes.getLength(); i++) {
      curNode = nodes.item(i);
      if (curNode.getNodeName().equals("Order")) {
        orderPoint = new OrderPoint();
        //ID
        nodeValue = curNode.getAttributes().getNamedItem("ID").getNodeValue();
        orderPoint.orderId = nodeValue;
        //ORDER INFO
        nodeValue = curNode.getAttributes().getNamedItem("OrderInfo").getNodeValue();
        orderPoint.orderInfo = nodeValue;
        //COMMENT
        try {
          nodeValue = curNode.getAttributes().getNamedItem("Comment").getNodeValue();
          orderPoint.comment = nodeValue;
        } catch (Exception e) {
        }

        //Время на подачу
        value = XmlParamReader.readValue(curNode, "NearestTime");
        orderPoint.nearestTime = value;
        //Время подачи
        try {
          // Text that does not match the pattern leaves pickupTime at its default.
          nodeValue = curNode.getAttributes().getNamedItem("TimePodachi").getNodeValue();
          Date date = format.parse(nodeValue);
          orderPoint.pickupTime = date.getTime();
        } catch (DOMException e) {
          e.printStackTrace();
        } catch (ParseException e) {
          e.printStackTrace();
        }

        //Lat
        nodeValue = curNode.getAttributes().getNamedItem("Lat").getNodeValue();
        // Parsed as float, which keeps about 7 significant digits. Non-numeric text throws
        // NumberFormatException out of the method.
        orderPoint.lat = Float.parseFloat(nodeValue);

        //Lon
        nodeValue = curNode.getAttributes().getNamedItem("Long").getNodeValue();
        orderPoint.lon = Float.parseFloat(nodeValue);

        //deadline
        orderPoint.deadlineMs = 0L;

        //short_info_param1
        try {
          nodeValue = curNode.getAttributes().getNamedItem("short_info_param1").getNodeValue();
          orderPoint.shortInfo1 = nodeValue;
        } catch (Exception e) {
        }
        //short_info_param2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("short_info_param2").getNodeValue();
          orderPoint.shortInfo2 = nodeValue;
        } catch (Exception e) {
        }
        //short_info_param3
        try {
          nodeValue = curNode.getAttributes().getNamedItem("short_info_param3").getNodeValue();
          orderPoint.shortInfo3 = nodeValue;
        } catch (Exception e) {
        }
        //name_client
        try {
          nodeValue = curNode.getAttributes().getNamedItem("name_client").getNodeValue();
          orderPoint.clientName = nodeValue;
        } catch (Exception e) {
        }
        //url
        try {
          nodeValue = curNode.getAttributes().getNamedItem("url").getNodeValue();
          orderPoint.url = nodeValue;
        } catch (Exception e) {
        }
        //good_order
        try {
          nodeValue = curNode.getAttributes().getNamedItem("good_order").getNodeValue();
          orderPoint.goodOrder = nodeValue;
        } catch (Exception e) {
        }
        //bad_order
        try {
          nodeValue = curNode.getAttributes().getNamedItem("bad_order").getNodeValue();
          orderPoint.badOrder = nodeValue;
        } catch (Exception e) {
        }
        //end_order
        try {
          nodeValue = curNode.getAttributes().getNamedItem("end_order").getNodeValue();
          orderPoint.endOrder = nodeValue;
        } catch (Exception e) {
        }
        //sys_name_pay
        try {
          nodeValue = curNode.getAttributes().getNamedItem("sys_name_pay").getNodeValue();
        } catch (Exception e) {
        }
        //backcolor_param1
        try {
          nodeValue = curNode.getAttributes().getNamedItem("backcolor_param1").getNodeValue();
          orderPoint.backColor1 = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //backcolor_param2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("backcolor_param2").getNodeValue();
          orderPoint.backColor2 = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //backcolor_param3
        try {
          nodeValue = curNode.getAttributes().getNamedItem("backcolor_param3").getNodeValue();
          orderPoint.backColor3 = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //backcolor_dop_comment1
        try {
          nodeValue = curNode.getAttributes().getNamedItem("backcolor_dop_comment1").getNodeValue();
          orderPoint.backColorDopComment1 = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //backcolor_dop_comment2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("backcolor_dop_comment2").getNodeValue();
          orderPoint.backColorDopComment2 = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //add_dop_comment1
        try {
          nodeValue = curNode.getAttributes().getNamedItem("add_dop_comment1").getNodeValue();
          orderPoint.addDopComment1 = nodeValue;
        } catch (Exception e) {
        }
        //add_dop_comment2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("add_dop_comment2").getNodeValue();
          orderPoint.addDopComment2 = nodeValue;
        } catch (Exception e) {
        }
        //bkg_color
        try {
          nodeValue = curNode.getAttributes().getNamedItem("bkg_color").getNodeValue();
          orderPoint.bkgColor = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //multi_addr
        try {
          nodeValue = curNode.getAttributes().getNamedItem("multi_addr").getNodeValue();
          orderPoint.multiAddr = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //is_disable
        try {
          // A non-numeric value lands in the same catch, so it is treated like a missing one and
          // the record is disabled.
          nodeValue = curNode.getAttributes().getNamedItem("is_disable").getNodeValue();
          orderPoint.isDisable = Integer.parseInt(nodeValue);
        } catch (Exception e) {
          orderPoint.isDisable = 1; //если это поле не указано - игнорим запись
        }

        //add_dop_comment2_1
        try {
          nodeValue = curNode.getAttributes().getNamedItem("add_dop_comment2_1").getNodeValue();
          orderPoint.addDopComment21 = nodeValue;
        } catch (Exception e) {
        }

        //add_dop_comment2_2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("add_dop_comment2_2").getNodeValue();
          orderPoint.addDopComment22 = nodeValue;
        } catch (Exception e) {
        }

        // A point found for this id carries the deadline, jams time, length and texts filled in by
        // earlier distance replies. Copying them keeps those values across list refreshes. A new
        // order that is disabled never sets the return flag.
        OrderPoint profile_ = findTariffByName(orderPoint.orderId);
        if (profile_ == null) {//заказа ещё нет в списке
          if (orderPoint.isDisable == 0) {
            hasNewItem = true;
          }
        } else {
          orderPoint.deadlineMs = profile_.deadlineMs;
          orderPoint.jamsTime = profile_.jamsTime;
          orderPoint.length = profile_.length;
          orderPoint.jamsText = profile_.jamsText;
          orderPoint.lenInfo = profile_.lenInfo;
        }

        parsedOrders.add(orderPoint);
      }
    }

    //Находим и добавляем УК заказам
    for (int i = 0; i < parsedOrders.size(); i++) {
      // routeFrom and routeTo are copied only when findProfileById finds the id; otherwise they
      // keep their defaults.
      if ((profile = findProfileById(((OrderPoint) parsedOrders.get(i)).orderId)) != null) {
        ((OrderPoint) parsedOrders.get(i)).routeFrom = profile.routeFrom;
        ((OrderPoint) parsedOrders.get(i)).routeTo = profile.routeTo;
      }
    }

    // The old list is replaced as a whole, so points absent from this response disappear from
    // display.
    for (int i = 0; i < displayedOrders.size(); i++) {
      displayedOrders.set(i, null);
    }
    if (displayedOrders.size() > 0) {
      displayedOrders.clear();
    }

    //Добавляем новые объекты
    displayedOrders.addAll(parsedOrders);

    for (int i = 0; i < parsedOrders.size(); i++) {
      parsedOrders.set(i, null);
    }
    if (parsedOrders.size() > 0) {
      parsedOrders.clear();
    }

    //разделитель
    for (int i = 0; i < displayedOrders.size(); i++) {
      if (((OrderPoint) displayedOrders.get(i)).nearestTime == 0) {
        orderPoint = new OrderPoint();
        orderPoint.kind = 2;
        displayedOrders.add(i, orderPoint);
        break;
      }
    }

    requestNearbyOrders();

    return hasNewItem;
  }

  /**
   * The database comes from the application object, so getApplicationContext() must return a
   * TMainClassApp.
   */
  public OrderManager(ManagementConfig config, Context context) {
    new ArrayList<>();
    displayedOrders = new ArrayList<>();
    parsedOrders = new ArrayList<>();
    archive = new ArrayList<>();
    checkSum = 0L;
    checkSumText = "0000";
    bsoList = new ArrayList<>();
    bsoChecksum = 0L;
    binDecoder = null;
    assignedOrders = new ArrayList<>();
    currentOrder = null;
    currentTariff = null;
    currentOrderCode = "";
    count = 0;
    database = null;
    this.context = null;
    currentPhone = "";
    buttonCode = 0;
    buttonStyle = "";
    buttonCaption = "";
    commentText = "";
    itemCount = 0;
    Pattern.compile("<[^>]*?>", 34);
    newOrderRingtone = null;
    arrivalRingtone = null;
    alertRingtone = null;
    currentIndex = 2;
    pendingCount = 0;
    handler = new Handler() {
      public long nextRefreshTime = System.currentTimeMillis() - 3000L;

      @Override
      public void handleMessage(Message msg) {
        Bundle values;
        String orderId;
        OrderInfo orderInfo;
        OrderPoint orderPoint;
        // Only arg1 == 2 is treated as a distance reply. Other messages return before pendingCount
        // changes.
        if (msg.arg1 != 2) {
          return;
        }
        values = msg.getData();

        // Decremented before the null check, so a reply without data still counts as answered.
        OrderManager.this.pendingCount--;
        if (values == null) {
          return;
        }
        // arg2 1 carries a result for UUID. orders is matched on details.uuid and displayedOrders
        // on orderId. Both are updated, and an id found in neither changes nothing.
        if (msg.arg2 == 1) {
          orderId = values.getString("UUID");
          //Ищем в заказах
          for (int i = 0; i < OrderManager.this.orders.size(); i++) {
            orderInfo = OrderManager.this.orders.get(i);
            if (orderInfo.details.uuid.equals(orderId)) {
              orderInfo.details.jamsTime = values.getDouble("jamsTime");
              orderInfo.details.length = values.getDouble("Len");
              orderInfo.details.deadlineMs = TimeUtil2.deadlineMillis(60);
              // The double is truncated toward zero before formatting, so 125.9 is formatted as
              // 125.
              orderInfo.details.jamsText = Clock.create().formatTime((int) orderInfo.details.jamsTime);
            }
          }

          //Ищем в заказах для вывода на экран
          for (int i = 0; i < OrderManager.this.displayedOrders.size(); i++) {
            orderPoint = (OrderPoint) OrderManager.this.displayedOrders.get(i);
            if (orderPoint.orderId.equals("" + orderId)) {
              orderPoint.jamsTime = values.getDouble("jamsTime");
              orderPoint.length = values.getDouble("Len");
              orderPoint.deadlineMs = TimeUtil2.deadlineMillis(60);
              orderPoint.jamsText = Clock.create().formatTime((int) orderPoint.jamsTime);
            }
          }
          // UI refresh runs at most once per 2000 ms. nextRefreshTime starts 3000 ms in the past,
          // so the first reply refreshes at once. Replies inside the window update data that shows
          // up at the next refresh. context must be a MainActivity or the cast throws
          // ClassCastException.
          if (nextRefreshTime < System.currentTimeMillis()) {
            ((MainActivity) OrderManager.this.context).refreshFragments();
            nextRefreshTime = System.currentTimeMillis() + 2000L;
          }
        }

        // arg2 3 forces configVersion to 0. Since arg2 cannot also be 1, at most one branch runs.
        if (msg.arg2 == 3) {
          //Сброс версии тарифа
          OrderManager.this.callbackHolder.configVersion = 0;
        }

        // Every arg1 2 reply with data, whatever its arg2, requests nearby orders again.
        OrderManager.this.requestNearbyOrders();
      }
    };
    curLat = 0.0;
    curLon = 0.0;
    curZoneId = 0;
    this.context = context;
    callbackHolder = config;
    binDecoder = new ByteCodec(context, 9);
    database = ((TMainClassApp) context.getApplicationContext()).database;
    // Each load step has its own try, so one failure does not skip the rest. loadNews and
    // initState are not guarded, so their exceptions leave the constructor.
    try {
      loadTariffs();
    } catch (Exception e) {
      // A tariff load failure zeroes checkSum without logging.
      checkSum = 0L;
    }
    try {
      loadOrders();
    } catch (Exception e) {
      ErrorLogger.log(e,
        android.support.v4.media.b_2.a("Ошибка загрузки заказов :"),
        "iTaxi_TMess");
    }
    try {
      loadSounds();
    } catch (Exception e) {
      ErrorLogger.log(e,
        android.support.v4.media.b_2.a("Ошибка загрузки звуковых событий :"),
        "iTaxi_TMess");
    }
    try {
      loadBso();
    } catch (Exception e) {
      ErrorLogger.log(e,
        android.support.v4.media.b_2.a("Ошибка загрузки БСО :"),
        "iTaxi_TMess");
    }
    loadNews();
    initState();
    try {
      loadStatuses();
    } catch (Exception e) {
      ErrorLogger.log(e,
        android.support.v4.media.b_2.a("Ошибка загрузки статусов:"),
        "iTaxi_TMess");
    }
    try {
      loadTransitions();
    } catch (Exception e) {
      ErrorLogger.log(e,
        android.support.v4.media.b_2.a("Ошибка загрузки переходов межуду статусами:"),
        "iTaxi_TMess");
    }
  }

  /**
   * Uses the given database and runs only the tariff, BSO, news and order loads, in that order,
   * each guarded. Sounds, statuses, transitions and initState are not loaded here.
   */
  public OrderManager(ManagementConfig config, Context context, OrderDatabase orderDatabase) {
    new ArrayList<>();
    displayedOrders = new ArrayList<>();
    parsedOrders = new ArrayList<>();
    archive = new ArrayList<>();
    checkSum = 0L;
    checkSumText = "0000";
    bsoList = new ArrayList<>();
    bsoChecksum = 0L;
    binDecoder = null;
    assignedOrders = new ArrayList<>();
    currentOrder = null;
    currentTariff = null;
    currentOrderCode = "";
    count = 0;
    database = null;
    this.context = null;
    currentPhone = "";
    buttonCode = 0;
    buttonStyle = "";
    buttonCaption = "";
    commentText = "";
    itemCount = 0;
    Pattern.compile("<[^>]*?>", 34);
    newOrderRingtone = null;
    arrivalRingtone = null;
    alertRingtone = null;
    currentIndex = 2;
    pendingCount = 0;
    // Same handler as in the first constructor; a change to one must be repeated in the other.
    handler = new Handler() {
      public long nextRefreshTime = System.currentTimeMillis() - 3000L;

      @Override
      public void handleMessage(Message msg) {
        Bundle values;
        String orderId;
        OrderInfo orderInfo;
        OrderPoint orderPoint;
        if (msg.arg1 != 2) {
          return;
        }
        values = msg.getData();

        OrderManager.this.pendingCount--;
        if (values == null) {
          return;
        }
        if (msg.arg2 == 1) {
          orderId = values.getString("UUID");
          //Ищем в заказах
          for (int i = 0; i < OrderManager.this.orders.size(); i++) {
            orderInfo = OrderManager.this.orders.get(i);
            if (orderInfo.details.uuid.equals(orderId)) {
              orderInfo.details.jamsTime = values.getDouble("jamsTime");
              orderInfo.details.length = values.getDouble("Len");
              orderInfo.details.deadlineMs = TimeUtil2.deadlineMillis(60);
              orderInfo.details.jamsText = Clock.create().formatTime((int) orderInfo.details.jamsTime);
            }
          }

          //Ищем в заказах для вывода на экран
          for (int i = 0; i < OrderManager.this.displayedOrders.size(); i++) {
            orderPoint = (OrderPoint) OrderManager.this.displayedOrders.get(i);
            if (orderPoint.orderId.equals("" + orderId)) {
              orderPoint.jamsTime = values.getDouble("jamsTime");
              orderPoint.length = values.getDouble("Len");
              orderPoint.deadlineMs = TimeUtil2.deadlineMillis(60);
              orderPoint.jamsText = Clock.create().formatTime((int) orderPoint.jamsTime);
            }
          }
          if (nextRefreshTime < System.currentTimeMillis()) {
            ((MainActivity) OrderManager.this.context).refreshFragments();
            nextRefreshTime = System.currentTimeMillis() + 2000L;
          }
        }

        if (msg.arg2 == 3) {
          //Сброс версии тарифа
          OrderManager.this.callbackHolder.configVersion = 0;
        }

        OrderManager.this.requestNearbyOrders();
      }
    };
    curLat = 0.0;
    curLon = 0.0;
    curZoneId = 0;
    this.context = context;
    callbackHolder = config;
    binDecoder = new ByteCodec(context, 9);
    database = orderDatabase;
    try {
      loadTariffs();
    } catch (Exception e) {
      checkSum = 0L;
      ErrorLogger.log(e,
        android.support.v4.media.b_2.a("Ошибка загрузки тарифов :"),
        "iTaxi_TMess");
    }
    try {
      loadBso();
    } catch (Exception e) {
      ErrorLogger.log(e,
        android.support.v4.media.b_2.a("Ошибка загрузки БСО :"),
        "iTaxi_TMess");
    }
    try {
      loadNews();
    } catch (Exception e) {
      ErrorLogger.log(e,
        android.support.v4.media.b_2.a("Ошибка загрузки новостей :"),
        "iTaxi_TMess");
    }
    try {
      loadOrders();
    } catch (Exception e) {
      ErrorLogger.log(e,
        android.support.v4.media.b_2.a("Ошибка загрузки заказов :"),
        "iTaxi_TMess");
    }
  }

  /**
   * Removes only the first displayed point with this id. orders, timers and the database are
   * untouched.
   */
  public void removeOrder(String orderId) {
    OrderPoint item;
    int index;
    for (index = 0; index < displayedOrders.size(); index++) {
      item = (OrderPoint) displayedOrders.get(index);
      if (item.orderId.equals(orderId)) {
        displayedOrders.remove(index);
        return;
      }
    }
  }

  //округление вниз до 2 знаков
  public final double roundDown2(double value) {
    // new BigDecimal(double) uses the exact binary value, so 1.15, stored just below 1.15, floors
    // to 1.14. Floor goes toward negative infinity, so -1.231 gives -1.24.
    return new BigDecimal(value).setScale(2, BigDecimal.ROUND_FLOOR).doubleValue();
  }

  //удаление позиций оборудования заказа с нулевым количеством
  public void removeEmptyEquipItems(String orderId) {
    OrderInfo orderInfo = findOrder(orderId);
    int i = 0;
    // i is not advanced after a removal because the next item shifts into slot i. Adjacent
    // zero-count items are therefore all removed. orderId must name a loaded order, since
    // findOrder's result is used directly.
    while (i < orderInfo.details.equipItems.size()) {
      TariffInfo item = (TariffInfo) orderInfo.details.equipItems.get(i);
      Log.d("iTaxi_TMess",
        android.support.v4.media.b_2.a("Удаление ").append(item.title)
          .toString());
      if (item.count == 0) {
        orderInfo.details.equipItems.remove(i);
        Log.d("iTaxi_TMess", "OK");
        continue;
      }
      i++;
    }
  }

  /**
   * Removes the first timer for this id and matching orders, then re-sorts, deletes the database
   * row and refreshes MainActivity. The row is deleted even when no order matched.
   */
  public void deleteOrder(String orderId) {
    int i = 0;
    for (int i1 = 0; i1 < timers.size(); i1++) {
      if (((VersionInfo) timers.get(i1)).orderId.equals(orderId)) {
        timers.remove(i1);
        break;
      }
    }
    for (; i < orders.size(); i++) {
      if (orders.get(i).details.uuid.equals(orderId)) {
        orders.remove(i);
      }
    }
    sortOrders();
    database.deleteOrder(orderId);
    ((MainActivity) context).refreshOrders();
  }

  //удаление заказа, только если он в статусе 8
  public void deleteCanceledOrder(String orderId) {
    int i = 0;
    for (int i1 = 0; i1 < timers.size(); i1++) {
      if (((VersionInfo) timers.get(i1)).orderId.equals(orderId)) {
        timers.remove(i1);
        break;
      }
    }
    for (; i < orders.size(); i++) {
      OrderInfo orderInfo = orders.get(i);
      if (orderInfo.details.uuid.equals(orderId) && orderInfo.details.stateCode == 8) {
        orders.remove(i);
      }
    }
    sortOrders();
    database.deleteOrder(orderId);
    ((MainActivity) context).refreshOrders();
  }

  //округление вверх до 3 знаков
  public final double roundUp3(double value) {
    // ROUND_UP rounds away from zero on the exact binary value. 1.2341 gives 1.235 and -1.2341
    // gives -1.235. 0.1, stored slightly above 0.1, gives 0.101.
    return new BigDecimal(value).setScale(3, BigDecimal.ROUND_UP).doubleValue();
  }

  //разбор истории чата заказа (XML <mdv> или JSON)
  public void refreshChat(String data) {
    try {
      int indexOf = data.indexOf("<mdv");
      int i = 0;
      // Any "<mdv" anywhere in data selects the XML path; everything else is parsed as JSON. A
      // JSON syntax error is caught at the end and only logged.
      if (indexOf != -1) {
        InputSource source = new InputSource();
        source.setCharacterStream(new StringReader(data));
        Document document;
        try {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          //запрет DOCTYPE (внешних сущностей), если парсер это поддерживает
          try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          } catch (ParserConfigurationException e) {
            factory.setExpandEntityReferences(false);
          }
          document = factory.newDocumentBuilder().parse(source);
        } catch (SAXException e) {
          e.printStackTrace();
          Log.d("iTaxi_RefreshChat", "Err XML: " + data);
          return;
        } catch (IOException e) {
          e.printStackTrace();
          Log.d("iTaxi_RefreshChat", "ErrXML2 " + data);
          return;
        } catch (ParserConfigurationException e) {
          e.printStackTrace();
          Log.d("iTaxi_RefreshChat", "ErrXML3 " + data);
          return;
        }
        Element documentElement = document.getDocumentElement();
        NodeList childNodes = documentElement.getChildNodes();
        OrderInfo orderInfo = findOrder(documentElement.getAttribute("orderid"));
        // The chat is replaced only when orderid names a loaded order; otherwise the stored
        // messages stay as they were.
        if (orderInfo != null) {
          orderInfo.details.chatMessages.clear();
          // A child without who or id attributes ends the loop through the outer catch, and
          // messages added before it remain in the list.
          for (; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            // who is true only for the text "true" in any letter case; every other value is false.
            ChatMessage message = new ChatMessage(Boolean.parseBoolean(node.getAttributes().getNamedItem("who")
              .getNodeValue()), node.getTextContent(),
              Long.parseLong(node.getAttributes().getNamedItem("id").getNodeValue()));
            try {
              message.time = node.getAttributes().getNamedItem("time_msg").getNodeValue();
            } catch (Exception e) {
            }
            try {
              message.userName = node.getAttributes().getNamedItem("user_name").getNodeValue();
            } catch (Exception e) {
            }
            orderInfo.details.chatMessages.add(message);
          }
        }
      } else {
        JSONObject object = new JSONObject(data);
        // These keys are read only to require them. A missing one throws JSONException before the
        // chat is cleared.
        object.getString("result");
        object.getString("err_txt");
        object.getString("cmd");
        OrderInfo orderInfo = findOrder(object.getString("orderid"));
        if (orderInfo != null) {
          orderInfo.details.chatMessages.clear();
          // items is taken as text and parsed again, so it may arrive as an array or as a string
          // containing one.
          JSONArray array = new JSONArray(object.getString("items"));
          for (; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            ChatMessage message = new ChatMessage(jsonObject.getBoolean("who"), jsonObject.getString("msg"),
              Long.parseLong(jsonObject.getString("id")));
            // Unlike the XML path, time_msg and user_name are required here. A missing one ends
            // the loop with the earlier messages kept.
            message.time = jsonObject.getString("time_msg");
            message.userName = jsonObject.getString("user_name");
            try {
              orderInfo.details.chatMessages.add(message);
            } catch (Exception e) {
            }
          }
        }
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("iTaxi_RefreshChat", "Err4 " + data);
      return;
    }
  }

  //поиск интервала, в который попадает минута (интервал может переходить через полночь);
  //поиск продолжается с индекса itemCount
  public final DistMoney findDistMoney(Tariff tariff, int minute) {
    // The cursor stays at the matched index rather than moving past it, so a second call with the
    // same minute returns the same item. When nothing matches, it stays at the last index tried.
    // findZone moves the same cursor, so it starts wherever this method stopped. A fresh scan over
    // the whole list needs itemCount set back to 0 first.
    for (int i1 = itemCount; i1 < tariff.distMoneys.size(); i1++) {
      itemCount = i1;
      DistMoney item = tariff.distMoneys.get(i1);
      int start = item.startMinute;
      int end = item.endMinute;
      // Both bounds are inclusive. When start >= end the interval wraps: with start 1320 and end
      // 360, minutes 30 and 1400 match and minute 600 does not. Equal bounds take the wrapping
      // branch and match every minute.
      if (start < end) {
        // Items whose isNight or highBound is non-zero are never returned, in either branch.
        if (start <= minute && end >= minute && item.isNight == 0 && item.highBound == 0) {
          return item;
        }
      } else if ((start <= minute || end >= minute) && item.isNight == 0 && item.highBound == 0) {
        return item;
      }
    }
    return null;
  }

  //поиск зоны, в которую попадает минута (зона может переходить через полночь);
  //поиск продолжается с индекса itemCount
  public final OptEquip findZone(Tariff tariff, int minute) {
    // The cursor rules are the same as in findDistMoney: the cursor is kept at the match, is
    // shared, and is never reset here. There is no flag filter, so the first zone covering the
    // minute from the cursor onward wins.
    for (int i1 = itemCount; i1 < tariff.zones.size(); i1++) {
      itemCount = i1;
      OptEquip zone = tariff.zones.get(i1);
      int from = zone.fromMinute;
      int to = zone.toMinute;
      // Bounds are inclusive. from >= to wraps past midnight, and equal bounds match every minute.
      if (from < to) {
        if (from <= minute && to >= minute) {
          return zone;
        }
      } else if (from <= minute || to >= minute) {
        return zone;
      }
    }
    return null;
  }
}
