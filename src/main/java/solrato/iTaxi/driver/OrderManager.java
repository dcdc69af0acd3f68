/*
 * Keeps a taxi driver's orders, their countdown timers, queued text messages and the tariff
 * tables, and turns them into status buttons, sounds, route requests and a priced receipt. Tariffs
 * come from XML in shared preferences and from the database (loadTariffs, then reloadTariffs), and
 * orders and messages come from OrderDatabase. Server updates arrive through upsertJob,
 * onStatusChanged, updateOrderState, handleEvent and the two offer-list parsers. orders and timers
 * are parallel lists tied only by the order id text, and refresh saves orders after most changes
 * while also starting route requests whose replies return through handler. updateOrderStates runs
 * once per tick and adds time and distance to each order's extra records, and buildReceipt prices
 * an order from those records and its tariff. The segment lookups share the itemCount cursor, so
 * each loop over them must reset it to 0 first and advance it past each hit; several methods cast
 * context to MainActivity.
 */
package solrato.iTaxi.driver;

import android.util.Base64;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import app.lifecycle.ByteCodec;
import app.taxi.AccountInfo;
import app.taxi.AddressPoint;
import app.taxi.AppConfig;
import app.taxi.ChatMessage;
import app.taxi.Clock;
import app.taxi.ConfigEntry;
import app.taxi.DbLogger;
import app.taxi.ExceptionLogger;
import app.taxi.GeoPoint;
import app.taxi.HandMoneyOptions;
import app.taxi.KeyValue;
import app.taxi.LabelEntry;
import app.taxi.LabelInfo;
import app.taxi.ManagementConfig;
import app.taxi.MenuNode;
import app.taxi.OrderData;
import app.taxi.OrderDetails;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.OrderPoint;
import app.taxi.RouteCalcTask;
import app.taxi.RouteInfo;
import app.taxi.ServiceItem;
import app.taxi.StatusHolder;
import app.taxi.StatusInfo;
import app.taxi.StringRecord;
import app.taxi.TariffData;
import app.taxi.TariffInfo;
import app.taxi.TimeUtil;
import app.taxi.TimeoutCalculator;
import app.taxi.TripRecord;
import app.taxi.VersionInfo;
import app.taxi.XmlIntReader;
import app.taxi.XmlParamReader;
import solrato.iTaxi.R;

/**
 * OrderManager keeps the loaded orders and tariff data and builds a receipt for one order at a
 * time. context must be set before buildReceipt is called, because every printed label is read
 * from its resources.
 * Holds the driver's active orders and runs the per-tick state update over them. The public lists
 * other than orders are not touched here.
 */
public class OrderManager {
	/**
	 * A status button, either read from the status configuration by loadStatuses or built by
	 * getButtonInfo as a default. buttonId is the status code, key is the caption shown, and
	 * htmlText is a style name that resolveButton copies into buttonStyle.
	 */
	public class ButtonInfo {
		public int buttonId;
		public String key;
		public String htmlText;
	}
	/**
	 * One status transition read by loadTransitions. resolveButton picks the first slot whose
	 * mainStatus equals the pressed button's status, then takes toStatus1 for action 1 or
	 * toStatus2 for action 2 as the next status.
	 */
	public class ButtonSlot {
		public int mainStatus;
		public int toStatus1;
		public int toStatus2;
	}
	public class RateLevel {
		public int id;
		public String name;
		public int level;
		public double value;
		public int code;
		public int flag = 1;
		public int count = 0;
		public int count2 = 0;
		public int kind = 0;
		public double ratio = 0.0;
	}
	/**
	 * One surcharge from a <DSC Name=".." TD=type Money=threshold Val=value > tag of the order comment
	 * (buildReceipt): type 1 fixed sum, 2 percent of the sum above threshold, 3 added to the initial sum.
	 */
	public class ExtraCharge {
		public String name;
		public int type;
		public double threshold;
		public double value;
	}
	// фиксированные суммы по времени в группе тарифа
	public class FixMoney {
		public String name;
		public double amount;
		/**
		 * flagActive decides how buildReceipt uses amount. 0 adds amount to the sum when the
		 * order's minute falls inside the window, 1 raises the sum to amount as a minimum, and 2
		 * adds amount as a percent of the running sum when typePayId matches the order's pay type.
		 * startMinute and endMinute are inclusive minutes of the day, and the window wraps past
		 * midnight when start is not below end.
		 */
		public int flagActive;
		public int startMinute;
		public int endMinute;
		public long startTime;
		public long endTime;
		/**
		 * Read from TypePay_ID and set to 0 when the attribute is missing or not a number; only
		 * flagActive 2 entries compare it.
		 */
		public int typePayId = 0;
	}
	// цена по времени в группе тарифа
	public class TimeMoney {
		/**
		 * amount is the free part subtracted from the source minutes, minuteLen caps the billed
		 * minutes and minuteCost is the price per minute. flagActive picks which minutes are
		 * billed.
		 * amount is read from StartMinute; blocked and closed hold ZoneIn_ID and ZoneNotIn_ID.
		 * marginRoundMoneyId is 0 when its attribute is absent.
		 */
		public String name;
		/**
		 * id appears in the MDTI tokens of the receipt code and is copied into TripRecord.count by
		 * fillOrderItems, so an order's record can be traced back to this segment.
		 */
		public int id;
		public double minuteCost;
		public double amount;
		public int startMinute;
		public int endMinute;
		public long startTime;
		public long endTime;
		/**
		 * flagActive selects which minutes buildReceipt bills: 0 the ride minutes, 1 the moving
		 * time, 2 the stopped time, 3 and 8 the paid waiting, and 10 the time since pickup; 4
		 * feeds extra waiting into the ride minutes first. Types 6 and 7, and entries tied to a
		 * zone, become per-order records in fillOrderItems instead.
		 */
		public int flagActive;
		public double minuteLen;
		/**
		 * level is the start minute of the day and endMinute the end minute, both inclusive, with
		 * wrap past midnight when level is not below endMinute. fillOrderItems copies them into
		 * TripRecord.rank and TripRecord.level.
		 */
		public int level;
		public int closed;
		public int blocked;
		/**
		 * Copied into the record's flag. updateOrderStates, when isDriverBusy is true, keeps
		 * timing a zone record only when this flag is 1, without checking the position.
		 */
		public int useNotGps;
		public int marginRoundId;
		public int marginRoundMoneyId;
	}
	// цена по пробегу в группе тарифа
	public class DistMoney {
		/**
		 * Only entries with flagActive 0 are charged. runStart and minuteStart are kilometres and
		 * minutes that must be reached first, with 0 meaning no threshold. runLen caps the charged
		 * kilometres, marginRoundId rounds them, and a non-zero marginRoundMoneyId rounds the
		 * money.
		 * isNight and highBound hold ZoneIn_ID and ZoneNotIn_ID. marginRoundMoneyId is 0 when its
		 * attribute is absent.
		 * startMinute and endMinute follow the same inclusive wrap rule (see findDistMoney). Only items
		 * with isNight and highBound both 0 are selectable there.
		 */
		public String name;
		/**
		 * id appears in the receipt's MDTI tokens and is copied into TripRecord.count for
		 * zone-bound mileage records.
		 */
		public int id;
		public double money;
		public int startMinute;
		public int endMinute;
		public long startTime;
		public long endTime;
		public int flagActive;
		public double minuteStart;
		public double runLen;
		public double runStart;
		/**
		 * Copied into the record's flag by fillOrderItems. buildReceipt then charges zone mileage
		 * when the record's own distance exceeds runStart for flag 0, or when the whole trip
		 * distance exceeds it for flag 1.
		 */
		public int paramStartOnlyZone;
		public int highBound;
		public int isNight;
		public int marginRoundId;
		public int marginRoundMoneyId;
	}
	// оборудование и программы в группе тарифа
	/**
	 * sope comes from SOPE; fromMinute and endIndex are derived from StartTime and EndTime, and
	 * stay 0 on a parse failure.
	 * fromMinute and endIndex are inclusive. from >= to means the range wraps past midnight (see
	 * findZone).
	 */
	public class OptEquip {
		public int sope;
		public int fromMinute;
		public int endIndex;
		/**
		 * Equipment entries from the block's child tags: id from ID, rate from M, limit from P,
		 * level from DA (1 when absent) and flag from AE (0 when absent).
		 */
		public ArrayList<TariffInfo> items;
	}
	/**
	 * One zone price from a ZoneCost child: zoneId from Z_ID and P1, P2, P3 into firstParam, p2
	 * and p3. fillOrderItems turns it into a code-2 record with distance = firstParam, maxFare =
	 * p2 and minFare = p3, and buildReceipt charges distance plus minFare per km above maxFare.
	 */
	public class ZonePoint {
		public double firstParam;
		public double p2;
		public double p3;
		public int zoneId;
		public int marginRoundId = 0;
	}
	/**
	 * A time-bounded set of zone prices. kind holds the start minute of the day and endMinute the
	 * end minute, both from StartTime and EndTime; flagActive is copied into each record's seats.
	 */
	public class ZoneCost {
		public String caption;
		public int id;
		public int flagActive;
		public int kind;
		public int endMinute;
		public ArrayList<ZonePoint> points;
	}
	// класс тариф
	public class Tariff {
		public ArrayList<FixMoney> fixMoneys;
		public ArrayList<TimeMoney> timeMoneys;
		public ArrayList<DistMoney> distMoneys;
		public ArrayList<ZoneCost> zoneCosts;
		public ArrayList<ServiceItem> payments;
		/**
		 * Holds the tariff's ID attribute. findGroupById and fillOrderItems match it against an
		 * order's orderNote with equals, so the comparison is exact text.
		 */
		public String code = "0";
		public String name = "";
		/**
		 * collectFlaggedStages lists only tariffs whose isBoard is 1.
		 */
		public int isBoard = 0;
		public int count = 0;// бесплатные минуты ожидания при priority == 1
		public int count2 = 0;// бесплатные минуты ожидания в остальных случаях
		/**
		 * OptEquip blocks in document order; findZone returns the first block whose window holds
		 * the given minute, starting from itemCount.
		 */
		public ArrayList<OptEquip> zones = new ArrayList<>();
		public int marginRoundId = 0;// тип округления итоговой суммы
		public String co = "";
	}
	/**
	 * A polygon decoded from BinData. The two arrays always have the same length, and isInZone
	 * treats latitudes as the latitude axis and lats as the longitude axis.
	 */
	public class ControlZone {
		public int id;
		public double[] lats;
		public double[] latitudes;
		public String name;
	}
	/**
	 * A rounding rule applied by roundPrice: roundingMode 1 rounds up to a multiple of param, 2
	 * rounds down to a multiple, and 3 rounds to the nearest multiple.
	 */
	public class MarginRound {
		public int id;
		public int roundingMode;
		public double param;
	}
	/**
	 * A payment type from the TypePay section; id is matched against an order's clientId
	 * throughout.
	 */
	public class TypePay {
		// Идентификатор ТРР
		public int id;
		/**
		 * Read from ShowCalc; getTariffIndex returns it for the pay type of an order.
		 */
		public int code;
		// Название ТРР.
		public String label;
		/**
		 * 100000 when the attribute is missing. upsertJob copies it into a new order's discount,
		 * and getDistanceRate returns it.
		 */
		public double maxMoneyPay;
		// Использовать картридер
		public int useCardReader;
		// ТРР является базовой.
		public int isBase = 1;
		public int payId1 = 0;
		public int payId2 = 0;
		public int valueTypePayId1 = 0;
		public double surcharge = 0.0;
	}

	/**
	 * A quiet-until time. Each play method moves it ahead with TimeUtil.deadlineMillis, and
	 * refreshTimerState only replays the income sound once the current time has passed it.
	 */
	public long lastUpdate;
	//заполнители в шаблонах
	public String bodyTemplate = "@BodyOrderTXT@";
	//алерт о снятом заказе
	public String cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>Данный заказ был снят!</font></b></p>";
	/**
	 * StatusHolder entries for queued messages. queueMessage appends one together with a code-2
	 * timer, and refreshTimerState removes both when the timer expires.
	 */
	public ArrayList<Object> activeOrders = new ArrayList<>();
	// массив заказов
	public ArrayList<OrderInfo> orders = new ArrayList<>();
	/**
	 * VersionInfo entries: code 1 follows an order and code 2 a queued message, with the id in
	 * text. startMs is the expiry time, endMs the ring time, and status 0, 1 or 2 selects how
	 * refreshTimerState shows and expires the entry; several methods lock on this list.
	 */
	public ArrayList<Object> timers = new ArrayList<Object>();
	/**
	 * TypePay entries from the tariff XML, looked up by id for names, limits and ShowCalc codes.
	 */
	public ArrayList<Object> payTypes = new ArrayList<Object>();
	/**
	 * Tariff entries. loadTariffs appends them and reloadTariffs inserts them at the front, so
	 * findGroupById returns a reloaded tariff before a loaded one with the same code.
	 */
	public ArrayList<Object> tariffs = new ArrayList<>();
	/**
	 * ControlZone polygons used by isInZone and getZoneName.
	 */
	public ArrayList<Object> controlZones = new ArrayList<>();
	/**
	 * MarginRound rules used by roundPrice and looked up by findZone(int).
	 */
	public ArrayList<Object> marginRounds = new ArrayList<>();
	/**
	 * TariffInfo equipment names from Opt_Equipment. applyRouteStates copies them as defaults, and
	 * buildReceipt takes item titles from here through findWaypointById.
	 */
	public ArrayList<Object> bonuses = new ArrayList<>();
	/**
	 * LabelEntry records rebuilt by parseRecords.
	 */
	public ArrayList<Object> history = new ArrayList<>();
	public ArrayList<Object> archive = new ArrayList<>();
	public ArrayList<Object> buttons = new ArrayList<>();
	//массив указателей на записи о заказах для вывода на экран
	public ArrayList<Object> displayedOrders;
	/**
	 * Scratch list used while a server offer list is parsed; its rows move into displayedOrders
	 * and it is emptied again.
	 */
	public ArrayList<Object> parsedOrders;
	/**
	 * Transitions from loadTransitions, read by resolveButton.
	 */
	public ArrayList<Object> buttonSlots = new ArrayList<>();
	/**
	 * RouteInfo zone rows rebuilt by parseZones.
	 */
	public ArrayList<Object> spareOrders = new ArrayList<>();
	//Список текстовых сообщений
	public ArrayList<Object> assignedOrders;
	/**
	 * Set by refreshTimerState to the order behind the timer being shown, and null when the shown
	 * timer does not belong to an order.
	 */
	public OrderInfo currentOrder;
	/**
	 * Set by refreshTimerState to the message holder behind a code-2 timer, and null otherwise.
	 */
	public StatusHolder currentTariff;
	/**
	 * Text of the shown timer: a countdown, or the clock time when nothing is counting down. count
	 * holds its colour as an ARGB int.
	 */
	public String currentOrderCode;
	public int count;
	public OrderDatabase database;
	public Context context;
	/**
	 * Filled from AppConfig.lastValue the first time requestNearbyOrders runs and sent with every
	 * route request.
	 */
	public String currentPhone;
	/**
	 * Outputs of resolveButton: buttonCode is the next status, buttonStyle and buttonCaption are
	 * its style and caption, and commentText holds the label of a matched order review.
	 */
	public String buttonStyle;
	public String buttonCaption;
	public String commentText;
	public int buttonCode;
	/**
	 * itemCount is shared state. applyRouteStates resets and advances it, and findLegAt reads and
	 * updates it.
	 */
	//индекс, с которого продолжается поиск интервалов тарифа
	public int itemCount;
	/**
	 * Each play method keeps its own Ringtone and starts a new one only when its last one has
	 * stopped: playNewOrderSound uses arrivalRingtone, playOnChangeStatusSound uses
	 * newOrderRingtone and playIncomeOrderSound uses alertRingtone. stopRingtones stops all three.
	 */
	public Ringtone newOrderRingtone;
	public Ringtone arrivalRingtone;
	public Ringtone alertRingtone;
	/**
	 * Upper limit on unanswered route requests while displayed offers are being requested; both
	 * constructors set it to 2.
	 */
	public int currentIndex;
	//число запросов расстояния, ожидающих ответа
	public int pendingCount;
	public final Handler handler;
	/**
	 * Driver position used as the start of route requests. updateOrderStates takes its own
	 * coordinates instead of these.
	 */
	public double longitude;
	public double latitude;
	/**
	 * requestNearbyOrders sends nothing unless this is 1 to 5, or 7 with a nonzero longitude; it
	 * is also sent with each request.
	 */
	public int gpsStatus;
	public int curZoneId;
	/**
	 * Shared configuration: configVersion 0 stops route requests, and autoOnTaxometer decides
	 * whether status 4 switches an order's serviceCode to 1.
	 */
	public ManagementConfig callbackHolder;
	// код байтовый декодер
	public ByteCodec byteCodec;
	/**
	 * Time of the last parseZones call.
	 */
	public long lastTick;
	//время последнего получения списка заказов
	public long lastRequestTime;
	//контрольная сумма загруженного тарифа
	public long checkSum;
	/**
	 * The CheckSumm attribute as text, kept alongside the parsed checkSum.
	 */
	public String checkSumText;
	//БСО
	public ArrayList<Object> bsoList;
	/**
	 * Checksum of the stored Bso list, kept in the BSOCheckSumm preference.
	 */
	public long bsoChecksum;

	/**
	 * Button and status codes used by getButtonInfo; resolveButton uses the same numbers in its
	 * built-in rules.
	 */
	public static final int BUTTON_NONE						= -1;
	public static final int BUTTON_INFO                     = 1000;
	public static final int BUTTON_ACCEPT                   = 1001;
	public static final int BUTTON_EXECUTED                 = 1;
	public static final int BUTTON_ARRIVAL                  = 2;
	public static final int BUTTON_EXEC_THANKS              = 3;
	public static final int BUTTON_EXECUTING				= 4;
	public static final int BUTTON_REJECT                   = 100;
	public static final int BUTTON_DECLINE                  = 101;
	public static final int BUTTON_REJECT2                  = 102;
	public static final int BUTTON_DECLINE2                 = 103;
	public static final int BUTTON_PRETENDENT				= 110;
	public static final int BUTTON_PRETENDENT2				= 111;
	public static final int BUTTON_POSTER					= 3000;

  /**
   * Builds the manager for an activity: every field starts empty, handler is created, then
   * tariffs, orders, sound events, BSO, messages, pending messages, statuses and transitions are
   * loaded in that order. The application context must be a TMainClassApp, because the database is
   * taken from it.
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
    byteCodec = null;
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
    // At most two displayed-offer route requests may be outstanding at once.
    currentIndex = 2;
    pendingCount = 0;
    // Created with the no-argument constructor, so it is bound to the Looper of the constructing
    // thread. It is handed to each RouteCalcTask, and messages with arg1 2 are taken as route
    // replies.
    handler = new Handler() {
      // Limits screen refreshes to one per two seconds; starting three seconds in the past lets
      // the first reply refresh at once.
      public long nextRefreshTime = System.currentTimeMillis() - 3000L;

      @Override
      public void handleMessage(Message msg) {
        Bundle values;
        String orderId;
        OrderInfo orderInfo;
        OrderPoint orderPoint;
        // Messages with any other arg1 are ignored and do not change pendingCount.
        if (msg.arg1 != 2) {
          return;
        }
        values = msg.getData();

        // Every reply, even one without data, frees one slot of the request limit checked in
        // requestNearbyOrders.
        OrderManager.this.pendingCount--;
        if (values == null) {
          return;
        }
        // arg2 1 carries a result for UUID. orders is matched on details.orderId and displayedOrders
        // on orderId. Both are updated, and an id found in neither changes nothing.
        if (msg.arg2 == 1) {
          orderId = values.getString("UUID");
          //Ищем в заказах
          for (int i = 0; i < OrderManager.this.orders.size(); i++) {
            orderInfo = OrderManager.this.orders.get(i);
            if (orderInfo.details.orderId.equals(orderId)) {
              // jamsTime and Len are stored on every order whose id matches, not only the first.
              orderInfo.details.jamsTime = values.getDouble("jamsTime");
              orderInfo.details.length = values.getDouble("Len");
              // Moves this order's next route request to TimeUtil.deadlineMillis(60), so
              // requestNearbyOrders leaves it alone until then.
              orderInfo.details.orderTime = TimeUtil.deadlineMillis(60);
              // formatDuration takes seconds, so jamsTime is treated as seconds and truncated;
              // 3725.7 becomes "01:02:05".
              orderInfo.details.jamsText = formatDuration((int) orderInfo.details.jamsTime);
            }
          }

          //Ищем в заказах для вывода на экран
          for (int i = 0; i < OrderManager.this.displayedOrders.size(); i++) {
            orderPoint = (OrderPoint) OrderManager.this.displayedOrders.get(i);
            // The id is compared as text, so a missing UUID is compared as the string "null".
            if (orderPoint.orderId.equals("" + orderId)) {
              orderPoint.jamsTime = values.getDouble("jamsTime");
              orderPoint.length = values.getDouble("Len");
              orderPoint.deadlineMs = TimeUtil.deadlineMillis(60);
              orderPoint.jamsText = formatDuration((int) orderPoint.jamsTime);
            }
          }
          // Only a reply that carried a route result can refresh the screen.
          if (nextRefreshTime < System.currentTimeMillis()) {
            ((MainActivity) OrderManager.this.context).refreshFragments();
            nextRefreshTime = System.currentTimeMillis() + 2000L;
          }
        }

        if (msg.arg2 == 3) {
          //Сброс версии тарифа
          OrderManager.this.callbackHolder.configVersion = 0;
        }

        // Each reply with data starts the next round of route requests, so requests chain for as
        // long as replies keep arriving and configVersion is not 0.
        OrderManager.this.requestNearbyOrders();
      }
    };
    latitude = 0.0;
    longitude = 0.0;
    curZoneId = 0;
    this.context = context;
    callbackHolder = config;
    byteCodec = new ByteCodec(context, Base64.URL_SAFE | Base64.NO_PADDING);
    // The database object is shared with the application rather than created here.
    database = ((TMainClassApp) context.getApplicationContext()).dbHelper;
    // Each load step has its own try, so one failure does not skip the rest. reloadMessages and
    // syncNewOrders are not guarded, so their exceptions leave the constructor.
    try {
      loadTariffs();
    } catch (Exception e) {
      // A tariff load failure only resets checkSum to 0; no log entry is written in this
      // constructor.
      checkSum = 0L;
    }
    try {
      loadOrders();
    } catch (Exception e) {
      ExceptionLogger.appendAndLog(e,
        new StringBuilder("Ошибка загрузки заказов :"),
        "iTaxi_TMess");
    }
    try {
      loadSoundEvents();
    } catch (Exception e) {
      ExceptionLogger.appendAndLog(e,
        new StringBuilder("Ошибка загрузки звуковых событий :"),
        "iTaxi_TMess");
    }
    try {
      loadBso();
    } catch (Exception e) {
      ExceptionLogger.appendAndLog(e,
        new StringBuilder("Ошибка загрузки БСО :"),
        "iTaxi_TMess");
    }
    // Runs before the guarded status loads, so a failure here leaves the constructor and the
    // status and transition loads do not run.
    reloadMessages();
    syncNewOrders();
    try {
      loadStatuses();
    } catch (Exception e) {
      ExceptionLogger.appendAndLog(e,
        new StringBuilder("Ошибка загрузки статусов:"),
        "iTaxi_TMess");
    }
    try {
      loadTransitions();
    } catch (Exception e) {
      ExceptionLogger.appendAndLog(e,
        new StringBuilder("Ошибка загрузки переходов межуду статусами:"),
        "iTaxi_TMess");
    }
  }

  /**
   * Uses the given database and runs only the tariff, BSO, news and order loads, in that order,
   * each guarded. Sounds, statuses, transitions and syncNewOrders are not loaded here.
   */
  public OrderManager(ManagementConfig config, Context context, OrderDatabase orderDatabase) {
    // The manager built here has handler and lists like the first constructor but takes its
    // database from the caller.
    new ArrayList<>();
    displayedOrders = new ArrayList<>();
    parsedOrders = new ArrayList<>();
    archive = new ArrayList<>();
    checkSum = 0L;
    checkSumText = "0000";
    bsoList = new ArrayList<>();
    bsoChecksum = 0L;
    byteCodec = null;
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
    // Same reply handling as in the first constructor: route results update orders and displayed
    // offers, arg2 3 resets configVersion, and each reply with data starts the next round of
    // requests.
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
            if (orderInfo.details.orderId.equals(orderId)) {
              orderInfo.details.jamsTime = values.getDouble("jamsTime");
              orderInfo.details.length = values.getDouble("Len");
              orderInfo.details.orderTime = TimeUtil.deadlineMillis(60);
              orderInfo.details.jamsText = formatDuration((int) orderInfo.details.jamsTime);
            }
          }

          //Ищем в заказах для вывода на экран
          for (int i = 0; i < OrderManager.this.displayedOrders.size(); i++) {
            orderPoint = (OrderPoint) OrderManager.this.displayedOrders.get(i);
            if (orderPoint.orderId.equals("" + orderId)) {
              orderPoint.jamsTime = values.getDouble("jamsTime");
              orderPoint.length = values.getDouble("Len");
              orderPoint.deadlineMs = TimeUtil.deadlineMillis(60);
              orderPoint.jamsText = formatDuration((int) orderPoint.jamsTime);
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
    latitude = 0.0;
    longitude = 0.0;
    curZoneId = 0;
    this.context = context;
    callbackHolder = config;
    byteCodec = new ByteCodec(context, Base64.URL_SAFE | Base64.NO_PADDING);
    // The caller's database is used, so this constructor does not need a TMainClassApp.
    database = orderDatabase;
    try {
      loadTariffs();
    } catch (Exception e) {
      checkSum = 0L;
      ExceptionLogger.appendAndLog(e,
        new StringBuilder("Ошибка загрузки тарифов :"),
        "iTaxi_TMess");
    }
    try {
      loadBso();
    } catch (Exception e) {
      ExceptionLogger.appendAndLog(e,
        new StringBuilder("Ошибка загрузки БСО :"),
        "iTaxi_TMess");
    }
    try {
      reloadMessages();
    } catch (Exception e) {
      ExceptionLogger.appendAndLog(e,
        new StringBuilder("Ошибка загрузки новостей :"),
        "iTaxi_TMess");
    }
    try {
      loadOrders();
    } catch (Exception e) {
      ExceptionLogger.appendAndLog(e,
        new StringBuilder("Ошибка загрузки заказов :"),
        "iTaxi_TMess");
    }
  }

	/**
	 * Deletes each cached configuration file whose UUID is missing from oidlist and returns true
	 * when at least one was deleted. Each id is found by a linear scan of oidlist, so the cost
	 * grows with the product of the two sizes. An exception ends the pass and is logged; deletions
	 * made before it stay done.
	 */
	public boolean removeUnlistedOrderIds(ArrayList<String> oidlist) {
		boolean changed = false;
		try {
			ArrayList<String> oids = database.getConfigUuids();
			// the index only advances when the current id is kept
			for (int i=0; i < oids.size(); ) {
				boolean retVal = false;
				String oid = oids.get(i);
				for (int j=0; j < oidlist.size(); j++) {
					String nextID = oidlist.get(j);
					if (nextID.equals(oid)) {
						retVal = true;
						break;
					}
				}
				if (!retVal) {
					// The file is removed from the database first, then from the local list, which
					// is not used after the loop.
					database.deleteConfFile(oids.get(i));
					oids.set(i, null);
					oids.remove(i);
					changed = true;
				} else {
					i++;
				}
			}
		} catch (Exception ex) {
			ExceptionLogger.appendAndLog(ex, new StringBuilder("Ошибка "), "iTaxi_TMess");
		}
		return changed;
	}

	/**
	 * Удаляет назначенные заказы из очереди, которые не приходят с сервера
	 * @param oidlist - список id заказов с сервера
	 * @return true - если список был изменен
	 */
	public boolean removeUnlistedAssignedOrders(ArrayList<String> oidlist) {
		boolean changed = false;
		try {
			for (int i=0; i < assignedOrders.size(); ) {
				boolean retVal = false;
				StatusInfo oid = (StatusInfo) assignedOrders.get(i);
				// A message's text field holds its id, the value the server list is compared with.
				String oid2 = oid.text;
				for (int j=0; j < oidlist.size(); j++) {
					String nextID = oidlist.get(j);
					if (nextID.equals(oid2)) {
						retVal = true;
						break;
					}
				}
				if (!retVal) {
					assignedOrders.set(i, null);
					assignedOrders.remove(i);
					// The list entry is removed before the database row, so an exception from the
					// delete leaves the entry gone while changed may still be false.
					database.deleteTextMsg(oid.text);
					changed = true;
				} else {
					i++;
				}
			}
		} catch (Exception ex) {
			ExceptionLogger.appendAndLog(ex, new StringBuilder("Ошибка "), "iTaxi_TMess");
		}
		return changed;
	}

	/**
	 * Plays the new-order-list sound. With UseDefConfigSound on (the default), the bundled
	 * neworderlist resource plays; otherwise nothing plays when the NewOrderList preference is
	 * Silent or empty, and any other value is used as a ringtone URI. A sound still playing is
	 * never restarted, and the result is always true.
	 */
	public Boolean playNewOrderSound() {
		// Starts a quiet window so refreshTimerState does not play the income sound straight over
		// this one.
		lastUpdate = TimeUtil.deadlineMillis(2);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String strRingtonePreference = pref.getString("NewOrderList", "Silent");
		if (strRingtonePreference.equals(""))
			strRingtonePreference = "Silent";
		String s = "android.resource://";
		Uri notification = Uri.parse(new StringBuilder(s)
				.append(context.getApplicationContext().getPackageName()).append("/raw/neworderlist").toString());
		if (pref.getBoolean("UseDefConfigSound", true)) {
			int orientation = 0;
			// orientation is only a playing flag: 1 while the last ringtone still plays, 0
			// otherwise.
			if (arrivalRingtone!=null) orientation = arrivalRingtone.isPlaying()?1:0;
			if (orientation==0) {
				arrivalRingtone = RingtoneManager.getRingtone(context, notification);
				arrivalRingtone.play();
			}
		} else if (strRingtonePreference.equals("Silent")) {
                    // nothing
		} else {
			int orientation = 0;
			Log.d("iTaxi_TMess", "File:"+strRingtonePreference);
			if (arrivalRingtone!=null) orientation = arrivalRingtone.isPlaying()?1:0;
			if (orientation==0) {
				// The preference value is used directly as the ringtone URI; a value
				// RingtoneManager cannot resolve can yield a null Ringtone and make play throw.
				arrivalRingtone = RingtoneManager.getRingtone(context, Uri.parse(strRingtonePreference));
				arrivalRingtone.play();
			}
		}
		return true;
	}

	/**
	 * Plays the status-change sound by the same rules as playNewOrderSound, using the
	 * OnChangeStatusOrder preference, the onchangestatus resource and newOrderRingtone.
	 */
	public void playOnChangeStatusSound() {
		lastUpdate = TimeUtil.deadlineMillis(2);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String strRingtonePreference = pref.getString("OnChangeStatusOrder", "Silent");
		if (strRingtonePreference.equals(""))
			strRingtonePreference = "Silent";
		String s = "android.resource://";
		Uri notification = Uri.parse(new StringBuilder(s)
				.append(context.getApplicationContext().getPackageName()).append("/raw/onchangestatus").toString());
		if (pref.getBoolean("UseDefConfigSound", true)) {
			int orientation = 0;
			if (newOrderRingtone!=null) orientation = newOrderRingtone.isPlaying()?1:0;
			if (orientation==0) {
				newOrderRingtone = RingtoneManager.getRingtone(context, notification);
				newOrderRingtone.play();
			}
		} else if (strRingtonePreference.equals("Silent")) {
                    // nothing
		} else {
			int orientation = 0;
			if (newOrderRingtone!=null) orientation = newOrderRingtone.isPlaying()?1:0;
			if (orientation==0) {
				newOrderRingtone = RingtoneManager.getRingtone(context, Uri.parse(strRingtonePreference));
				newOrderRingtone.play();
			}
		}		
	}

	/**
	 * Plays the incoming-order sound by the same rules, using the InComeNewOrder preference, the
	 * incomeorder resource and alertRingtone. Its quiet window is set with
	 * TimeUtil.deadlineMillis(30), longer than the other two.
	 */
	public final void playIncomeOrderSound() {
		lastUpdate = TimeUtil.deadlineMillis(30);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String strRingtonePreference = pref.getString("InComeNewOrder", "Silent");
		if (strRingtonePreference.equals(""))
			strRingtonePreference = "Silent";
		String s = "android.resource://";
		Uri notification = Uri.parse(new StringBuilder(s)
				.append(context.getApplicationContext().getPackageName()).append("/raw/incomeorder").toString());
		if (pref.getBoolean("UseDefConfigSound", true)) {
			int orientation = 0;
			if (alertRingtone!=null) orientation = alertRingtone.isPlaying()?1:0;
			if (orientation==0) {
				alertRingtone = RingtoneManager.getRingtone(context, notification);
				alertRingtone.play();
			}
		} else if (strRingtonePreference.equals("Silent")) {
                    // nothing
		} else {
			int orientation = 0;
			if (alertRingtone!=null) orientation = alertRingtone.isPlaying()?1:0;
			if (orientation==0) {
				alertRingtone = RingtoneManager.getRingtone(context, Uri.parse(strRingtonePreference));
				alertRingtone.play();
			}
		}		
	}

	/**
	 * Starts RouteCalcTask route requests from the driver's position to orders whose route data is
	 * due, and to displayed offers while the offer list is recent. Returns false only when
	 * configVersion is 0; otherwise it returns true whether or not anything was sent. Each request
	 * raises pendingCount, which handler lowers per reply.
	 */
	public boolean requestNearbyOrders() {
		if (callbackHolder.configVersion==0) return false;
		try {
			// Only the casts can fail here; on failure the phone stays empty and is tried again on
			// the next call.
			if (currentPhone.equals("")) {
				MainActivity act=(MainActivity) context;				
				TMainClassApp app=(TMainClassApp) act.getApplication();
				currentPhone = AppConfig.lastValue;
			}
		} catch (Exception ex) {
			currentPhone = "";
		}
		// Requests go out only when gpsStatus is 1 to 5, or when it is 7 with a nonzero longitude.
		if ((gpsStatus > 0 && gpsStatus < 6) || (gpsStatus == 7 && longitude != 0.0)) {
			for (int i=0; i<orders.size(); i++) {
				OrderInfo order = orders.get(i);
				// orderTime is the time this order's route may next be requested. It is moved
				// ahead before anything is sent, so the same order is not asked again before a
				// reply can arrive.
				if (order.details.orderTime < Clock.create().startTimeMillis) {
					order.details.orderTime = TimeUtil.deadlineMillis(20);
					// Statuses 8, 12, 2 and 11 route to the pickup point and every other status to
					// the destination. A target latitude of zero or less skips the order without
					// raising pendingCount, but its orderTime has already moved ahead.
					if (order.details.typeId==8 || order.details.typeId==12 || order.details.typeId==2 || order.details.typeId==11) {
						if (order.details.pickupLat > 0) {
							RouteCalcTask cordinates = new RouteCalcTask(context, handler);
							// The order id must parse as an int; a non-numeric id throws
							// NumberFormatException, which leaves this method uncaught.
							cordinates.execute("SolratoN1", (new Integer(order.details.orderId)).toString(), (new Double(latitude)).toString(),
									(new Double(longitude)).toString(), (new Double(order.details.pickupLat)).toString(),
									(new Double(order.details.pickupLng)).toString(), currentPhone, "" + gpsStatus); 
						} else continue;
					} else {
						if (order.details.destLat > 0) {
							RouteCalcTask cordinates = new RouteCalcTask(context, handler);
							cordinates.execute("SolratoN1", (new Integer(order.details.orderId)).toString(), (new Double(latitude)).toString(),
									(new Double(longitude)).toString(), (new Double(order.details.destLat)).toString(),
									(new Double(order.details.destLng)).toString(), currentPhone, "" + gpsStatus); 
						} else continue;
					}
					pendingCount++;
				}
			}
			// Displayed offers are only requested while the last offer list arrived after
			// TimeUtil.deadlineMillis(-60), so an old list causes no requests.
			if (lastRequestTime > TimeUtil.deadlineMillis(-60)) {
				for (int i=0; i<displayedOrders.size(); i++) {
					OrderPoint point = (OrderPoint)displayedOrders.get(i);
					// Unlike orders, an offer's deadlineMs is not moved when a request is sent;
					// handler sets it from the reply, so an offer stays eligible until that reply
					// arrives.
					if (point.latitude > 0 && point.deadlineMs < Clock.create().startTimeMillis) {
						// pendingCount counts requests still unanswered; the handler lowers it per reply.
						// Once it reaches currentIndex, no further displayed points are requested and the
						// method returns at once.
						if (pendingCount < currentIndex) {
							RouteCalcTask cordinates = new RouteCalcTask(context, handler);
							cordinates.execute("SolratoN1", (new Integer(point.orderId)).toString(), (new Double(latitude)).toString(),
									(new Double(longitude)).toString(), (new Double(point.latitude)).toString(),
									(new Double(point.longitude)).toString(), currentPhone, "" + gpsStatus); 
							pendingCount++;
						} else return true;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Loads the messages that loadTextMessagesByShow returns for argument 1 and queues each one
	 * whose text id is not yet held in activeOrders, which also creates its timer. Returns true
	 * when at least one was queued; the temporary list is cleared before returning.
	 */
	public Boolean syncNewOrders() {
		ArrayList<Object> queue = new ArrayList<Object>();
		Boolean rescan = false;
		database.loadTextMessagesByShow(queue, 1);
		for (int i=0; i<queue.size(); i++) {
			StatusInfo newOrder = (StatusInfo) queue.get(i);
			String id = newOrder.text;
			Boolean helped = false;
			for (int j=0; j<activeOrders.size(); j++) {
				StatusHolder order = (StatusHolder)activeOrders.get(j);
				if (order.statusInfo.text.equals(id)) {
					helped = true;
					break;
				}
			}
			if (!helped) {
				queueMessage(newOrder);
				rescan = true;
			}
		}
		queue.clear();
		return rescan;
	}

	/**
	 * Applies a status code to an order. 1000 is ignored with true, 500 is handled as 2, and 1 or
	 * any code of 100 or more deletes the order. Otherwise the order's timer gets status 1, the
	 * order's state and typeId take the code, status 3 stamps startTime and status 4 stamps
	 * endTime and queueTime. Returns false when no order has the id, after the timer has still
	 * been updated.
	 */
	public boolean updateOrderState(String orderId, int newState) {
		if (newState==1000) return true;
		if (newState==500) newState=2;
		if (newState==1 || newState>=100) {
			deleteOrder(orderId);
			((MainActivity) context).requestOrderListUpdate();
			return true;
		}
		// Status 1 stops the red expiry countdown in refreshTimerState, so the order is no longer
		// removed when its timer runs out.
		synchronized (timers) {
			for(int i=0; i<timers.size(); i++) {
				VersionInfo timer = (VersionInfo)timers.get(i);
				if (timer.text.equals(orderId)) {
					timer.status = 1;
					timers.set(i, timer);
					break;
				}
			}
		}
		for(int i=0; i<orders.size(); i++) {
			OrderInfo order = orders.get(i);
			if (order.details.orderId.equals(orderId)) {
				if (newState==3)
					order.details.startTime = Clock.create().startTimeMillis;
				if (newState==4) {
					// With autoOnTaxometer, any serviceCode other than -1 becomes 1; -1 is left as
					// it is.
					if (callbackHolder.autoOnTaxometer) {
						if (order.details.serviceCode!=-1)
							order.details.serviceCode = 1;
					}
					order.details.endTime = Clock.create().startTimeMillis;
					// queueTime starts the interval that updateOrderStates splits into stopped and
					// moving time.
					order.details.queueTime = Clock.create().startTimeMillis;
				}
				order.state = newState;
				order.details.typeId = newState;
				orders.set(i, order);
				// refresh saves all orders and starts due route requests before the list on screen
				// is updated.
				refresh();
				((MainActivity) context).requestOrderListUpdate();
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the order's waitTime to TimeUtil.deadlineMillis(newTimeout). While that time is ahead,
	 * resolveButton answers with status 1001 and refreshTimerState shows a green countdown.
	 * Returns false when the id is unknown.
	 */
	public boolean setOrderTimeout(String orderId, int newTimeout) {
		for(int i=0; i<orders.size(); i++) {
			OrderInfo order = orders.get(i);
			if (order.details.orderId.equals(orderId)) {
				order.details.waitTime = TimeUtil.deadlineMillis(newTimeout);
				orders.set(i, order);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns ten seconds after startMs of the first order timer (code 1) for this id, or the
	 * current time when there is none. startMs is the timer's expiry time, set from statusCode in
	 * upsertJob.
	 */
	public long getNextRetryTime(String orderId) {
		for(int i=0; i<timers.size(); i++) {
			VersionInfo timer = (VersionInfo)timers.get(i);
			if (timer.text.equals(orderId) && 
					timer.code==1) {
				return timer.startMs + 10000L;
			}
		}
		long currentTimeMillis = System.currentTimeMillis();
		return currentTimeMillis;
	}

    // формирует расчет стоимости заказа orderId
    public OrderData buildReceipt(String orderId){
        // Builds the receipt for one order. code collects pipe-separated KEY=value tokens starting
        // with VER=004|, address collects printable lines ended by \r, and distance ends up
        // holding the final sum. An unknown id returns this bare header with distance 0, and an
        // order that already holds a stored receipt returns that object unchanged.
        OrderData data = new OrderData();
        data.code = "VER=004|";
        data.address = "";
        data.token = "";
        data.comment = "";

        int pos = 0;
        double amount;

        while (true) {
            if (pos >= this.orders.size()) {
                amount = 0.0;
                break;
            }
            OrderInfo e = this.orders.get(pos);
            if(!e.details.orderId.equals(orderId)){
                pos++;
                continue;
            }
            // если у нас имеется оконченный заказ то просто выдать запись
            if(e.status != null){
                return e.status;
            }
            String orderNote = e.details.orderNote;
            // A nonzero pointIndex skips all tariff pricing and prints the manager-calculation
            // line instead; a non-empty label also forces this value to 1.
            int maxFareIndex = e.details.pointIndex;
            // The sum starts from the order's latitude field, printed below as the initial sum
            // when it exceeds 0.001.
            amount = e.details.latitude;
            boolean isManager = e.details.paid;
            long begin = e.details.createdTime;
            long startTime = e.details.startTime;
            int priority = e.details.priority;
            long endTime;
            // endTime is the moment status 4 was reached; before that the current time stands in,
            // so waiting runs up to now and ride time is zero.
            if (e.details.typeId == 4) {
                endTime = e.details.endTime;
            } else {
                endTime = System.currentTimeMillis();
            }
            long callbackTime = e.details.updatedTime;
            // groupIndex and sortIndex hold milliseconds that updateOrderStates adds per tick;
            // integer division turns them into seconds, for example 125400 into 125.
            int groupIndex = e.details.groupIndex / 1000;
            int sortIndex = e.details.sortIndex / 1000;
            double fare = e.details.fare;
            String comment = e.details.comment;

            // fare holds metres, so distance is in km: 12345 becomes 12.345. The DIST token below
            // rounds it up to three decimals.
            double distance = fare / 1000.0;
            data.price = distance;
            data.state = e.details.orderNote;
            data.count = e.details.clientId;
            data.driverName = e.details.statusText;
            data.longitude = e.details.surcharge;
            data.seats = e.details.groupIndex;
            data.latitude = e.details.fare;
            data.code = data.code + "DIST=" + roundUp3(distance) + "|";
            data.code = data.code + "TSTOP=" + e.details.groupIndex / 1000 + "|";
            data.code = data.code + "TMOVE=" + e.details.sortIndex / 1000 + "|";
            // получаем сам тариф
            Tariff tariff = this.findGroupById(orderNote);

            // An unknown tariff becomes an empty one, so the segment loops below find nothing and
            // only label pricing, extra records, surcharges and equipment can add to the sum.
            if (tariff == null) {
                tariff = new Tariff();
                tariff.fixMoneys = new ArrayList<>();
                tariff.timeMoneys = new ArrayList<>();
                tariff.distMoneys = new ArrayList<>();
                tariff.zones = new ArrayList<>();
                tariff.payments = new ArrayList<>();
                tariff.zoneCosts = new ArrayList<>();
            }

            data.label = tariff.co;
            // A label splits on "/": part 0 a car class letter, part 1 m (per minute), k (per km)
            // or anything else (fixed), part 2 the base sum, part 3 included minutes or km, part 4
            // the unit price, part 5 free waiting minutes, part 6 the waiting price and an
            // optional part 7. For example "e/m/100/10/5/3/2". A non-empty label with fewer parts
            // than a branch reads throws ArrayIndexOutOfBoundsException out of the method.
            String[] lb = e.details.label.split("/");
            if (e.details.label.equals("")) {
                data.token = tariff.name;
            } else {
                data.token = e.details.label;
                if (lb[0].equals("c")) data.address += "Класс машины: комфорт\r";
                if (lb[0].equals("b")) data.address += "Класс машины: бизнес\r";
                if (lb[0].equals("u")) data.address += "Класс машины: универсал\r";
                if (lb[0].equals("e")) data.address += "Класс машины: эконом\r";
                if (lb[0].equals("v")) data.address += "Класс машины: минивен\r";
                if (lb[0].equals("a")) data.address += "Класс машины: микроавтобус\r";
                if(lb[1].equals("m")) {// поминутный расчет заказа
                    data.address += "Поминутный расчет заказа\r";
                    data.address += "Минималка : " + lb[2] +" "+ this.context.getResources().getString(R.string.currency) + "\r";
                    data.address = data.address+"Включено : " + lb[3] +" мин\r";
                    data.address = data.address+"Стоимость минуты " + lb[4] +" "+ this.context.getResources().getString(R.string.currency) + "\r";
                    data.address = data.address+lb[5] +" мин бесплатного ожидания\r";
                    data.address = data.address+lb[6] +" р/мин платное ожидания\r";
                    if (lb.length == 8) {
                        data.address +=lb[7]  +" р/км за городом\r";
                    }
                }
                else if(lb[1].equals("k")){  // расчет по пробегу
                    data.address += "Расчет заказа по пробегу\r";
                    data.address+="Минималка : " + lb[2] +" "+ this.context.getResources().getString(R.string.currency) + "\r";
                    data.address+="Включено : " + lb[3] +" км.\r";
                    data.address+="Стоимость километра " + lb[4] + "\r";
                    data.address +=lb[5] +" мин бесплатного ожидания\r";
                    data.address+=lb[6] +" р/мин платное ожидания\r";
                    if (lb.length == 8) {
                        data.address+=lb[7]  +" р/км за городом\r";
                    }
                }else{
                    data.address+="Фикс. стоимость:" +lb[2] +" "+ this.context.getResources().getString(R.string.currency)+"\r";
                }
            }

            // priority 1 uses the tariff's count free minutes and measures waiting from startTime;
            // other priorities use count2 and measure from createdTime.
            int freeMinutes;
            if (priority == 1) {
                freeMinutes = tariff.count;
                begin = startTime;
            }
            else {
                freeMinutes = tariff.count2;
            }

            long waitTime;
            // Paid orders count waiting from updatedTime when it is not earlier than begin, else
            // from begin. Unpaid orders wait nothing when startTime is at or after begin or
            // endTime is before begin; with priority 1 begin equals startTime, so their wait is
            // always zero.
            if(isManager) {
                if (callbackTime >= begin) {
                    waitTime = endTime - callbackTime;
                } else {
                    waitTime = endTime - begin;
                }
            }else if(startTime >= begin || endTime < begin){
                waitTime = 0L;
            }else{
                waitTime = endTime - begin;
            }

            // Wait is truncated to whole minutes. For example 390000 ms is 6 minutes, and with 5
            // free minutes paidWait becomes 1.
            int waited = (int) (waitTime / 60000L);
            if(waited<0){
                waited = 0;
            }
            int paidWait;
            if (waited <= freeMinutes) {
                paidWait = 0;
            } else {
                paidWait = waited - freeMinutes; // платное ожидание с учетом бесплатного ожидания
            }

            data.comment = getOptionByOrder(orderId);

            getMinuteOfDay(endTime);
            // Every tariff segment below is chosen by this minute of the day, taken from begin;
            // 23:15 gives 1395.
            int minctrl = this.getMinuteOfDay(begin);
            data.address += this.context.getResources().getString(R.string.AccordingToTariff)+" \"";
            data.address += data.token+"\""+"\r";
            if (priority == 0)// предварительный заказ
                data.address += this.context.getResources().getString(R.string.feed)+" : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(Long.valueOf(begin)) + "\r";
            else {
                data.address += this.context.getResources().getString(R.string.feed);
                data.address +=" : '" + this.context.getResources().getString(R.string.nearest)+"'\r";
            }
            data.address += this.context.getResources().getString(R.string.At_Address) + "    : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(Long.valueOf(startTime)) + "\r";
            if(callbackTime >0L) {
                data.address += this.context.getResources().getString(R.string.CallBack) + "      : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(Long.valueOf(callbackTime)) + "\r";
            }
            data.address += this.context.getResources().getString(R.string.StartNTheme) + "      : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(Long.valueOf(endTime)) + "\r";

            data.address += this.context.getResources().getString(R.string.EndNTheme) + " : " + new SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH).format(new Date()) + "\r";
            data.address +=this.context.getResources().getString(R.string.Waiting_for_the_client)+"   : " + paidWait + " " + this.context.getResources().getString(R.string.minute) + "\r";

            // длительность заказа в минутах
            int drivingOrderTime = (int) ((Clock.create().startTimeMillis - endTime) / 60000L);
            // Before status 4 endTime is about now, so this clamps to zero.
            if (drivingOrderTime < 0) drivingOrderTime = 0;
            // itemCount must be 0 before each lookup loop, because the find methods resume from it
            // and leave it at the index of their last hit.
            itemCount = 0;

            // Time segments of type 4 turn paid waiting above their amount into extra ride
            // minutes, capped by minuteLen. With paidWait 12, amount 5 and minuteLen 30, 7 minutes
            // are added.
            TimeMoney tfm = findFreeSegmentByType(tariff, minctrl, 4);

            while (tfm != null) {
                if (tfm.amount < paidWait) {
                    double extraWait = paidWait - tfm.amount;
                    if (extraWait > tfm.minuteLen)
                        extraWait = tfm.minuteLen;

                    data.code = (data.code + "MDTI=" + tfm.id + "=" + extraWait + "|");
                    drivingOrderTime = (int) (drivingOrderTime + extraWait);
                    data.address+="+" +extraWait+" " + this.context.getResources().getString(R.string.min_of_the_time_out)+"\r";
                }
                // Moves the cursor past the segment just found, so the next call resumes after it.
                itemCount++;
                tfm = findFreeSegmentByType(tariff, minctrl, 4);
            }

            String checkBalance = "";
            // Waiting records of seats 4 turn their accumulated time into ride minutes. Minutes
            // are rounded by the record's mode first, the free price is then subtracted and the
            // rest is capped by latitudeDelta. 600000 ms with 3 free minutes adds 7.
            for(int m=0; m<  e.details.extraList.size(); m++){
                TripRecord extra = (TripRecord) e.details.extraList.get(m);
                if(extra.code == 0 && extra.seats == 4 && extra.duration >0L){
                    // The rounded value is truncated to whole minutes.
                    double totalTime = (int) roundPrice((int) (extra.duration/ 60000L), extra.mode);
                    double freeTime = extra.price;
                    if(freeTime >= totalTime) continue;
                    double extraTime = totalTime - freeTime;
                    checkBalance = "";
                    if(extra.bonus !=0) {
                        checkBalance += " в '" + this.getZoneName(extra.bonus) + "' ";
                    }
                    if(extra.hour !=0){
                        checkBalance += " не в '" + this.getZoneName(extra.hour)+"' ";
                    }

                    String zoneLine = checkBalance + "\r";

                    if(extraTime> extra.latitudeDelta) extraTime = extra.latitudeDelta;
                    data.code = data.code + "MDTI=" + extra.count + "=" + extraTime + "|";
                    double durationOrderTime = drivingOrderTime + extraTime;
                    checkBalance =zoneLine+ "Время заказа :"+drivingOrderTime+" + "+extraTime+" время ожидания ="+durationOrderTime+" мин."+"\r";
                    drivingOrderTime = (int) durationOrderTime;
                    data.address = data.address+checkBalance;
                }
            }

            data.address = data.address+this.context.getResources().getString(R.string.duration)+"   : " + drivingOrderTime + " " + this.context.getResources().getString(R.string.minute) + "\r";
            // initialMargin keeps the starting sum for the type-3 surcharge lines, which print it.
            double initialMargin;
            if (amount > 0.001) {
                data.address +=this.context.getResources().getString(R.string.Initial_margin)+ " : " + roundDown2(amount) + " " + this.context.getResources().getString(R.string.currency) +"\r";
                initialMargin = amount;
            } else {
                initialMargin = 0.0;
            }

            // сумма по строке тарифа из заказа
            if (!e.details.label.equals("")) {
                // Per-minute label: base sum, plus the waiting price per minute above the free
                // minutes, plus the minute price per minute above the included time. For
                // "e/m/100/10/5/3/2" with paidWait 5 and 14 ride minutes: 100 + 2*2 + 4*5 = 124.
                // Parts 3 to 6 must be whole numbers, or parseInt throws.
                if (lb[1].equals("m")) {
                    amount =Float.parseFloat(lb[2]);
                    if (paidWait>=Integer.parseInt(lb[5])) {
                        amount =  amount + ((paidWait-Integer.parseInt(lb[5])) * Integer.parseInt(lb[6]));
                        data.address+="Платное ожидание : " + (paidWait-Integer.parseInt(lb[5])) +" мин\r";
                    }
                    if (drivingOrderTime >= Integer.parseInt(lb[3])) {
                        int paidTime = drivingOrderTime-Integer.parseInt(lb[3]);
                        amount =  amount + (Integer.parseInt(lb[4]) * paidTime);
                        data.address+="Платное время : " + (drivingOrderTime-Integer.parseInt(lb[3])) +" мин\r";
                    }

                } else if (lb[1].equals("k")) {
                    // Per-km label: base sum, paid waiting as above, plus the km price per km
                    // above the included distance. For "e/k/150/3/20/5/4" with 7.5 km and paidWait
                    // 2: 150 + 4.5*20 = 240, with no waiting charge.
                    amount =Float.parseFloat(lb[2]);
                    if (paidWait>=Integer.parseInt(lb[5])) {
                        int paidTime = paidWait-Integer.parseInt(lb[5]);
                        amount =  amount + (Integer.parseInt(lb[6]) * paidTime);
                        data.address+="Платное ожидание : " + (paidWait-Integer.parseInt(lb[5])) +" мин\r";
                    }
                    if (distance >= Integer.parseInt(lb[3])) {
                        amount =  amount + ((distance-Integer.parseInt(lb[3])) * Integer.parseInt(lb[4]));
                        data.address+="Платный пробег : " + roundUp3(distance-Integer.parseInt(lb[3])) +" км\r";
                    }
                } else {
                    // A fixed label just sets the sum to part 2.
                    amount =Float.parseFloat(lb[2]);
                }
                // A label price replaces the tariff pricing, so the segment branch below is
                // skipped.
                maxFareIndex = 1;
            }

            if (maxFareIndex == 0) {
                itemCount = 0;

                // Fixed sums with flagActive 0 whose window holds minctrl are added; flagActive 1
                // entries are applied later as minimums.
                FixMoney fm = findLegAt(tariff, minctrl);

                while (fm != null) {
                    if (fm.flagActive == 0) {
                        amount = amount + fm.amount;
                        data.address+=fm.name + " : " + fm.amount + " " + this.context.getResources().getString(R.string.currency) + ". [" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.startTime)) + "-" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.endTime)) +"]\r";
                    }
                    itemCount++;
                    fm = findLegAt(tariff, minctrl);
                }

                itemCount = 0;
                getMinuteOfDay(endTime);

                // Only time segments without zone ids are found here; records tied to zones are
                // priced from extraList further down.
                TimeMoney tm2 = findFreeSegment(tariff, minctrl);

                while (tm2 != null) {

                    // flagActive 0 bills ride minutes above amount, capped by minuteLen. With
                    // amount 10, 25 ride minutes and a price of 8 per minute: 15 minutes, 120.
                    if (tm2.flagActive == 0) {
                        if(tm2.amount < drivingOrderTime) {
                            double d1 = drivingOrderTime - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            // Minutes are rounded with marginRoundId and then truncated to whole
                            // minutes.
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            // With marginRoundMoneyId 0 the raw product is added; otherwise the
                            // money is rounded first, and both values are printed.
                            if (tm2.marginRoundMoneyId == 0) {
                                amount = amount + (tm2.minuteCost * d1);
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " [" + roundDown2(tm2.minuteCost) + "" + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = amount + roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId);
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + ". -> "+roundDown2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" " + this.context.getResources().getString(R.string.currency) + "[" + roundDown2(tm2.minuteCost) + "" + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    if (tm2.flagActive == 1) {
                        // sortIndex holds seconds and the division is done in integers before the
                        // value becomes a double, so 130 seconds count as 2 minutes.
                        double sortMinutes = sortIndex / 60;
                        if(tm2.amount < sortMinutes) {
                            double d1 = sortMinutes - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + ".[" + roundDown2(tm2.minuteCost) + "" + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                                amount = amount + (tm2.minuteCost * d1);
                            } else {
                                amount = roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId) + amount;
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundDown2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" " + this.context.getResources().getString(R.string.currency) + "[" + roundDown2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    if (tm2.flagActive == 2) {
                        // groupIndex is likewise whole minutes of stopped time; 179 seconds count
                        // as 2.
                        double groupMinutes = groupIndex / 60;
                        if(tm2.amount < groupMinutes) {
                            double d1 = groupMinutes - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                amount = tm2.minuteCost * d1 + amount;
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + "[" + roundDown2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId) + amount;
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundDown2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" " + this.context.getResources().getString(R.string.currency) + "[" + roundDown2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    if (tm2.flagActive == 3) {
                        // flagActive 3 and 8 both bill the paid waiting minutes the same way.
                        if(tm2.amount < paidWait) {
                            double d1 = paidWait - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                amount = amount + (tm2.minuteCost * d1);
                                data.address+="'"+tm2.name+"'" + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + "[" + roundDown2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = amount + roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId);
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundDown2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" " + this.context.getResources().getString(R.string.currency) + "[" + roundDown2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }
                    // платное ожидание
                    if (tm2.flagActive == 8) {
                        if(tm2.amount < paidWait) {
                            double d1 = paidWait - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                amount =  amount + (tm2.minuteCost * d1);
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) +  " " + this.context.getResources().getString(R.string.currency) + "[" + roundDown2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId) + amount;
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundDown2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" "+this.context.getResources().getString(R.string.currency) + "[" + roundDown2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    // время от подачи до конца поездки
                    if (tm2.flagActive == 10) {
                        long stop = e.details.endTime;
                        int typeId = e.details.typeId;
                        int remainsOn;

                        // Time since pickup is only counted in statuses 3, 9, 4 and 1. Outside
                        // status 4 it runs to now, and it starts at startTime when creation came
                        // earlier, else at createdTime. Created 10:00, started 10:05 and now 10:30
                        // gives 25 minutes.
                        if(typeId == 3 || typeId == 9 || typeId == 4 || typeId == 1){
                            if(typeId != 4){
                                stop = Clock.create().startTimeMillis;
                            }
                            long created = e.details.createdTime;
                            if(created < stop){
                                long started = e.details.startTime;
                                remainsOn = (int) ((created < started ? stop - started : stop - created) / 60000L);
                            }else{
                                remainsOn = 0;
                            }
                        }else{
                            remainsOn = 0;
                        }

                        if(tm2.amount < remainsOn) {
                            double d1 = remainsOn - tm2.amount;
                            if (d1 > tm2.minuteLen)
                                d1 = tm2.minuteLen;
                            d1 = (int) roundPrice(d1, tm2.marginRoundId);
                            data.code = (data.code + "MDTI=" + tm2.id + "=" + d1 + "|");
                            if (tm2.marginRoundMoneyId == 0) {
                                amount = tm2.minuteCost * d1 + amount;
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency)+ "[" + roundDown2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            } else {
                                amount = roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId) + amount;
                                data.address+="'"+tm2.name+"': " + roundDown2(tm2.minuteCost * d1) + " " + this.context.getResources().getString(R.string.currency) + " -> "+roundDown2(roundPrice(tm2.minuteCost * d1, tm2.marginRoundMoneyId))+" "+this.context.getResources().getString(R.string.currency) + "[" + roundDown2(tm2.minuteCost) + this.context.getResources().getString(R.string.currency) + "*"+d1+"мин.]\r";
                            }
                        }
                    }

                    // Advances past this segment before looking for the next one.
                    itemCount++;
                    tm2 = findFreeSegment(tariff, minctrl);
                }

                itemCount = 0;
                // итоговая дистанция
                getMinuteOfDay(endTime);

                // Mileage segments without zone ids whose window holds minctrl.
                DistMoney dmf = findDistMoney(tariff, minctrl);

                while (dmf != null) {

                    if (dmf.flagActive == 0) {
                        // The four cases come down to: runStart is 0 or at most the distance, and
                        // minuteStart is 0 or at most the ride minutes.
                        if ((dmf.runStart == 0.0 && dmf.minuteStart == 0.0) || (dmf.runStart <= distance && dmf.minuteStart == 0.0) || (dmf.runStart == 0.0 && dmf.minuteStart <= drivingOrderTime) || (dmf.runStart <= distance && dmf.minuteStart <= drivingOrderTime)) {
                            // Charged km are the distance rounded up to three decimals, minus
                            // runStart, capped by runLen, then rounded by marginRoundId without
                            // truncation. 12.3456 km with runStart 2 gives 10.346.
                            double d1 = roundUp3(distance) - dmf.runStart;
                            if (d1 > dmf.runLen)
                                d1 = dmf.runLen;
                            d1 = roundPrice(d1, dmf.marginRoundId);
                            data.code = (data.code + "MDTI=" + dmf.id + "=" + d1 + "|");

                            if (dmf.marginRoundMoneyId == 0) {
                                amount = dmf.money * d1 + amount;
                                data.address += "Пробег: " + roundDown2(dmf.money * d1) + this.context.getResources().getString(R.string.currency)+" ["+roundDown2(dmf.money)+this.context.getResources().getString(R.string.currency)+"*" + d1 + "км.][" + roundDown2(dmf.runStart) + "к," + dmf.minuteStart + "м," + roundDown2(dmf.runLen) + "к]\r";
                            } else {
                                amount = roundPrice(dmf.money * d1, dmf.marginRoundMoneyId) + amount;
                                data.address+= "Пробег: " + roundDown2(dmf.money * d1) + this.context.getResources().getString(R.string.currency)+" -> "+roundDown2(roundPrice(dmf.money * d1, dmf.marginRoundMoneyId)) + this.context.getResources().getString(R.string.currency)+" ["+roundDown2(dmf.money)+this.context.getResources().getString(R.string.currency)+"*" + d1 + "км.][" + roundDown2(dmf.runStart) + "к," + dmf.minuteStart + "м," + roundDown2(dmf.runLen) + "к]\r";
                            }
                        }
                    }
                    itemCount++;

                    dmf = findDistMoney(tariff, minctrl);
                }

                // доплаты по зонам: 0 - по времени, 1 - по пробегу, 2 - зонная наценка
                TripRecord mdtizone = null;
                // Holds the highest fixed zone price found so far; only that one zone surcharge is
                // charged.
                double maxZonePrice = 0.0;
                for (int km = 0; km < e.details.extraList.size(); km++) {
                    TripRecord mdti = (TripRecord) e.details.extraList.get(km);
                    // Time records of seats 4 were already turned into ride minutes above, so they
                    // are skipped here.
                    if(mdti.code == 0) {
                        if(mdti.seats == 4) continue;
                        String zoneText = "По времени ";
                        if(mdti.duration >0L){
                            // The token's zone id is the ZoneIn id, replaced by the ZoneNotIn id
                            // when that is set.
                            int zoneId = mdti.bonus;
                            if(zoneId !=0) {
                                zoneText = "По времени " + " в '" + this.getZoneName(mdti.bonus) + "' ";
                            }else zoneId = 0;
                            int notZoneId = mdti.hour;
                            if(notZoneId !=0){
                                zoneText = zoneText + " не в '" + this.getZoneName(mdti.hour)+"' ";
                                zoneId = notZoneId;
                            }
                            String zoneLine = zoneText + "\r";

                            // Here minutes are truncated, the free price is subtracted, and only
                            // then the rest is rounded and capped. At a minute price of 6, 900000
                            // ms with 5 free minutes bills 10 minutes, 60.
                            double extraTime = (int) (mdti.duration / 60000L);
                            double freeTime = mdti.price;
                            if(freeTime >= extraTime) continue;
                            extraTime = (int) roundPrice(extraTime - freeTime, mdti.mode);
                            if(extraTime> mdti.latitudeDelta) extraTime = mdti.latitudeDelta;
                            data.code = (data.code + "MDTI=" + mdti.count + "=" + extraTime + "=" + zoneId + "|");
                            checkBalance = zoneLine + roundDown2(mdti.distance * extraTime) + this.context.getResources().getString(R.string.currency) + " [" + roundDown2(mdti.distance) + this.context.getResources().getString(R.string.currency) + " *" + extraTime + "м.]" + "\r";
                            amount = amount + (extraTime * mdti.distance);
                            data.address += checkBalance;
                        }
                    }
                    if(mdti.code == 1) {
                        String zoneText = "По пробегу ";
                        // rate holds metres driven while the record applied; zero means nothing is
                        // billed.
                        if(mdti.rate >0.0){
                            int zoneId = mdti.bonus;
                            if(zoneId !=0) {
                                zoneText = "По пробегу " + " в '" + this.getZoneName(mdti.bonus) + "' ";
                            }else zoneId = 0;
                            int notZoneId = mdti.hour;
                            if(notZoneId !=0){
                                zoneText = zoneText + " не в '" + this.getZoneName(mdti.hour)+"' ";
                                zoneId = notZoneId;
                            }
                            String zoneLine = zoneText + "\r";

                            // Flag 0 checks the record's own distance against maxFare, flag 1 the
                            // whole trip distance; both bill the record's km above maxFare, capped
                            // by minFare and rounded by mode.
                            if(mdti.flag == 0 && mdti.maxFare < (mdti.rate / 1000.0)) {
                                double extraKm = roundUp3(mdti.rate / 1000.0) - mdti.maxFare;
                                if (extraKm > mdti.minFare) extraKm = mdti.minFare;
                                extraKm = roundPrice(extraKm, mdti.mode);
                                data.code = (data.code + "MDTI=" + mdti.count + "=" + extraKm + "=" + zoneId + "|");
                                zoneLine = zoneLine + roundDown2(mdti.distance * extraKm) + this.context.getResources().getString(R.string.currency) + " [" + roundDown2(mdti.distance) + this.context.getResources().getString(R.string.currency) + " *" + extraKm + "км.]" + "\r";
                                amount = amount + (extraKm * mdti.distance);
                                data.address += zoneLine;
                            }
                            if(mdti.flag == 1 && mdti.maxFare < distance) {
                                double extraKm = roundUp3(mdti.rate / 1000.0) - mdti.maxFare;
                                if (extraKm > mdti.minFare) extraKm = mdti.minFare;
                                extraKm = roundPrice(extraKm, mdti.mode);
                                data.code = (data.code + "MDTI=" + mdti.count + "=" + extraKm + "=" + zoneId + "|");
                                checkBalance = zoneLine + roundDown2(mdti.distance * extraKm) + this.context.getResources().getString(R.string.currency) + " [" + roundDown2(mdti.distance) + this.context.getResources().getString(R.string.currency) + "*" + extraKm + "км.]" + "\r";
                                amount = amount + (extraKm * mdti.distance);
                                data.address += checkBalance;
                            }
                        }
                    }
                    // из зонных наценок берется самая большая
                    if(mdti.code == 2 && roundDown2(mdti.rate) > 0.0) {
                        // A zone price counts once it has any distance; the highest fixed price
                        // wins and an equal one keeps the earlier record.
                        if(mdti.distance > maxZonePrice) {
                            maxZonePrice = mdti.distance;
                            mdtizone = mdti;
                        }
                    }
                }

                // The zone surcharge is the fixed price plus minFare per km above maxFare. With 8
                // km, maxFare 5, minFare 20 and a price of 100 it adds 160.
                if(mdtizone != null){
                    checkBalance="Зонная наценка :"+mdtizone.label+" ("+this.getZoneName(mdtizone.bonus)+")"+"\r";
                    // A rounding mode changes distance itself, so the mileage printed at the end
                    // and @DistanceOrder@ use the rounded value.
                    if(mdtizone.mode !=0){
                        checkBalance+="округление пробега "+distance+"=>"+roundPrice(distance, mdtizone.mode)+"\r";
                        distance = roundPrice(distance, mdtizone.mode);
                    }
                    double zoneKm = roundDown2(distance-mdtizone.maxFare);
                    double vDistance = zoneKm < 0.0 ? 0.0 : zoneKm;
                    checkBalance+=roundDown2(mdtizone.distance)+" "+this.context.getResources().getString(R.string.currency)+" ["+roundDown2(mdtizone.minFare)+this.context.getResources().getString(R.string.currency) +"*"+vDistance+"км.] = "+(mdtizone.minFare*vDistance+mdtizone.distance)+" "+this.context.getResources().getString(R.string.currency)+"\r";

                    data.code = (data.code + "MDTI=" + mdtizone.count + "="+mdtizone.bonus+"="+mdtizone.distance+"="+mdtizone.minFare+"="+vDistance+"|");

                    amount = mdtizone.minFare*vDistance + mdtizone.distance + amount;
                    data.address+=checkBalance;
                }

                // MAFD records the sum before comment surcharges, equipment and minimums.
                data.code = (data.code + "MAFD=" + roundDown2(amount) + "|");
                // до округления
                double distance_bu  = roundDown2(amount);

                ArrayList<ExtraCharge> extraCharges = new ArrayList<>();
                // различные доплаты из комментария заказа
                int pos_extra = comment.indexOf("<DSC ", 0);
                // Parses each <DSC Name="…" TD=… Money=… Val=… > tag. Name skips its opening quote
                // and ends at the closing one; TD, Money and Val each end at the next space, so
                // each needs a space before the >. For <DSC Name="Night" TD=2 Money=100 Val=10 >
                // the result is type 2, threshold 100, value 10. A tag missing a part throws out
                // of the method.
                while (pos_extra != -1) {
                    ExtraCharge extraChage = new ExtraCharge();
                    String s = comment.substring(pos_extra, comment.indexOf(">", pos_extra));
                    int pos_extra_comment = s.indexOf("Name=", 0);
                    extraChage.name = s.substring(pos_extra_comment+6, s.indexOf("\"", pos_extra_comment+6));
                    pos_extra_comment = s.indexOf("TD=", 0);
                    extraChage.type = Integer.parseInt(s.substring(pos_extra_comment+3, s.indexOf(" ", pos_extra_comment+3)));
                    pos_extra_comment = s.indexOf("Money=", 0);
                    extraChage.threshold = roundDown2(Double.parseDouble(s.substring(pos_extra_comment+6, s.indexOf(" ", pos_extra_comment+6))));
                    pos_extra_comment = s.indexOf("Val=", 0);
                    extraChage.value = roundDown2(Double.parseDouble(s.substring(pos_extra_comment+4, s.indexOf(" ", pos_extra_comment+4))));
                    extraCharges.add(extraChage);
                    // Steps past the current tag start so the next search finds the following tag.
                    pos_extra++;
                    pos_extra = comment.indexOf("<DSC ", pos_extra);
                }

                // 1 - фиксированная доплата
                for(int k=0;k<extraCharges.size();k++){
                    if(extraCharges.get(k).type == 1){
                        if(extraCharges.get(k).value>0.0) {
                            data.address = data.address + extraCharges.get(k).name+" фикс. "+roundDown2(amount)+" + "+roundDown2(extraCharges.get(k).value)+this.context.getResources().getString(R.string.currency)+"\r";
                        }else {
                            data.address = data.address + extraCharges.get(k).name + " фикс. " + roundDown2(amount) + " " + roundDown2(extraCharges.get(k).value) + this.context.getResources().getString(R.string.currency) + "\r";
                        }
                        amount = amount + roundDown2(extraCharges.get(k).value);
                    }
                    // 2 - процент
                    if(extraCharges.get(k).type == 2){
                        // Type 2 adds value percent of the pre-surcharge sum above threshold: 300
                        // with threshold 100 and 10 percent adds 20. A sum below threshold gives a
                        // negative addition.
                        if(extraCharges.get(k).value>0.0) {
                            data.address = data.address + extraCharges.get(k).name+" "+roundDown2(distance_bu - extraCharges.get(k).threshold) + " +"+roundDown2(extraCharges.get(k).value)+"% [" + roundDown2(((distance_bu - extraCharges.get(k).threshold) / 100.0) * extraCharges.get(k).value) + this.context.getResources().getString(R.string.currency) + "]\r";
                        }else {
                            data.address = data.address + extraCharges.get(k).name+" "+roundDown2(distance_bu - extraCharges.get(k).threshold) + " "+roundDown2(extraCharges.get(k).value)+"% [" + roundDown2(((distance_bu - extraCharges.get(k).threshold) / 100.0) * extraCharges.get(k).value) + this.context.getResources().getString(R.string.currency) + "]\r";
                        }
                        amount = amount + (roundDown2(((distance_bu - extraCharges.get(k).threshold) / 100.0) * extraCharges.get(k).value));
                    }
                    // 3 - доплата от начальной суммы
                    if(extraCharges.get(k).type == 3){
                        // Type 3 adds its value; the initial sum is only shown in the line.
                        if(extraCharges.get(k).value>0.0) {
                            data.address = data.address + extraCharges.get(k).name+" от суммы "+roundDown2(initialMargin)+" + "+roundDown2(extraCharges.get(k).value)+this.context.getResources().getString(R.string.currency)+"\r";
                        }else {
                            data.address = data.address + extraCharges.get(k).name+" от суммы "+roundDown2(initialMargin)+" "+roundDown2(extraCharges.get(k).value)+this.context.getResources().getString(R.string.currency)+"\r";
                        }
                        amount = roundDown2(extraCharges.get(k).value) + amount;
                    }
                }

                // оборудование по времени назначения заказа
                int pos3 = getMinuteOfDay(e.details.createdTime);
                Tariff tariff2 = findGroupById(e.details.orderNote);

                itemCount = 0;
                // Only the first equipment block whose window holds the creation minute is used.
                OptEquip oe = findZone(tariff, pos3);
                if(oe != null){
                    for(int item=0; item<  e.details.history.size(); item++) {
                        TariffInfo tariffInfo = (TariffInfo) e.details.history.get(item);
                        double rate = tariffInfo.rate;
                        // Items with flag 0 that appear in the block take their title from bonuses
                        // and keep their own rate; the matched id must also exist in bonuses,
                        // because its title is read there.
                        if(tariffInfo.flag == 0) {
                            TariffInfo found = findInList(tariffInfo.id, oe.items);
                            if (found != null) {
                                TariffInfo copy = new TariffInfo();
                                copy.id = found.id;
                                copy.title = findWaypointById(found.id).title;
                                copy.rate = rate;
                                tariffInfo = copy;
                            }
                        }
                        data.address+="+"+tariffInfo.title+" "+roundDown2(tariffInfo.rate)+this.context.getResources().getString(R.string.currency)+"\r";
                        data.code = data.code + "EQID=" + tariffInfo.id + "=" + tariffInfo.rate+"|";
                        // Each equipment item adds its rate rounded down to cents.
                        amount = amount + roundDown2(tariffInfo.rate);
                    }
                }

                data.code = data.code + "MADM=" + roundDown2(amount) + "|";
                itemCount = 0;
                // Fixed sums with flagActive 1 act as minimums: 180 under a minimum of 250 becomes
                // 250.
                fm = findLegAt(tariff, minctrl);
                while (fm != null) {
                    if (fm.flagActive == 1) {
                        if (amount < fm.amount) {
                            amount = roundDown2(fm.amount);
                            data.address+=fm.name + " : " + roundDown2(fm.amount) + " " + this.context.getResources().getString(R.string.currency) + " [" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.startTime)) + "-" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.endTime)) +"]\r";
                        }
                    }
                    itemCount++;
                    fm = findLegAt(tariff, minctrl);
                }
                // не меньше предварительного расчета
                if(e.details.pointIds.size()>0){
                    // longitude holds the preliminary estimate; the sum is raised to it when the
                    // order has point ids.
                    if (amount < e.details.longitude){
                        amount = roundDown2(e.details.longitude);
                        data.address+="Мин. меньше предварительного расчета : " + roundDown2(e.details.longitude)+" "+this.context.getResources().getString(R.string.currency)+"\r";
                    }
                }
            }else {
                // With a label or a nonzero pointIndex, the sum is the initial sum or the label
                // price, unchanged by tariff segments.
                data.address +=this.context.getResources().getString(R.string.Calculation_of_the_amount_Manager)+ "\r";
            }
            // округление итоговой суммы
            if (tariff.marginRoundId != 0) {
                // Rounds the final sum with the tariff's rule, for example 247.30 up to 250 with a
                // rule rounding up to tens.
                double beforeRound = roundDown2(amount);
                double rounded = roundPrice(beforeRound, tariff.marginRoundId);
                data.address += "Окр. суммы " + roundDown2(beforeRound) + this.context.getResources().getString(R.string.currency) + " -> " + roundDown2(rounded) + this.context.getResources().getString(R.string.currency) + "\r";
                amount = roundDown2(rounded);
            }
            // процентная наценка по способу оплаты
            itemCount = 0;
            // Every fixed sum with flagActive 2 for this pay type adds its percent of the running
            // sum, regardless of time, so two 10 percent entries turn 200 into 242.
            for (int index = 0; index < tariff.fixMoneys.size(); index++){
                FixMoney fm = tariff.fixMoneys.get(index);
                if(fm.flagActive == 2 && fm.typePayId == e.details.clientId) {
                    data.address = data.address+fm.name + " : " + roundDown2(amount)+"+" + roundDown2(fm.amount) + "% "+ this.context.getResources().getString(R.string.currency) + " [" + new SimpleDateFormat("HH:mm").format(Long.valueOf(fm.startTime)) + "-" + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.valueOf(fm.endTime)) +"]\r";
                    amount = amount / 100.0 * fm.amount + amount;
                }
            }
            data.code = data.code + "TAXO=" + roundDown2(amount) + "|";
            // Accounts of the order's pay type reduce the sum by their balance, which can make it
            // negative; the printed write-off is capped at balance minus limit and at the sum.
            for (int k=0;k<e.details.extraItems.size() ;k++){
                AccountInfo accountInfoItem = (AccountInfo) e.details.extraItems.get(k);
                if(accountInfoItem.typePayId == e.details.clientId){
                    data.address = data.address+"На счету клиента : "+roundDown2(accountInfoItem.balance)+" у.е. лимит: "+roundDown2(accountInfoItem.limitBalance)+"\r";
                    double startBalance = accountInfoItem.balance - accountInfoItem.limitBalance;
                    if(startBalance>amount) startBalance=amount;
                    data.code = data.code + "ACNT=" + accountInfoItem.id + "=" + amount + "=" + (amount-accountInfoItem.balance) + "|";
                    data.address+="Списание суммы со счета : "+ roundDown2(amount)+" [сумма заказа] - "+roundDown2(startBalance)+" [со счета]\r";
                    amount = amount - accountInfoItem.balance;
                }
            }

            e.details.label.equals("");
            // groupIndex is in seconds here, so 3725 prints as 01:02:05.
            data.address+=this.context.getResources().getString(R.string.idle_full)+": " + formatDuration(groupIndex)+"\r";
            data.address+=this.context.getResources().getString(R.string.FactMileage)+": " + roundUp3(distance)+ " км.\r";
            data.address+=this.context.getResources().getString(R.string.TypePayMoney) + this.getOptionName(e.details.clientId) + "\r";
            data.address+=this.context.getResources().getString(R.string.total)+ ": " + AppConfig.formatMoney(amount)+" "+this.context.getResources().getString(R.string.currency);

            // подстановка значений в описание для водителя
            data.driverName = data.driverName.replace("@TypePay@", getOptionName(e.details.clientId));
            data.driverName = data.driverName.replace("@TariffName@", tariff.name);
            data.driverName = data.driverName.replace("@TimeStop@", formatDuration(groupIndex));
            data.driverName = data.driverName.replace("@DistanceOrder@", "" + roundUp3(distance));
            // Both the found and the not-found path store the final sum in distance before
            // returning.
            data.distance = amount;
            break;
        }
        data.distance = amount;
        return data;
    }

    /**
     * Chooses the next status button after the button for status buttonId is pressed with action 1
     * or 2, filling buttonCode, buttonStyle, buttonCaption and commentText. A matching review on
     * the order comes first, then a transition slot, then status 1001 while the order's waitTime
     * is ahead, then the built-in rules per status. Returns false only when the built-in rules do
     * not know buttonId or action.
     */
    public boolean resolveButton(String orderId, int buttonId, int action) {
        // commentText is only set again by a matched review, so it is cleared first.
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
                // A review's state is the pressed status, its index the action, its count the next
                // status and its label the comment.
                if (review.state == buttonId && review.index == action) {
                    this.buttonCode = review.count;
                    this.commentText = review.label;
                    // getButtonInfo returns a configured entry, a built-in one or an empty
                    // default, so the style and caption come from it.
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
        // A slot only answers actions 1 and 2; any other action falls through to the later rules.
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
        // -2 means the order was not found; otherwise typeId1 of the order. Only status 4 uses it.
        int prevState = -2;
        int orderIndex = 0;
        while (true) {
            if (orderIndex >= orders.size()) {
                break;
            }
            OrderInfo candidate = orders.get(orderIndex);
            if (candidate.details.orderId.equals(orderId)) {
                prevState = candidate.details.typeId1;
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
            // While the order's waitTime is ahead, every button leads to status 1001, whatever
            // buttonId is.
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
            // Status 2: action 1 leads to 3, action 2 to 102.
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
            // Status 3: action 1 leads to 4; action 2 leads to 3000 when any equipment item of the
            // order has kind 1, else to 102.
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
            // Status 4: action 1 leads to 1; action 2 leads to 1000 when the order is unknown and
            // to 500 otherwise.
            case 4:
                if (action == 1) {
                    ButtonInfo buttonInfo = getButtonInfo(1);
                    this.buttonCode = 1;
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
                        // In this case the style and caption are taken from entry 102 while the
                        // code becomes 1000.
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
            // Status 8: action 1 leads to 1000, action 2 to 100.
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
            // Status 11: action 1 leads to 2, action 2 to 101.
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
            // Status 1000: both actions lead to 1001.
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
     * Switches one hand-operated record of an order on or off. selectedIndex counts, in list
     * order, code-0 records with seats 6 or 7 and code-1 records with seats 4, the same order
     * fillOrderInfo uses for its slots. A code-0 record returns its count when switched on and the
     * negated count when switched off; code-1 records and no match return 0.
     */
    public int activateHandMargin(String orderId, int selectedIndex) {
        Log.d("iTaxi_TMess", "ActivateHandMargin: " + orderId + " Button:" + selectedIndex);
        int countF = 0;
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
                                // minute 0 means running and 3 stopped; switching on resets
                                // timestamp, so the stopped span is not added by the next tick.
                                if (trip.minute == 0) {
                                    trip.minute = 3;
                                    result = -trip.count;
                                } else {
                                    trip.minute = 0;
                                    long currentTimeMillis = System.currentTimeMillis();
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
                            if (countF == selectedIndex) {
                                if (trip.minute == 0) {
                                    trip.minute = 3;
                                } else {
                                    trip.minute = 0;
                                    long currentTimeMillis = System.currentTimeMillis();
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
     * Inserts a ConfFile row with the given UUID, type and content, opening and closing the
     * writable database around the insert. An SQLiteException is dropped without a log.
     */
    public void saveConfFile(String confType, int configId, String content) {
        try {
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
     * Builds an order's extra records from its tariff: code 0 from time segments tied to a zone or
     * of type 6 or 7, code 1 from mileage segments tied to a zone or of type 4, and code 2 from
     * each zone price whose block window holds the creation minute. Records are appended without
     * clearing extraList, so callers clear it first. Nothing happens when no tariff code equals
     * orderNote.
     */
    public final void fillOrderItems(OrderDetails order) {
        for (int i = 0; i < tariffs.size(); i++) {
            Tariff tariff = (Tariff)tariffs.get(i);
            if (tariff.code.equals(order.orderNote)) {
                for (int j = 0; j < tariff.timeMoneys.size(); j++) {
                    TimeMoney timeMoney = tariff.timeMoneys.get(j);
                    if (timeMoney.blocked != 0 || timeMoney.closed != 0 || timeMoney.flagActive == 6 || timeMoney.flagActive == 7) {
                        // A type-9 segment whose ZoneNotIn zone contains the pickup point gets no
                        // record.
                        if (timeMoney.flagActive == 9 && timeMoney.closed != 0 && isInZone(order.pickupLat, order.pickupLng, timeMoney.closed)) {
                            continue;
                        }
                        // Time record fields: distance is the minute price, price the free
                        // minutes, rank and level the window minutes, seats the type,
                        // latitudeDelta the cap, bonus the ZoneIn id, hour the ZoneNotIn id, flag
                        // UseNotGPS and mode the minute rounding.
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
                        // Types 6 and 7 start stopped until activateHandMargin switches them on;
                        // the others start at minute 0.
                        if (timeMoney.flagActive == 6 || timeMoney.flagActive == 7) {
                            trip.minute = 3;
                        } else {
                            trip.minute = 0;
                        }
                        long currentTimeMillis = System.currentTimeMillis();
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
                    if (distMoney.isNight != 0 || distMoney.highBound != 0 || distMoney.flagActive == 4) {
                        // A type-3 mileage segment whose ZoneNotIn zone contains the pickup point
                        // gets no record.
                        if (distMoney.flagActive == 3 && distMoney.highBound != 0 && isInZone(order.pickupLat, order.pickupLng, distMoney.highBound)) {
                            continue;
                        }
                        // Mileage record fields: distance is the km price, longitudeDelta the
                        // minute threshold, minFare the km cap, maxFare the km threshold, and
                        // bonus and hour the zone ids.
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
                        // minute 4 is not a running state, so fillOrderInfo shows these records as
                        // off.
                        trip.minute = 4;
                        long currentTimeMillis = System.currentTimeMillis();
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
                    // The window check wraps past midnight: a block from 22:00 (1320) to 06:00
                    // (360) holds an order created at 23:30 (1410).
                    if (zc.kind < zc.endMinute ? zc.kind <= createdMinutes && zc.endMinute >= createdMinutes : zc.kind <= createdMinutes || zc.endMinute >= createdMinutes) {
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
     * Builds a 20-byte record: three 4-byte ints encoded by byteCodec, then the current local
     * time as a day count. byteCodec must be set before the call.
     */
    public byte[] buildTimestampBytes(int part1, int part2, int part3) {
        byte[] result = new byte[20];
        System.arraycopy(this.byteCodec.intToBytes(part1), 0, result, 0, 4);
        int offset = 4;
        System.arraycopy(this.byteCodec.intToBytes(part2), 0, result, offset, 4);
        int offset2 = offset + 4;
        System.arraycopy(this.byteCodec.intToBytes(part3), 0, result, offset2, 4);
        int offset3 = offset2 + 4;
        // The days value adds the raw zone offset once (twice, minus once), so it is local
        // standard time, and getRawOffset ignores daylight saving. 2209161600000 ms is 25569 days,
        // so at the Unix epoch with a +3 h offset the result is 25569 + 0.125 = 25569.125.
        // Local time as days since 1899-12-30
        double days = ((double) 2209161600000L + (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset() * 2
                - TimeZone.getDefault().getRawOffset())) / 86400000L;
        byte[] doubleBytes = new byte[8];
        // Little-endian order is fixed here, whatever the platform's native byte order is.
        ByteBuffer.wrap(doubleBytes).order(ByteOrder.LITTLE_ENDIAN).putDouble(days);
        System.arraycopy(doubleBytes, 0, result, offset3, 8);
        return result;
    }

    /**
     * Inserts a TextMsg row of type 2 with status 0 and is_show 0. The message's state is stored
     * as SoundTime, type as ShowTime, text as IDMsg and title as Txt_msg; an SQLiteException is
     * logged.
     */
    public void saveTextMsg(StatusInfo info) {
        try {
            this.database.database = this.database.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("TypeMsg", 2);
            values.put("Status", 0);
            values.put("TimeReg", System.currentTimeMillis());
            values.put("SoundTime", info.state);
            values.put("ShowTime", info.type);
            values.put("IDMsg", info.text);
            values.put("Txt_msg", info.title);
            values.put("is_show", 0);
            this.database.database.insert("TextMsg", null, values);
            this.database.database.close();
        } catch (SQLiteException e) {
            DbLogger.logError(e, new StringBuilder("Ошибка "), "iTaxi_DB");
        }
    }

    /**
     * Sets up a system message to be processed in timers.
     */
    public String queueMessage(StatusInfo statusInfo) {
        // Each call appends one StatusHolder to activeOrders and one VersionInfo to timers, so the
        // two lists grow together. Returns the message's text id.
        long currentTimeMillis = System.currentTimeMillis();
        statusInfo.timestamp = currentTimeMillis;
        VersionInfo timerObject = new VersionInfo();
        timerObject.code = 2;
        timerObject.text = statusInfo.text;

        StatusHolder orderStatus = new StatusHolder();
        timerObject.status = 0;

        int showTime = statusInfo.type;
        // type is the display time in seconds; for example 60 makes the timer expire one minute
        // from now.
        timerObject.startMs = System.currentTimeMillis() + showTime * 1000;
        TimeoutCalculator clock;
        int soundTime;
        // state is the sound time; 0 is passed to timeoutAfter as -1, which then decides the ring
        // time.
        if (statusInfo.state != 0) {
            clock = new TimeoutCalculator();
            soundTime = statusInfo.state;
        } else {
            clock = new TimeoutCalculator();
            soundTime = -1;
        }
        timerObject.endMs = clock.timeoutAfter(soundTime);

        orderStatus.statusInfo = statusInfo;

        this.activeOrders.add(orderStatus);
        this.timers.add(timerObject);

        return statusInfo.text;
    }

    /**
     * Stores a news message of type 1, first deleting any row with the same id so it is replaced.
     * Returns true even when the insert fails.
     */
    public boolean saveNewsMsg(StatusInfo statusInfo) {
        try {
            this.database.deleteTextMsg(statusInfo.text);
            this.database.database = database.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("TypeMsg", 1);
            values.put("Status", statusInfo.number);
            values.put("TimeReg", System.currentTimeMillis());
            values.put("SoundTime", statusInfo.state);
            values.put("ShowTime", statusInfo.type);
            values.put("IDMsg", statusInfo.text);
            values.put("Txt_msg", statusInfo.title);
            values.put("Title_msg", statusInfo.description);
            database.database.insert("TextMsg", null, values);
            database.database.close();
        } catch (SQLiteException e) {
            DbLogger.logError(e, new StringBuilder("AddNewsMsg Ошибка "), "iTaxi_DB");
        }
        return true;
    }

    /**
     * Merges a server order into orders. A known id gets its fields copied, its stops, equipment,
     * accounts, options and services rebuilt, its extras rebuilt only on a tariff change, and its
     * timer's expiry moved to statusCode seconds ahead; the result is true. A new id gets extras,
     * a pay limit and a timer, rings when stateCode is above 0, is saved, and returns false.
     */
    public boolean upsertJob(OrderDetails order)
	{
		for(int idx = 0; idx < orders.size(); idx++)
		{
		    OrderInfo existing = orders.get(idx);
			if (existing.details.orderId.equals(order.orderId))
			{
                existing.details.comments = order.comments;
                existing.details.pickupLat = order.pickupLat;
                existing.details.pickupLng = order.pickupLng;
                existing.details.destLat = order.destLat;
                existing.details.destLng = order.destLng;
                existing.details.startAdminRegion = order.startAdminRegion;
                existing.details.carClass = order.carClass;
                existing.details.comment = order.comment;
                existing.details.speed = order.speed;
                existing.details.address = order.address;
                existing.details.addressExtra = order.addressExtra;
                existing.details.clientId = order.clientId;
                existing.details.priority = order.priority;
                existing.details.serviceCode = order.serviceCode;
                existing.details.driverName = getOptionName(order.clientId);
                existing.details.createdTime = order.createdTime;
                existing.details.remark = order.remark;
                existing.details.extraNote = order.extraNote;
                existing.details.label = order.label;
                existing.details.typeId1 = order.typeId1;
                existing.details.pointIndex = order.pointIndex;
                existing.details.mode = order.mode;
                existing.details.levelCode = order.levelCode;
                existing.details.payType = order.payType;
                existing.details.statusText = order.statusText;
                existing.details.passengerCount = order.passengerCount;
                existing.details.childCount = order.childCount;
                existing.details.rating = order.rating;
                existing.details.status = order.status;

                if (existing.details.stops.size() > order.stops.size()) {
                    while (existing.details.stops.size() != order.stops.size())
                        existing.details.stops.remove(existing.details.stops.size() - 1);
                }
                // After the clear, each stop is copied into a new AddressPoint.
                existing.details.stops.clear();
                for(int i = 0; i < order.stops.size(); i++)
                {
                    if (existing.details.stops.size() < (i + 1)) {
                        AddressPoint x = new AddressPoint();
                        existing.details.stops.add(x);
                    }
                    AddressPoint y = existing.details.stops.get(i);
                    y.id = order.stops.get(i).id;
                    y.orderNum = order.stops.get(i).orderNum;
                    y.isControlAdr = order.stops.get(i).isControlAdr;
                    y.timeAlert = order.stops.get(i).timeAlert;
                    y.stopEnd = order.stops.get(i).stopEnd;
                    y.homeId = order.stops.get(i).homeId;
                    y.radiusControl = order.stops.get(i).radiusControl;
                    y.latitude = order.stops.get(i).latitude;
                    y.longitude = order.stops.get(i).longitude;
                    y.region = order.stops.get(i).region;
                    y.adminRegion = order.stops.get(i).adminRegion;
                    y.street = order.stops.get(i).street;
                    y.home = order.stops.get(i).home;
                    y.fullAdr = order.stops.get(i).fullAdr;
                    y.comment = order.stops.get(i).comment;

                    existing.details.stops.set(i, y);
                }

                existing.details.cardNumber = order.cardNumber;
                existing.details.weight = order.weight;
                existing.details.totalDistance = order.totalDistance;
                existing.details.totalTime = order.totalTime;
                existing.details.tip = order.tip;
                existing.details.latitude = order.latitude;
                existing.details.longitude = order.longitude;
                // extraList is rebuilt only when the tariff changes, so the time and distance
                // already accumulated survive other updates.
                if (!existing.details.orderNote.equals(order.orderNote)) {
                    existing.details.orderNote = order.orderNote;
                    existing.details.extraList.clear();
                    fillOrderItems(existing.details);
                }
                if (existing.details.history.size() > order.history.size()) {
                    while (existing.details.history.size() != order.history.size())
                        existing.details.history.remove(existing.details.history.size() - 1);
                }
                // Equipment entries left from before are reused, and only id, title and rate are
                // copied into them, so their other fields keep their old values.
                for(int i = 0; i < order.history.size(); i++)
                {
                    if (existing.details.history.size() < (i + 1)) {
                        TariffInfo x = new TariffInfo();
                        existing.details.history.add(x);
                    }
                    TariffInfo y = (TariffInfo)existing.details.history.get(i);
                    y.id = ((TariffInfo)order.history.get(i)).id;
                    y.title = ((TariffInfo)order.history.get(i)).title;
                    y.rate = ((TariffInfo)order.history.get(i)).rate;

                    existing.details.history.set(i, y);
                }

                existing.details.extraItems.clear();
                for(int i = 0; i < order.extraItems.size(); i++) {
                    AccountInfo x = new AccountInfo();
                    x.comment = ((AccountInfo)order.extraItems.get(i)).comment;
                    x.limitBalance = ((AccountInfo)order.extraItems.get(i)).limitBalance;
                    x.balance = ((AccountInfo)order.extraItems.get(i)).balance;
                    x.typePayId = ((AccountInfo)order.extraItems.get(i)).typePayId;
                    x.id = ((AccountInfo)order.extraItems.get(i)).id;

                    existing.details.extraItems.add(x);
                }
                existing.details.options.clear();
                for(int i = 0; i < order.options.size(); i++) {
                    TariffData x = new TariffData();
                    x.minFare = order.options.get(i).minFare;
                    x.waitTime = order.options.get(i).waitTime;
                    x.basePrice = order.options.get(i).basePrice;
                    x.pricePerKm = order.options.get(i).pricePerKm;
                    x.pricePerMinute = order.options.get(i).pricePerMinute;
                    x.zoneId = order.options.get(i).zoneId;

                    existing.details.options.add(x);
                }

               existing.details.services.clear();
                for(int i = 0; i < order.services.size(); i++) {
                    LabelInfo x = new LabelInfo();
                    x.label = order.services.get(i).label;
                    x.value = order.services.get(i).value;
                    x.hint = order.services.get(i).hint;
                    existing.details.services.add(x);
                }

                orders.set(idx, existing);
                this.refresh ();
				
				((MainActivity)context).requestOrderListUpdate();
				
				for(int i = 0; i < timers.size(); i++)
				{
				    VersionInfo driverVersion = (VersionInfo) timers.get(i);
					if(driverVersion.text.equals(order.orderId)) {
						// Only the first timer for the id gets the new expiry.
						driverVersion.startMs = System.currentTimeMillis() + order.statusCode * 1000;
						timers.set(i, driverVersion);
						break;
					}
				}
				return true;
			}
		}
		

		VersionInfo driverVersion= new VersionInfo();
		driverVersion.code = 1;
		driverVersion.text = order.orderId;
		OrderInfo orderInfo = new OrderInfo();
        // A new order always starts with a fresh extraList built from its tariff.
        order.extraList = new ArrayList<>();
        fillOrderItems(order);
		orderInfo.details = order;
		orderInfo.state = order.typeId;
        orderInfo.details.driverName = getOptionName(order.clientId);
        // the pay limit: MaxMoneyPay of the order's pay type, or a very large default when none matches
        double rate = 1E06;
        for(int i = 0; i < payTypes.size(); i++) {
            TypePay x = (TypePay) payTypes.get(i);
            if (x.id == orderInfo.details.clientId) {
                rate = x.maxMoneyPay;
                break;
            }
        }
        orderInfo.details.discount = rate;
        orderInfo.details.serviceCode = order.serviceCode;

        // State 8 gets timer status 0, which counts down and removes the order at expiry; other
        // states get 2, which counts down and then switches to status 1.
        if(orderInfo.state == 8)
          driverVersion.status = 0;
        else
          driverVersion.status = 2;

		driverVersion.text = order.orderId;
		driverVersion.startMs = System.currentTimeMillis() + order.statusCode * 1000;
		// endMs is the ring time used by refreshTimerState, stateCode seconds from now.
		driverVersion.endMs = System.currentTimeMillis() + order.stateCode * 1000;
		
		
		if(order.stateCode > 0)
			playIncomeOrderSound();

		orders.add(orderInfo);
		
        // refreshTimerState scans timers from the end, so a state-11 timer put at the front is
        // looked at after all others.
        if (orderInfo.state == 11)
            timers.add(0, driverVersion);
        else
		timers.add(driverVersion);
		
		database.addOrder(orders, order.orderId);
		((MainActivity)context).requestOrderListUpdate();
		return false;
	}

	/**
	 * Applies a status update carried in an OrderDetails. 1000 is ignored with true, 1 or 100 and
	 * above delete the order, and otherwise the timer gets status 1 and the order takes the
	 * status, equipment and a set of fields. Returns false when the id is unknown.
	 */
	public boolean onStatusChanged(OrderDetails order)
	{
        if(order.typeId == 1000){
			return true;
		}
		
		if(order.typeId == 1 || order.typeId >= 100){
            deleteOrder(order.orderId);
            ((MainActivity)context).requestOrderListUpdate();
            return true;
		}
		synchronized(timers)
		{
			for(int i = 0; i < timers.size(); i++)
			{
			    VersionInfo driverVersion = (VersionInfo) timers.get(i);
				if(driverVersion.text.equals(order.orderId))
				{
					driverVersion.status = 1;
					timers.set(i, driverVersion);
					break;
				}
			}
		}
		
		for(int i = 0; i < orders.size(); i++)
		{
		    OrderInfo orderInfo = orders.get(i);
			if(orderInfo.details.orderId.equals(order.orderId))
			{
                if (order.typeId == 3)
                    orderInfo.details.startTime = Clock.create().startTimeMillis;
                if (order.typeId == 4) {
                    if (callbackHolder.autoOnTaxometer && orderInfo.details.serviceCode != -1)
                        orderInfo.details.serviceCode = 1;

                    orderInfo.details.endTime = Clock.create().startTimeMillis;
                    orderInfo.details.queueTime = Clock.create().startTimeMillis;
                }

                // Equipment is replaced with new items whose index is 1; applyRouteStates later
                // copies that index into its list.
                orderInfo.details.history.clear();
                for(int z = 0; z < order.history.size(); z++) {
                    TariffInfo tInfo = new TariffInfo();
                    tInfo.index = 1;
                    tInfo.id = ((TariffInfo)order.history.get(z)).id;
                    tInfo.code = ((TariffInfo)order.history.get(z)).code;
                    tInfo.level = ((TariffInfo)order.history.get(z)).level;
                    tInfo.rate = ((TariffInfo)order.history.get(z)).rate;
                    tInfo.title = ((TariffInfo)order.history.get(z)).title;
                    tInfo.limit = ((TariffInfo)order.history.get(z)).limit;
                    tInfo.flag = ((TariffInfo)order.history.get(z)).flag;
                    tInfo.count = ((TariffInfo)order.history.get(z)).count;
                    tInfo.kind = ((TariffInfo)order.history.get(z)).kind;

                    orderInfo.details.history.add(tInfo);
                }
				
				orderInfo.details.typeId = orderInfo.state = order.typeId;
				orderInfo.details.priority = order.priority;
                orderInfo.details.serviceCode = order.serviceCode;
				orderInfo.details.createdTime = order.createdTime;
				orderInfo.details.pointIndex = order.pointIndex;
				orderInfo.details.latitude = order.latitude;
				orderInfo.details.longitude = order.longitude;
				// An empty incoming payType, statusText or cardNumber keeps the current value, so these
				// fields can be set but never cleared by this update.
				if(!order.payType.equals(""))
				{
				    orderInfo.details.payType = order.payType;
				}

				if(!order.statusText.equals(""))
				{
				    orderInfo.details.statusText = order.statusText;
				}

				if(!order.cardNumber.equals(""))
				{
				    orderInfo.details.cardNumber = order.cardNumber;
				}
				orderInfo.details.paid = order.paid;
				orderInfo.details.updatedTime = order.updatedTime;
				
				orders.set(i, orderInfo);
				this.refresh();
								
				((MainActivity)context).requestOrderListUpdate();
				return true;
			}
		}
		return false;
	}

  /**
   * One tick of the meter. For each order it updates the extra records by status, zones and driver
   * state, and for status 4 it adds elapsed time to stopped or moving time and speedDelta to fare.
   * occupiedSeats 0 counts the next interval as stopped and 1 as moving. Returns the negated count
   * of a seats-7 record stopped because occupiedSeats was nonzero, else 0.
   */
  public int updateOrderStates(int occupiedSeats, double speedDelta, double latitude, double longitude, int paymentMethod, boolean isDriverBusy, double parkingDistance, int workStatus) {
    // Status 7 with a real position turns off isDriverBusy, so zone checks use the position.
    if (workStatus == 7 && latitude != 0.0d && longitude != 0.0d) {
      isDriverBusy = false;
    }
    int orderSelection = 0;

    for (int o = 0; o < this.orders.size(); o++) {
      OrderInfo orderID = this.orders.get(o);
      OrderDetails orderData = orderID.details;
      // Every order receives the same parkingDistance value each tick.
      orderData.distance = parkingDistance;
      long currentTime;
      long timeDelta;

      // Type 3 times records only once the order is paid (status 9: the client is told). Unpaid orders just stop their seats-6
      // and seats-7 code-0 records.
      if (orderData.typeId == 3) {
        if (Boolean.TRUE.equals(orderID.details.paid)) {
          int tarMinute = getMinuteOfDay(orderID.details.endTime);
          timeDelta = Math.abs(0L);
          currentTime = System.currentTimeMillis();

          for (int i = 0; i < orderID.details.extraList.size(); i++) {
            TripRecord tmpTR = (TripRecord) orderID.details.extraList.get(i);
            Boolean setTime = false;
            // Zone used for the single-zone check: the ZoneIn id when set, else the ZoneNotIn id.
            int tmpZoneID;
            if (tmpTR.bonus == 0)
              tmpZoneID = tmpTR.hour;
            else
              tmpZoneID = tmpTR.bonus;
            // Code-0 waiting records of types 3, 4 and 8.
            if ((tmpTR.code == 0 && tmpTR.seats == 3) || (tmpTR.code == 0 && tmpTR.seats == 4) || (tmpTR.code == 0 && tmpTR.seats == 8)) {
              // A preliminary order (priority 0) whose creation time is still ahead does not count
              // waiting yet.
              if (orderID.details.priority == 0 && orderID.details.createdTime > Clock.create().startTimeMillis) {
                continue;
              }
              // the time window may wrap around midnight
              if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
                setTime = true;
              } else
                setTime = false;

              // minute is the record's state: 1 inside its ZoneIn zone, 2 inside ZoneIn and
              // outside ZoneNotIn, 0 outside ZoneNotIn, and 3 stopped. Time is added only when the
              // state is the same as on the last tick, then timestamp moves to now.
              if (setTime) {
                // While busy, only records with flag 1 keep counting, without a position check:
                // ZoneIn records as inside and ZoneNotIn records as outside; others stop.
                if (isDriverBusy) {
                  if (tmpTR.flag == 1) {
                    if (tmpTR.bonus != 0) {
                      if (tmpTR.minute == 1) {
                        currentTime = System.currentTimeMillis();
                        // limitDuration caps a tick gap above 100 seconds to 1 second, so a long
                        // pause adds 1000 ms instead of its full length.
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 1;
                      orderID.details.extraList.set(i, tmpTR);
                      continue;
                    }
                    if (tmpTR.hour != 0) {
                      if (tmpTR.minute == 0) {
                        currentTime = System.currentTimeMillis();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 0;
                      orderID.details.extraList.set(i, tmpTR);
                      continue;
                    }
                  }
                  tmpTR.minute = 3;
                } else {
                  if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                    if (isInZone(latitude, longitude, tmpTR.bonus) && !isInZone(latitude, longitude, tmpTR.hour)) {
                      if (tmpTR.minute == 2) {
                        currentTime = System.currentTimeMillis();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 2;
                    } else
                      tmpTR.minute = 3;
                  } else if (isInZone(latitude, longitude, tmpZoneID)) {
                    if (tmpTR.bonus != 0) {
                      if (tmpTR.minute == 1) {
                        currentTime = System.currentTimeMillis();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 1;
                    } else
                      tmpTR.minute = 3;
                  } else if (tmpTR.hour != 0) {
                    if (tmpTR.minute == 0) {
                      currentTime = System.currentTimeMillis();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 0;
                  } else
                    tmpTR.minute = 3;
                }
              } else
                tmpTR.minute = 3;
            } else
              tmpTR.minute = 3;
            orderID.details.extraList.set(i, tmpTR);
          }
          this.orders.set(o, orderID);
        } else {
          // Unpaid status-3 orders only stop their hand-operated time records.
          for (int i = 0; i < orderID.details.extraList.size(); i++) {
            TripRecord tmpTR = (TripRecord) orderID.details.extraList.get(i);
            if (tmpTR.seats == 6 || tmpTR.seats == 7) {
              if (tmpTR.code == 0) {
                tmpTR.minute = 3;
                orderID.details.extraList.set(i, tmpTR);
              }
            }
          }
        }
      }

      // Status 2: waiting records of types 5 and 9 count time by the same zone rules, and mileage
      // records of types 2 and 3 add speedDelta when paymentMethod is 1.
      if (orderID.details.typeId == 2) {
        int tarMinute = getMinuteOfDay(orderID.details.endTime);
        currentTime = System.currentTimeMillis();
        // Minutes since endTime, used against each mileage record's minute threshold.
        int minuteDelta = (int) Math.abs((currentTime - orderID.details.endTime) / 60000L);

        for (int i = 0; i < orderID.details.extraList.size(); i++) {
          TripRecord tmpTR = (TripRecord) orderID.details.extraList.get(i);
          Boolean setTime = false;
          int tmpZoneID;
          if (tmpTR.bonus == 0)
            tmpZoneID = tmpTR.hour;
          else
            tmpZoneID = tmpTR.bonus;
          if ((tmpTR.code == 0 && tmpTR.seats == 5) || (tmpTR.code == 0 && tmpTR.seats == 9)) {
            if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
              setTime = true;
            } else
              setTime = false;
            if (setTime) {
              if (isDriverBusy) {
                if (tmpTR.flag == 1) {
                  if (tmpTR.bonus != 0) {
                    if (tmpTR.minute == 1) {
                      currentTime = System.currentTimeMillis();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 1;
                    orderID.details.extraList.set(i, tmpTR);
                    continue;
                  }

                  if (tmpTR.hour != 0) {
                    if (tmpTR.minute == 0) {
                      currentTime = System.currentTimeMillis();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 0;
                    orderID.details.extraList.set(i, tmpTR);
                    continue;
                  }
                }
                tmpTR.minute = 3;
              } else {
                if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                  if (isInZone(latitude, longitude, tmpTR.bonus) && !isInZone(latitude, longitude, tmpTR.hour)) {
                    if (tmpTR.minute == 2) {
                      currentTime = System.currentTimeMillis();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 2;
                  } else
                    tmpTR.minute = 3;
                } else if (isInZone(latitude, longitude, tmpZoneID)) {
                  if (tmpTR.bonus != 0) {
                    if (tmpTR.minute == 1) {
                      currentTime = System.currentTimeMillis();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 1;
                  } else
                    tmpTR.minute = 3;
                } else if (tmpTR.hour != 0) {
                  if (tmpTR.minute == 0) {
                    currentTime = System.currentTimeMillis();
                    timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                    tmpTR.duration += Math.abs(timeDelta);
                  }
                  currentTime = System.currentTimeMillis();
                  tmpTR.timestamp = currentTime;
                  tmpTR.minute = 0;
                } else
                  tmpTR.minute = 3;
              }
            } else
              tmpTR.minute = 3;
            orderID.details.extraList.set(i, tmpTR);
            continue;
          }

          if ((tmpTR.code == 1 && tmpTR.seats == 2) || (tmpTR.code == 1 && tmpTR.seats == 3)) {
            if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
              setTime = true;
            } else
              setTime = false;
            if (setTime && paymentMethod == 1) {
              if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                if (isInZone(latitude, longitude, tmpTR.bonus) && !isInZone(latitude, longitude, tmpTR.hour)) {
                  if (tmpTR.longitudeDelta <= minuteDelta)
                    tmpTR.rate = tmpTR.rate + speedDelta;
                }
              } else if (isInZone(latitude, longitude, tmpZoneID)) {
                if (tmpTR.bonus != 0 && tmpTR.longitudeDelta <= minuteDelta)
                  tmpTR.rate = tmpTR.rate + speedDelta;
              } else if (tmpTR.hour != 0 && tmpTR.longitudeDelta <= minuteDelta)
                tmpTR.rate = tmpTR.rate + speedDelta;
            }
          }
          // Every record that is not a type-5 or type-9 waiting record, including the
          // hand-operated ones, is stopped while the status is 2.
          tmpTR.minute = 3;
          orderID.details.extraList.set(i, tmpTR);
        }
        orders.set(o, orderID);
      }

      // Runs for every status: running hand records of seats 6 add the full elapsed time without
      // limitDuration, seats 7 add it only while occupiedSeats is 0, and running seats-4 mileage
      // records add time and the absolute speedDelta.
      for (int i = 0; i < orderID.details.extraList.size(); i++) {
        TripRecord tmpTR = (TripRecord) orderID.details.extraList.get(i);

        if (tmpTR.seats == 6 && tmpTR.code == 0 && tmpTR.minute == 0) {
          currentTime = System.currentTimeMillis();
          timeDelta = currentTime - tmpTR.timestamp;
          tmpTR.duration += Math.abs(timeDelta);
          currentTime = System.currentTimeMillis();
          tmpTR.timestamp = currentTime;
          orderID.details.extraList.set(i, tmpTR);
        }

        if (tmpTR.seats == 7 && tmpTR.code == 0 && tmpTR.minute == 0) {
          if (occupiedSeats == 0) {
            currentTime = System.currentTimeMillis();
            timeDelta = currentTime - tmpTR.timestamp;
            tmpTR.duration += Math.abs(timeDelta);
            currentTime = System.currentTimeMillis();
            tmpTR.timestamp = currentTime;
            orderID.details.extraList.set(i, tmpTR);
          } else {
            // A seats-7 record stops as soon as occupiedSeats is nonzero, and its negated count is
            // returned to the caller.
            tmpTR.minute = 3;
            currentTime = System.currentTimeMillis();
            tmpTR.timestamp = currentTime;
            orderID.details.extraList.set(i, tmpTR);
            orderSelection = -tmpTR.count;
          }
        }

        if (tmpTR.seats == 4 && tmpTR.code == 1 && tmpTR.minute == 0) {
          currentTime = System.currentTimeMillis();
          timeDelta = currentTime - tmpTR.timestamp;
          tmpTR.duration += Math.abs(timeDelta);
          double dist = 0.0d;
          dist = Math.abs(speedDelta);
          tmpTR.rate = tmpTR.rate + dist;
          currentTime = System.currentTimeMillis();
          tmpTR.timestamp = currentTime;
          orderID.details.extraList.set(i, tmpTR);
        }
      }

      if (orderID.details.typeId == 4) {
        int tarMinute = getMinuteOfDay(orderID.details.endTime);
        currentTime = System.currentTimeMillis();
        int minuteDelta = (int) Math.abs((currentTime - orderID.details.endTime) / 60000L);
        // The first status-4 tick starts the interval at now, so it adds nothing.
        if (orderID.details.queueTime == 0L) {
          currentTime = System.currentTimeMillis();
          orderID.details.queueTime = currentTime;
        }
        currentTime = System.currentTimeMillis();
        timeDelta = currentTime - orderID.details.queueTime;
        // The interval since the last tick is counted by the seat value stored on that tick, then
        // the new value is stored for the next one. With seatCount 0 and 3000 ms elapsed,
        // groupIndex gains 3000.
        if (orderID.details.seatCount == 0) {
          orderID.details.groupIndex = (int) (orderID.details.groupIndex + timeDelta);
        }
        if (orderID.details.seatCount == 1) {
          orderID.details.sortIndex = (int) (orderID.details.sortIndex + timeDelta);
        }
        orderID.details.seatCount = occupiedSeats;
        orderID.details.queueTime = Clock.create().startTimeMillis;
        orderID.details.fare += speedDelta;

        for (int i = 0; i < orderID.details.extraList.size(); i++) {
          TripRecord tmpTR = (TripRecord) orderID.details.extraList.get(i);
          // Records handled in the earlier passes are skipped; the rest are processed by type
          // below.
          if ((tmpTR.code == 0 && tmpTR.seats == 5)
                  || (tmpTR.code == 0 && tmpTR.seats == 6)
                  || (tmpTR.code == 0 && tmpTR.seats == 7)
                  || (tmpTR.code == 0 && tmpTR.seats == 3)
                  || (tmpTR.code == 0 && tmpTR.seats == 4)
                  || (tmpTR.code == 0 && tmpTR.seats == 8)
                  || (tmpTR.code == 0 && tmpTR.seats == 9)
                  || (tmpTR.code == 1 && tmpTR.seats == 2)
                  || (tmpTR.code == 1 && tmpTR.seats == 3)
                  || (tmpTR.code == 1 && tmpTR.seats == 4))

          {
          } else {
            int tmpZoneID;
            if (tmpTR.bonus == 0)
              tmpZoneID = tmpTR.hour;
            else
              tmpZoneID = tmpTR.bonus;
            Boolean setTime = false;
            if (tmpTR.code == 0) {
              if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
                setTime = true;
              }
              if (setTime) {
                if (isDriverBusy) {

                  if (tmpTR.flag == 1) {
                    if (tmpTR.bonus != 0) {
                      if (tmpTR.minute == 1) {
                        currentTime = System.currentTimeMillis();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        // Seats-1 time records count nothing when paymentMethod is 0, and seats-2
                        // records nothing when it is 1.
                        if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0) {
                          timeDelta = 0L;
                        }
                        if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1) {
                          timeDelta = 0L;
                        }
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 1;
                    } else if (tmpTR.hour != 0) {
                      if (tmpTR.minute == 0) {
                        currentTime = System.currentTimeMillis();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0) {
                          timeDelta = 0L;
                        }
                        if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1) {
                          timeDelta = 0L;
                        }
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 0;
                    } else
                      tmpTR.minute = 3;
                  } else
                    tmpTR.minute = 3;
                } else {
                  if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                    if (isInZone(latitude, longitude, tmpTR.bonus) && !isInZone(latitude, longitude, tmpTR.hour)) {
                      if (tmpTR.minute == 2) {
                        currentTime = System.currentTimeMillis();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0)
                        {
                          timeDelta = 0L;
                        }
                        if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1)
                        {
                          timeDelta = 0L;
                        }
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 2;
                    } else
                      tmpTR.minute = 3;
                  } else if (isInZone(latitude, longitude, tmpZoneID)) {
                    if (tmpTR.bonus != 0) {
                      if (tmpTR.minute == 1) {
                        currentTime = System.currentTimeMillis();
                        timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                        if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0) {
                          timeDelta = 0L;
                        }
                        if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1) {
                          timeDelta = 0L;
                        }
                        tmpTR.duration += Math.abs(timeDelta);
                      }
                      currentTime = System.currentTimeMillis();
                      tmpTR.timestamp = currentTime;
                      tmpTR.minute = 1;
                    } else
                      tmpTR.minute = 3;
                  } else if (tmpTR.hour != 0) {
                    if (tmpTR.minute == 0) {
                      currentTime = System.currentTimeMillis();
                      timeDelta = limitDuration(currentTime - tmpTR.timestamp);
                      if (tmpTR.code == 0 && tmpTR.seats == 1 && paymentMethod == 0) {
                        timeDelta = 0L;
                      }
                      if (tmpTR.code == 0 && tmpTR.seats == 2 && paymentMethod == 1) {
                        timeDelta = 0L;
                      }
                      tmpTR.duration += Math.abs(timeDelta);
                    }
                    currentTime = System.currentTimeMillis();
                    tmpTR.timestamp = currentTime;
                    tmpTR.minute = 0;
                  } else
                    tmpTR.minute = 3;
                }
                // Only records in their time window return here; others go through the checks
                // below and end stopped.
                orderID.details.extraList.set(i, tmpTR);
                continue;
              }
            }
            if (tmpTR.code == 1) {
              if (tmpTR.rank < tmpTR.level && tmpTR.rank <= tarMinute && tmpTR.level >= tarMinute || tmpTR.rank >= tmpTR.level && (tmpTR.rank <= tarMinute || tmpTR.level >= tarMinute)) {
                setTime = true;
              } else
                setTime = false;
              if (setTime && paymentMethod == 1) {
                if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                  if (isInZone(latitude, longitude, tmpTR.bonus) && !isInZone(latitude, longitude, tmpTR.hour)) {
                    if (tmpTR.longitudeDelta <= minuteDelta)
                      tmpTR.rate = tmpTR.rate + speedDelta;
                  }
                } else if (isInZone(latitude, longitude, tmpZoneID)) {
                  if (tmpTR.bonus != 0 && tmpTR.longitudeDelta <= minuteDelta)
                    tmpTR.rate = tmpTR.rate + speedDelta;
                } else if (tmpTR.hour != 0 && tmpTR.longitudeDelta <= minuteDelta)
                  tmpTR.rate = tmpTR.rate + speedDelta;
              }
            }

            // Zone price records add speedDelta into rate while the position matches, and
            // buildReceipt picks a zone price once its rate is above zero. Their longitudeDelta is
            // 0, so the minute check always passes.
            if (tmpTR.code == 2 && paymentMethod == 1) {
              if (tmpTR.bonus != 0 && tmpTR.hour != 0) {
                if (isInZone(latitude, longitude, tmpTR.bonus) && !isInZone(latitude, longitude, tmpTR.hour)) {
                  if (tmpTR.longitudeDelta <= minuteDelta) {
                    tmpTR.rate = tmpTR.rate + speedDelta;
                  }
                }
              } else if (isInZone(latitude, longitude, tmpZoneID)) {
                if (tmpTR.bonus != 0 && tmpTR.longitudeDelta <= minuteDelta) {
                  Log.d("iTaxi_TMess", "IN dist:" + String.valueOf(tmpTR.rate) + " Zone_ID:" + String.valueOf(tmpTR.bonus));
                  tmpTR.rate = tmpTR.rate + speedDelta;
                }
              } else if (tmpTR.hour != 0 && tmpTR.longitudeDelta <= minuteDelta) {
                tmpTR.rate = tmpTR.rate + speedDelta;
              }
            }
            tmpTR.minute = 3;
            orderID.details.extraList.set(i, tmpTR);
          }
        }
        orders.set(o, orderID);
      }
    }
    return orderSelection;
  }

    /**
     * Applies a server event to the order whose id equals event.label. 9 marks the order paid at
     * the current time; 3, 4, 2 and 11 set its status; 5, 6, 7 and 12 remove it, drop its order
     * timer and queue a cancellation message. With any other value, or an unknown id, the order
     * stays but its order timer is dropped.
     */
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
                if (value != 5 && value != 6 && value != 7 && value != 12) {
                    if (value == 9) {
                        OrderDetails details = order.details;
                        details.paid = Boolean.TRUE;
                        long currentTimeMillis = System.currentTimeMillis();
                        details.updatedTime = currentTimeMillis;
                        // Moves the quiet window two seconds ahead before the change sound plays.
                        lastUpdate = TimeUtil.now() + 2 * 1000;
                        playOnChangeStatusSound();
                        break;
                    }
                    if (value == 3 || value == 4 || value == 2 || value == 11) {
                        order.state = value;
                        order.details.typeId = value;
                        playOnChangeStatusSound();
                        break;
                    }
                    j++;
                    continue;
                }
                // the order was withdrawn: tell the driver and drop it
                status = new StatusInfo();
                status.text = event.label;
                // The cancellation message shows for 60 seconds, and 15 is its sound time.
                status.type = 60;
                status.state = 15;
                // With the initial bodyTemplate, which is only the placeholder, the title is the
                // cancellation banner followed by the order comment.
                status.title = bodyTemplate.replace("@BodyOrderTXT@", cancelledMessage + order.details.comment);
                orders.remove(j);
            } else {
                status = null;
            }
            // Removes the first order timer (code 1) for the id; message timers are left alone.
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
        // refresh also saves the shortened order list.
        refresh();
        ((MainActivity) context).requestOrderListUpdate();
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
        // Rings whenever the quiet window from lastUpdate has passed while a timer is pending,
        // before any timer is looked at.
        if (quietUntil < currentTimeMillis && !timers.isEmpty()) {
            playIncomeOrderSound();
        }
        synchronized (timers) {
            int size = timers.size();
            int i;
            // first pass: drop expired order timers
            while (true) {
                // i is reset each time round, so the searches later in the method start from the
                // first order.
                i = 0;
                if (size == 0) {
                    break;
                }
                int index = size - 1;
                VersionInfo timer = (VersionInfo) timers.get(index);
                if (timer.code == 1 && timer.status == 0) {
                    long signalAt = timer.endMs;
                    // Once endMs has passed the income sound plays; before that any ringing is
                    // stopped.
                    if (signalAt < new TimeoutCalculator().startTime) {
                        playIncomeOrderSound();
                    } else {
                        stopRingtones();
                    }
                    long expiresAt = timer.startMs;
                    if (expiresAt < new TimeoutCalculator().startTime) {
                        timers.remove(index);
                        for (; i < orders.size(); i++) {
                            OrderInfo order = orders.get(i);
                            if (order.details.orderId.equals(timer.text)) {
                                orders.remove(i);
                                database.deleteOrder(order.details.orderId);
                                ((MainActivity) context).requestOrderListUpdate();
                                break;
                            }
                        }
                    }
                }
                size--;
            }
            if (timers.size() <= 0) {
                count = -16777216; // black
                currentOrderCode = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
                return 0;
            }
            // Second pass from the newest timer: the first code-1 timer with status 0, 1 or 2, or
            // the first code-2 timer, decides what is shown.
            for (int size1 = timers.size(); size1 != 0; size1--) {
                int index = size1 - 1;
                VersionInfo timer = (VersionInfo) timers.get(index);
                int code = timer.code;
                if (code == 1) {
                    int mode = timer.status;
                    // Status 0 shows a red countdown to startMs; an expired one removes the timer
                    // and its order, and the scan goes on.
                    if (mode == 0) {
                        long signalAt = timer.endMs;
                        if (signalAt < new TimeoutCalculator().startTime) {
                            playIncomeOrderSound();
                        } else {
                            stopRingtones();
                        }
                        long expiresAt = timer.startMs;
                        if (expiresAt < new TimeoutCalculator().startTime) {
                            timers.remove(index);
                            for (int k = 0; k < orders.size(); k++) {
                                OrderInfo order = orders.get(k);
                                if (order.details.orderId.equals(timer.text)) {
                                    orders.remove(k);
                                    database.deleteOrder(order.details.orderId);
                                    ((MainActivity) context).requestOrderListUpdate();
                                    break;
                                }
                            }
                            continue;
                        }
                        count = -65536; // red
                        long expiresAt1 = timer.startMs;
                        // formatElapsed takes milliseconds, so 95000 shows as 00:01:35.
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
                    // Status 1 shows the clock, or a green countdown while the order's waitTime is
                    // ahead.
                    if (mode == 1) {
                        count = -16777216; // black
                        currentOrderCode = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
                        long quietUntil1 = this.lastUpdate;
                        long currentTimeMillis1 = System.currentTimeMillis();
                        if (quietUntil1 < currentTimeMillis1) {
                            playIncomeOrderSound();
                        }
                        while (i < orders.size()) {
                            OrderInfo order = orders.get(i);
                            if (!order.details.orderId.equals(timer.text)) {
                                i++;
                                continue;
                            }
                            currentOrder = order;
                            long now = new TimeoutCalculator().startTime;
                            long waitUntil = order.details.waitTime;
                            if (now < waitUntil) {
                                count = -16711936; // green
                                currentOrderCode = formatElapsed(waitUntil - new TimeoutCalculator().startTime);
                            }
                            break;
                        }
                        return 1;
                    }
                    // Status 2 counts down in red; when it expires it switches to status 1 and
                    // rings, and formatElapsed shows the overdue time without a sign.
                    if (mode == 2) {
                        long signalAt = timer.endMs;
                        if (signalAt < new TimeoutCalculator().startTime) {
                            playIncomeOrderSound();
                        } else {
                            stopRingtones();
                        }
                        long expiresAt = timer.startMs;
                        if (expiresAt < new TimeoutCalculator().startTime) {
                            timer.status = 1;
                            playIncomeOrderSound();
                        }
                        count = -65536; // red
                        long expiresAt1 = timer.startMs;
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
                // Message timers: status 0 counts down in red and removes the message from
                // activeOrders and the database at expiry; any other status shows the clock.
                if (code == 2) {
                    if (timer.status == 0) {
                        long signalAt = timer.endMs;
                        if (signalAt < new TimeoutCalculator().startTime) {
                            long quietUntil1 = this.lastUpdate;
                            long currentTimeMillis2 = System.currentTimeMillis();
                            if (quietUntil1 < currentTimeMillis2) {
                                playIncomeOrderSound();
                            }
                        } else {
                            stopRingtones();
                        }
                        long expiresAt = timer.startMs;
                        if (expiresAt < new TimeoutCalculator().startTime) {
                            timers.remove(index);
                            for (int k = 0; k < activeOrders.size(); k++) {
                                StatusHolder holder = (StatusHolder) activeOrders.get(k);
                                if (holder.statusInfo.text.equals(timer.text)) {
                                    database.deleteTextMsg(holder.statusInfo.text);
                                    activeOrders.remove(k);
                                    break;
                                }
                            }
                            continue;
                        }
                        count = -65536; // red
                        long expiresAt1 = timer.startMs;
                        long currentTimeMillis3 = System.currentTimeMillis();
                        currentOrderCode = formatElapsed(expiresAt1 - currentTimeMillis3);
                        for (; i < activeOrders.size(); i++) {
                            StatusHolder holder = (StatusHolder) activeOrders.get(i);
                            if (holder.statusInfo.text.equals(timer.text)) {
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
                    if (quietUntil1 < currentTimeMillis1) {
                        playIncomeOrderSound();
                    }
                    for (; i < activeOrders.size(); i++) {
                        StatusHolder holder = (StatusHolder) activeOrders.get(i);
                        if (holder.statusInfo.text.equals(timer.text)) {
                            currentTariff = holder;
                            break;
                        }
                    }
                    return 2;
                }
            }
        }
        // Reached when every remaining timer has an unknown code or status, or all were removed in
        // the second pass.
        count = -16777216; // black
        currentOrderCode = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
        return 0;
    }

    /**
     * Reloads bsoList from the Bso table in row order, number from ExtID and text from Num,
     * skipping rows that fail, and reads the stored checksum from the BSOCheckSumm preference, 0
     * when absent.
     */
    public void loadBso() {
        bsoList.clear();
        try {
            (database.database = database.dbHelper.getReadableDatabase()).setLockingEnabled(false);
            Cursor cursor = database.database.rawQuery("SELECT _id,ExtID,Num FROM Bso ORDER BY 1 ", new String[0]);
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
            database.database.close();
        } catch (SQLiteException e) {
            DbLogger.logError(e, new StringBuilder("Ошибка LoadBSO "), "iTaxi_DB");
        }
        bsoChecksum = PreferenceManager.getDefaultSharedPreferences(context).getInt("BSOCheckSumm", 0);
    }

    /**
     * Replaces the stored BSO list with the bso children of data: each needs an ID, and a missing
     * num leaves text null. The table is emptied and each row is inserted with its own open and
     * close, then the checksum is saved with a synchronous commit. Always returns true.
     */
    public boolean saveBso(Element data, int checkSum) {
        NodeList list = data.getChildNodes();
        bsoList.clear();
        int index = 0;
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeName().equals("bso")) {
                ConfigEntry bso = new ConfigEntry();
                bso.number = Integer.parseInt(node.getAttributes().getNamedItem("ID").getNodeValue());
                try {
                    bso.text = node.getAttributes().getNamedItem("num").getNodeValue();
                } catch (Exception e) {
                }
                bsoList.add(bso);
            }
        }
        (database.database = database.dbHelper.getWritableDatabase()).execSQL("DELETE FROM Bso ;");
        database.database.close();
        for (; index < bsoList.size(); index++) {
            ConfigEntry bso = (ConfigEntry) bsoList.get(index);
            int number = bso.number;
            String text = bso.text;
            try {
                database.database = database.dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("ExtID", Integer.valueOf(number));
                values.put("Num", text);
                database.database.insert("Bso", null, values);
                database.database.close();
            } catch (SQLiteException e) {
                DbLogger.logError(e, new StringBuilder("Ошибка "), "iTaxi_DB");
            }
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("BSOCheckSumm", checkSum);
        editor.commit();
        bsoChecksum = checkSum;
        PreferenceManager.getDefaultSharedPreferences(context);
        return true;
    }

    /**
     * Rebuilds spareOrders from the Zone children: startTime from ID, status from NumQueue,
     * endTime from ActivCar, and fromAddress, toAddress and comment from item1, item2 and Z_Name.
     * A missing item1, item2 or Z_Name throws out of the method with the list partly filled.
     * Always returns true otherwise.
     */
    public boolean parseZones(Element elem) {
        NodeList list = elem.getChildNodes();
        lastTick = System.currentTimeMillis();
        spareOrders.clear();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeName().equals("Zone")) {
                RouteInfo zone = new RouteInfo();
                zone.startTime = XmlParamReader.getIntAttribute(node, "ID");
                try {
                    zone.status = Integer.parseInt(node.getAttributes().getNamedItem("NumQueue").getNodeValue());
                } catch (Exception e) {
                }
                try {
                    Integer.parseInt(node.getAttributes().getNamedItem("Orders").getNodeValue());
                } catch (Exception e) {
                }
                zone.endTime = XmlParamReader.getIntAttribute(node, "ActivCar");
                zone.fromAddress = node.getAttributes().getNamedItem("item1").getNodeValue();
                zone.toAddress = node.getAttributes().getNamedItem("item2").getNodeValue();
                zone.comment = node.getAttributes().getNamedItem("Z_Name").getNodeValue();
                spareOrders.add(zone);
            }
        }
        return true;
    }

    /**
     * Replaces displayedOrders with the offers in a JSON array and returns true when an enabled
     * offer (is_disable 0) that was not displayed before appears. Invalid JSON returns false with
     * nothing changed. A row missing ID, OrderInfo, NearestTime, TimePodachi, Lat or Long is
     * dropped, and a missing is_disable leaves the state at its default.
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
        // The pattern has no time zone, so times are read in the device's default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        lastRequestTime = new TimeoutCalculator().startTime;
        Boolean newOrdersRecvd = Boolean.FALSE;
        parsedOrders.clear();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                OrderPoint row = new OrderPoint();
                row.orderId = obj.getString("ID");
                row.street = obj.getString("OrderInfo");
                try {
                    row.commentText = obj.getString("Comment");
                } catch (Exception e) {
                }
                row.nearestTime = obj.getInt("NearestTime");
                try {
                    // A missing TimePodachi throws JSONException, which this inner catch does not
                    // take, so the outer catch drops the whole row.
                    row.deadline = sdf.parse(obj.getString("TimePodachi")).getTime();
                } catch (DOMException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                row.latitude = Float.parseFloat(obj.getString("Lat"));
                row.longitude = Float.parseFloat(obj.getString("Long"));
                row.deadlineMs = 0L;
                try {
                    row.param1 = obj.getString("short_info_param1");
                } catch (Exception e) {
                }
                try {
                    row.param2 = obj.getString("short_info_param2");
                } catch (Exception e) {
                }
                try {
                    row.param3 = obj.getString("short_info_param3");
                } catch (Exception e) {
                }
                try {
                    row.clientName = obj.getString("name_client");
                } catch (Exception e) {
                }
                try {
                    row.photoUrl = obj.getString("url");
                } catch (Exception e) {
                }
                try {
                    row.goodOrderText = obj.getString("good_order");
                } catch (Exception e) {
                }
                try {
                    row.badOrderText = obj.getString("bad_order");
                } catch (Exception e) {
                }
                try {
                    row.endText = obj.getString("end_order");
                } catch (Exception e) {
                }
                try {
                    obj.getString("sys_name_pay");
                } catch (Exception e) {
                }
                try {
                    row.bgColor1 = obj.getInt("backcolor_param1");
                } catch (Exception e) {
                }
                try {
                    row.bgColor2 = obj.getInt("backcolor_param2");
                } catch (Exception e) {
                }
                try {
                    row.bgColor3 = obj.getInt("backcolor_param3");
                } catch (Exception e) {
                }
                try {
                    row.commentColor = obj.getInt("backcolor_dop_comment1");
                } catch (Exception e) {
                }
                try {
                    row.comment2Color = obj.getInt("backcolor_dop_comment2");
                } catch (Exception e) {
                }
                try {
                    row.dopComment1 = obj.getString("add_dop_comment1");
                } catch (Exception e) {
                }
                try {
                    row.dopComment2 = obj.getString("add_dop_comment2");
                } catch (Exception e) {
                }
                try {
                    row.state = obj.getInt("is_disable");
                } catch (Exception e) {
                }
                try {
                    row.multiAddr = obj.getInt("multi_addr");
                } catch (Exception e) {
                }
                try {
                    row.dopComment2_1 = obj.getString("add_dop_comment2_1");
                } catch (Exception e) {
                }
                try {
                    row.dopComment2_2 = obj.getString("add_dop_comment2_2");
                } catch (Exception e) {
                }
                // A known offer keeps its route results and request deadline, so they are not
                // asked for again.
                OrderPoint existingTariff = findTariffByName(row.orderId);
                if (existingTariff == null && row.state == 0) {
                    newOrdersRecvd = Boolean.TRUE;
                } else if (existingTariff != null) {
                    // keep the local state of an order that is already known
                    row.deadlineMs = existingTariff.deadlineMs;
                    row.jamsTime = existingTariff.jamsTime;
                    row.length = existingTariff.length;
                    row.jamsText = existingTariff.jamsText;
                    row.lenInfo = existingTariff.lenInfo;
                }
                parsedOrders.add(row);
            } catch (Exception e) {
            }
        }
        // Photos already loaded for a displayed offer are carried over to its new row.
        for (int j = 0; j < parsedOrders.size(); j++) {
            OrderPoint profile = findProfileById(((OrderPoint) parsedOrders.get(j)).orderId);
            if (profile != null) {
                ((OrderPoint) parsedOrders.get(j)).photoBitmap = profile.photoBitmap;
                ((OrderPoint) parsedOrders.get(j)).photoState = profile.photoState;
            }
        }
        for (int j = 0; j < displayedOrders.size(); j++) {
            displayedOrders.set(j, null);
        }
        if (displayedOrders.size() > 0) {
            displayedOrders.clear();
        }
        displayedOrders.addAll(parsedOrders);
        for (int j = 0; j < parsedOrders.size(); j++) {
            parsedOrders.set(j, null);
        }
        if (parsedOrders.size() > 0) {
            parsedOrders.clear();
        }
        // insert a separator row before the first order without a nearest time
        for (; index < displayedOrders.size(); index++) {
            // The separator goes before the first offer without a nearest time; NearestTime values
            // 5, 7, 0, 0 put it at index 2, and none is added when every offer has one.
            if (((OrderPoint) displayedOrders.get(index)).nearestTime == 0) {
                OrderPoint separator = new OrderPoint();
                separator.type = 2;
                displayedOrders.add(index, separator);
                break;
            }
        }
        // Requests routes for the new list straight away.
        requestNearbyOrders();
        return newOrdersRecvd;
    }

  /**
   * XML form of parseOrdersJson, reading Order children's attributes and also bkg_color. A missing
   * ID, OrderInfo, Lat or Long throws out of the method before displayedOrders is touched.
   */
  public boolean parseOrdersXml(Element msgXml) {

    NodeList nodes = msgXml.getChildNodes();
    Node curNode;
    String nodeValue;
    int value;
    boolean hasNewItem = false;
    OrderPoint orderPoint;
    OrderPoint profile;

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    //Record over time stamp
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
        orderPoint.street = nodeValue;
        //COMMENT
        try {
          nodeValue = curNode.getAttributes().getNamedItem("Comment").getNodeValue();
          orderPoint.commentText = nodeValue;
        } catch (Exception e) {
        }

        //Время на подачу
        value = XmlParamReader.getIntAttribute(curNode, "NearestTime");
        orderPoint.nearestTime = value;
        //Время подачи
        try {
          nodeValue = curNode.getAttributes().getNamedItem("TimePodachi").getNodeValue();
          Date date = format.parse(nodeValue);
          orderPoint.deadline = date.getTime();
        } catch (DOMException e) {
          e.printStackTrace();
        } catch (ParseException e) {
          e.printStackTrace();
        }

        //Lat
        nodeValue = curNode.getAttributes().getNamedItem("Lat").getNodeValue();
        orderPoint.latitude = Float.parseFloat(nodeValue);

        //Lon
        nodeValue = curNode.getAttributes().getNamedItem("Long").getNodeValue();
        orderPoint.longitude = Float.parseFloat(nodeValue);

        //deadline
        orderPoint.deadlineMs = 0L;

        //short_info_param1
        try {
          nodeValue = curNode.getAttributes().getNamedItem("short_info_param1").getNodeValue();
          orderPoint.param1 = nodeValue;
        } catch (Exception e) {
        }
        //short_info_param2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("short_info_param2").getNodeValue();
          orderPoint.param2 = nodeValue;
        } catch (Exception e) {
        }
        //short_info_param3
        try {
          nodeValue = curNode.getAttributes().getNamedItem("short_info_param3").getNodeValue();
          orderPoint.param3 = nodeValue;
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
          orderPoint.photoUrl = nodeValue;
        } catch (Exception e) {
        }
        //good_order
        try {
          nodeValue = curNode.getAttributes().getNamedItem("good_order").getNodeValue();
          orderPoint.goodOrderText = nodeValue;
        } catch (Exception e) {
        }
        //bad_order
        try {
          nodeValue = curNode.getAttributes().getNamedItem("bad_order").getNodeValue();
          orderPoint.badOrderText = nodeValue;
        } catch (Exception e) {
        }
        //end_order
        try {
          nodeValue = curNode.getAttributes().getNamedItem("end_order").getNodeValue();
          orderPoint.endText = nodeValue;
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
          orderPoint.bgColor1 = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //backcolor_param2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("backcolor_param2").getNodeValue();
          orderPoint.bgColor2 = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //backcolor_param3
        try {
          nodeValue = curNode.getAttributes().getNamedItem("backcolor_param3").getNodeValue();
          orderPoint.bgColor3 = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //backcolor_dop_comment1
        try {
          nodeValue = curNode.getAttributes().getNamedItem("backcolor_dop_comment1").getNodeValue();
          orderPoint.commentColor = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //backcolor_dop_comment2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("backcolor_dop_comment2").getNodeValue();
          orderPoint.comment2Color = Integer.parseInt(nodeValue);
        } catch (Exception e) {
        }
        //add_dop_comment1
        try {
          nodeValue = curNode.getAttributes().getNamedItem("add_dop_comment1").getNodeValue();
          orderPoint.dopComment1 = nodeValue;
        } catch (Exception e) {
        }
        //add_dop_comment2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("add_dop_comment2").getNodeValue();
          orderPoint.dopComment2 = nodeValue;
        } catch (Exception e) {
        }
        //bkg_color
        try {
          nodeValue = curNode.getAttributes().getNamedItem("bkg_color").getNodeValue();
          orderPoint.cardColor = Integer.parseInt(nodeValue);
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
          nodeValue = curNode.getAttributes().getNamedItem("is_disable").getNodeValue();
          orderPoint.state = Integer.parseInt(nodeValue);
        } catch (Exception e) {
          orderPoint.state = 1; //если это поле не указано - игнорим запись
        }

        //add_dop_comment2_1
        try {
          nodeValue = curNode.getAttributes().getNamedItem("add_dop_comment2_1").getNodeValue();
          orderPoint.dopComment2_1 = nodeValue;
        } catch (Exception e) {
        }

        //add_dop_comment2_2
        try {
          nodeValue = curNode.getAttributes().getNamedItem("add_dop_comment2_2").getNodeValue();
          orderPoint.dopComment2_2 = nodeValue;
        } catch (Exception e) {
        }

        // findTariffByName looks the id up among the offers currently displayed.
        OrderPoint profile_ = findTariffByName(orderPoint.orderId);
        if (profile_ == null) {//заказа ещё нет в списке
          if (orderPoint.state == 0) {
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
      if ((profile = findProfileById(((OrderPoint) parsedOrders.get(i)).orderId)) != null) {
        ((OrderPoint) parsedOrders.get(i)).photoBitmap = profile.photoBitmap;
        ((OrderPoint) parsedOrders.get(i)).photoState = profile.photoState;
      }
    }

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
        orderPoint.type = 2;
        displayedOrders.add(i, orderPoint);
        break;
      }
    }

    requestNearbyOrders();

    return hasNewItem;
  }

  /**
   * Removes the first displayed offer with this id; nothing happens when none matches.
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
    // ROUND_FLOOR rounds toward negative infinity, and new BigDecimal keeps the exact binary
    // value, so 0.29 becomes 0.28 and -1.234 becomes -1.24.
    return new BigDecimal(value).setScale(2, BigDecimal.ROUND_FLOOR).doubleValue();
  }

  //удаление позиций оборудования заказа с нулевым количеством
  public void removeEmptyEquipItems(String orderId) {
    // Removes the order's equipment items whose count is 0; the index only advances past kept
    // items. The order must exist.
    OrderInfo orderInfo = findOrder(orderId);
    int i = 0;
    while (i < orderInfo.details.history.size()) {
      TariffInfo item = (TariffInfo) orderInfo.details.history.get(i);
      Log.d("iTaxi_TMess",
        new StringBuilder("Удаление ").append(item.title)
          .toString());
      if (item.count == 0) {
        orderInfo.details.history.remove(i);
        Log.d("iTaxi_TMess", "OK");
        continue;
      }
      i++;
    }
  }

  /**
   * Removes the first timer for the id, the order from the list, and its database row, then
   * reorders the list and refreshes the screen.
   */
  public void deleteOrder(String orderId) {
    int i = 0;
    for (int i1 = 0; i1 < timers.size(); i1++) {
      if (((VersionInfo) timers.get(i1)).text.equals(orderId)) {
        timers.remove(i1);
        break;
      }
    }
    for (; i < orders.size(); i++) {
      if (orders.get(i).details.orderId.equals(orderId)) {
        orders.remove(i);
      }
    }
    sortOrders();
    database.deleteOrder(orderId);
    ((MainActivity) context).refreshFragments();
  }

  //удаление заказа, только если он в статусе 8
  public void deleteCanceledOrder(String orderId) {
    int i = 0;
    for (int i1 = 0; i1 < timers.size(); i1++) {
      if (((VersionInfo) timers.get(i1)).text.equals(orderId)) {
        timers.remove(i1);
        break;
      }
    }
    for (; i < orders.size(); i++) {
      OrderInfo orderInfo = orders.get(i);
      if (orderInfo.details.orderId.equals(orderId) && orderInfo.details.typeId == 8) {
        orders.remove(i);
      }
    }
    sortOrders();
    database.deleteOrder(orderId);
    ((MainActivity) context).refreshFragments();
  }

  //округление вверх до 3 знаков
  public final double roundUp3(double value) {
    // ROUND_UP rounds away from zero on the exact binary value, so 12.3451 becomes 12.346 and 0.1
    // becomes 0.101.
    return new BigDecimal(value).setScale(3, BigDecimal.ROUND_UP).doubleValue();
  }

  //разбор истории чата заказа (XML <mdv> или JSON)
  public void refreshChat(String data) {
    try {
      int indexOf = data.indexOf("<mdv");
      int i = 0;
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
        if (orderInfo != null) {
          orderInfo.details.phones.clear();
          for (; i < childNodes.getLength(); i++) {
            // Every child node is read as a message; a whitespace text node has no attributes, so
            // it throws and ends the loop through the outer catch.
            Node node = childNodes.item(i);
            ChatMessage message = new ChatMessage(Boolean.parseBoolean(node.getAttributes().getNamedItem("who")
              .getNodeValue()), node.getTextContent(),
              Long.parseLong(node.getAttributes().getNamedItem("id").getNodeValue()));
            try {
              message.senderRole = node.getAttributes().getNamedItem("time_msg").getNodeValue();
            } catch (Exception e) {
            }
            try {
              message.senderName = node.getAttributes().getNamedItem("user_name").getNodeValue();
            } catch (Exception e) {
            }
            orderInfo.details.phones.add(message);
          }
        }
      } else {
        JSONObject object = new JSONObject(data);
        // These keys must be present, or the JSON branch stops before any message is read.
        object.getString("result");
        object.getString("err_txt");
        object.getString("cmd");
        OrderInfo orderInfo = findOrder(object.getString("orderid"));
        if (orderInfo != null) {
          orderInfo.details.phones.clear();
          JSONArray array = new JSONArray(object.getString("items"));
          for (; i < array.length(); i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            ChatMessage message = new ChatMessage(jsonObject.getBoolean("who"), jsonObject.getString("msg"),
              Long.parseLong(jsonObject.getString("id")));
            message.senderRole = jsonObject.getString("time_msg");
            message.senderName = jsonObject.getString("user_name");
            try {
              orderInfo.details.phones.add(message);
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
    for (int i1 = itemCount; i1 < tariff.distMoneys.size(); i1++) {
      // itemCount is left at the index of the returned entry, so the caller moves it past with
      // itemCount++; with no hit it stays at the last index.
      itemCount = i1;
      DistMoney item = tariff.distMoneys.get(i1);
      int start = item.startMinute;
      int end = item.endMinute;
      if (start < end) {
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
    for (int i1 = itemCount; i1 < tariff.zones.size(); i1++) {
      // Same cursor rule as findDistMoney: itemCount ends at the returned block's index.
      itemCount = i1;
      OptEquip zone = tariff.zones.get(i1);
      int from = zone.fromMinute;
      int to = zone.endIndex;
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

	/**
	 * database and byteCodec must be assigned before this is called; this class never sets them.
	 * Only direct children of the root are examined, and unknown section names are ignored.
	 */
	public void reloadTariffs() {

		// Each stored tariff document is merged into the loaded lists. A document that fails to
		// parse ends the whole reload, so later documents are skipped.
		ArrayList<String> tariffDocuments = database.getTariffs();
		SimpleDateFormat formatterTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
		InputSource is = new InputSource();
		DocumentBuilderFactory dbFactory;
		DocumentBuilder dBuilder;

		for (int docIndex = 0; docIndex < tariffDocuments.size(); docIndex++) {
			is = new InputSource();
			is.setCharacterStream(new StringReader(tariffDocuments.get(docIndex)));
			Document xmlDoc;
			try {
				dbFactory = DocumentBuilderFactory.newInstance();
				dBuilder = dbFactory.newDocumentBuilder();
				// Внешние сущности не загружаются
				dBuilder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xmlDoc = dBuilder.parse(is);
			} catch (SAXException sae) {
				Log.e("iTaxi_TMess", "ReloadApplyTariff - Ошибка SAXException " + sae.getMessage());
				return;
			} catch (IOException e) {
				return;
			} catch (ParserConfigurationException pce) {
				return;
			}

			xmlDoc.getDocumentElement().normalize();

			NodeList nodes;
			Node node;
			nodes = xmlDoc.getDocumentElement().getChildNodes();
			for (int nodeIndex = 0; nodeIndex < nodes.getLength(); nodeIndex++) {
				node = nodes.item(nodeIndex);
				if (node.getNodeName().equals("#text")) {
					continue;
				}

				if (node.getNodeName().equals("TypePay")) {

					for (int k = 0; k < node.getChildNodes().getLength(); k++) {
						Node child = node.getChildNodes().item(k);
						if (child.getNodeName().equals("#text")) {
							continue;
						}

						TypePay typePay = new TypePay();
						typePay.label = child.getAttributes().getNamedItem("Name").getNodeValue();
						child.getAttributes().getNamedItem("ShortName").getNodeValue();
						typePay.id = Integer.parseInt(child.getAttributes().getNamedItem("ID").getNodeValue());

						typePay.code = XmlParamReader.getIntAttribute(child, "ShowCalc");
						
						// Максимальная стоимость
						try {
							typePay.maxMoneyPay = Double.parseDouble(child.getAttributes().getNamedItem("MaxMoneyPay").getNodeValue());
						} catch (Exception e) {
							typePay.maxMoneyPay = 100000;
						}

						// использовать картридер
						try {
							typePay.useCardReader = Integer.parseInt(child.getAttributes().getNamedItem("is_UseCardReader").getNodeValue());
						} catch (Exception e) {
							typePay.useCardReader = 0;
						}
						
						try {
							typePay.isBase = Integer.parseInt(child.getAttributes().getNamedItem("is_base").getNodeValue());
							typePay.payId1 = Integer.parseInt(child.getAttributes().getNamedItem("Pay_ID1").getNodeValue());
							typePay.payId2 = Integer.parseInt(child.getAttributes().getNamedItem("Pay_ID2").getNodeValue());

							typePay.valueTypePayId1 = Integer.parseInt(child.getAttributes().getNamedItem("ValueTypePay_ID1").getNodeValue());
							typePay.surcharge = Double.parseDouble(child.getAttributes().getNamedItem("ValuePay_ID1").getNodeValue());

						} catch (Exception e) {
						}

						try {
							Integer.parseInt(child.getAttributes().getNamedItem("is_BCO").getNodeValue());
						} catch (Exception e) {
						}
						
						// Check is item exists
						if (this.findOptionById(typePay.id) == null) {
							// Pay types, control zones, margin rounds and equipment already known
							// by id are skipped, but tariffs are always added.
							this.payTypes.add(typePay);
						}
					}
				}

				if (node.getNodeName().equals("Tariffs")) {
					for (int k = 0; k < node.getChildNodes().getLength(); k++) {
						Node node2 = node.getChildNodes().item(k);
						if (node2.getNodeName().equals("#text")) {
							continue;
						}

						Tariff tariff = new Tariff();
						tariff.fixMoneys = new ArrayList<FixMoney>();
						tariff.timeMoneys = new ArrayList<TimeMoney>();
						tariff.distMoneys = new ArrayList<DistMoney>();
						tariff.zones = new ArrayList<OptEquip>();
						tariff.payments = new ArrayList<ServiceItem>();
						tariff.zoneCosts = new ArrayList<ZoneCost>();

						tariff.name = node2.getAttributes().getNamedItem("Name").getNodeValue();
						tariff.code = node2.getAttributes().getNamedItem("ID").getNodeValue();
						tariff.count2 = XmlParamReader.getIntAttribute(node2, "TimeStartIsDial");
						tariff.count = XmlParamReader.getIntAttribute(node2, "TimeStartIsDialShort");
						tariff.isBoard = XmlParamReader.getIntAttribute(node2, "IsBoard");

						try {
							tariff.marginRoundId = Integer.parseInt(node2.getAttributes().getNamedItem("MarginRound_ID").getNodeValue());
						} catch (Exception ex) {
							tariff.marginRoundId = 0;
						}

						try {
							tariff.co = node2.getAttributes().getNamedItem("CO").getNodeValue();
						} catch (Exception ex) {
						}

						for (int i = 0; i < node2.getChildNodes().getLength(); i++) {
							if (node2.getChildNodes().item(i).getNodeName().equals("#text")) {
								continue;
							}

							if (node2.getChildNodes().item(i).getAttributes().getNamedItem("Name").getNodeValue().equals("FixMoney")) {
								FixMoney fixMoney = new FixMoney();
								fixMoney.amount = Double.parseDouble(node2.getChildNodes().item(i).getAttributes().getNamedItem("Money").getNodeValue());
								try {
									fixMoney.startTime = formatterTime.parse("01.01.2011 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								try {
									fixMoney.endTime = formatterTime.parse("01.01.2011 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								// A failed time parse leaves startTime 0, and getMinuteOfDay(0)
								// gives the local time of the epoch, 180 in a UTC+3 zone.
								fixMoney.startMinute = getMinuteOfDay(fixMoney.startTime);
								fixMoney.endMinute = getMinuteOfDay(fixMoney.endTime);
								Integer.parseInt(node2.getChildNodes().item(i).getAttributes().getNamedItem("ID").getNodeValue());
								fixMoney.flagActive = Integer.parseInt(node2.getChildNodes().item(i).getAttributes().getNamedItem("FlagActive").getNodeValue());
								fixMoney.name = node2.getChildNodes().item(i).getAttributes().getNamedItem("MarginCaption").getNodeValue();

								try {
									fixMoney.typePayId = Integer.parseInt(node2.getChildNodes().item(i).getAttributes().getNamedItem("TypePay_ID").getNodeValue());
								} catch (Exception ex) {
									fixMoney.typePayId = 0;
								}

								tariff.fixMoneys.add(fixMoney);
							}

							if (node2.getChildNodes().item(i).getAttributes().getNamedItem("Name").getNodeValue().equals("TimeMoney")) {
								TimeMoney timeMoney = new TimeMoney();
								timeMoney.minuteCost = Double.parseDouble(node2.getChildNodes().item(i).getAttributes().getNamedItem("MinuteCost").getNodeValue());
								timeMoney.amount = Double.parseDouble(node2.getChildNodes().item(i).getAttributes().getNamedItem("StartMinute").getNodeValue());
								try {
									timeMoney.startTime = formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								try {
									timeMoney.endTime = formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								timeMoney.level = getMinuteOfDay(timeMoney.startTime);
								timeMoney.endMinute = getMinuteOfDay(timeMoney.endTime);
								timeMoney.flagActive = XmlIntReader.readIntAttribute(node2, i, "FlagActive");
								timeMoney.minuteLen = Double.parseDouble(node2.getChildNodes().item(i).getAttributes().getNamedItem("MinuteLen").getNodeValue());
								timeMoney.blocked = XmlIntReader.readIntAttribute(node2, i, "ZoneIn_ID");
								timeMoney.closed = XmlIntReader.readIntAttribute(node2, i, "ZoneNotIn_ID");
								timeMoney.id = XmlIntReader.readIntAttribute(node2, i, "ID");
								timeMoney.useNotGps = XmlIntReader.readIntAttribute(node2, i, "UseNotGPS");
								timeMoney.marginRoundId = XmlIntReader.readIntAttribute(node2, i, "MarginRound_ID");
								timeMoney.name = node2.getChildNodes().item(i).getAttributes().getNamedItem("MarginCaption").getNodeValue();

								try {
									timeMoney.marginRoundMoneyId = Integer.parseInt(node2.getChildNodes().item(i).getAttributes().getNamedItem("MarginRoundMoney_ID").getNodeValue());
								} catch (Exception e) {
									timeMoney.marginRoundMoneyId = 0;
								}

								tariff.timeMoneys.add(timeMoney);
							}

							if (node2.getChildNodes().item(i).getAttributes().getNamedItem("Name").getNodeValue().equals("DistMoney")) {
								DistMoney distMoney = new DistMoney();
								distMoney.money = Double.parseDouble(node2.getChildNodes().item(i).getAttributes().getNamedItem("Money").getNodeValue());
								try {

									distMoney.startTime = formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								try {
									distMoney.endTime = formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								distMoney.startMinute = getMinuteOfDay(distMoney.startTime);
								distMoney.endMinute = getMinuteOfDay(distMoney.endTime);
								distMoney.flagActive = XmlIntReader.readIntAttribute(node2, i, "FlagActive");
								distMoney.minuteStart = Double.parseDouble(node2.getChildNodes().item(i).getAttributes().getNamedItem("MinuteStart").getNodeValue());
								distMoney.runLen = Double.parseDouble(node2.getChildNodes().item(i).getAttributes().getNamedItem("RunLen").getNodeValue());
								distMoney.runStart = Double.parseDouble(node2.getChildNodes().item(i).getAttributes().getNamedItem("RunStart").getNodeValue());
								distMoney.isNight = XmlIntReader.readIntAttribute(node2, i, "ZoneIn_ID");
								distMoney.highBound = XmlIntReader.readIntAttribute(node2, i, "ZoneNotIn_ID");
								distMoney.id = XmlIntReader.readIntAttribute(node2, i, "ID");
								distMoney.paramStartOnlyZone = XmlIntReader.readIntAttribute(node2, i, "ParamStartOnlyZone");
								distMoney.marginRoundId = XmlIntReader.readIntAttribute(node2, i, "MarginRound_ID");
								distMoney.name = node2.getChildNodes().item(i).getAttributes().getNamedItem("MarginCaption").getNodeValue();

								try {
									distMoney.marginRoundMoneyId = Integer.parseInt(node2.getChildNodes().item(i).getAttributes().getNamedItem("MarginRoundMoney_ID").getNodeValue());
								} catch (Exception e) {
									distMoney.marginRoundMoneyId = 0;
								}

								tariff.distMoneys.add(distMoney);
							}

							if (node2.getChildNodes().item(i).getAttributes().getNamedItem("Name").getNodeValue().equals("OptEquip")) {
								OptEquip optEquip = new OptEquip();
								optEquip.items = new ArrayList<TariffInfo>();
								Integer.parseInt(node2.getChildNodes().item(i).getAttributes().getNamedItem("ID").getNodeValue());
								node2.getChildNodes().item(i).getAttributes().getNamedItem("MarginCaption").getNodeValue();
								optEquip.sope = Integer.parseInt(node2.getChildNodes().item(i).getAttributes().getNamedItem("SOPE").getNodeValue());

								try {
									Date d = formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("StartTime").getNodeValue());
									optEquip.fromMinute = getMinuteOfDay(d.getTime());
								} catch (ParseException e) {
								}
								try {
									optEquip.endIndex = getMinuteOfDay(formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime());
								} catch (ParseException e) {
								}

								for (int j = 0; j < node2.getChildNodes().item(i).getChildNodes().getLength(); j++) {
									if (node2.getChildNodes().item(i).getChildNodes().item(j).getNodeName().equals("#text")) {
										continue;
									}

									TariffInfo item = new TariffInfo();
									item.id = Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("ID").getNodeValue());
									item.rate = Double.parseDouble(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("M").getNodeValue());
									item.limit = Double.parseDouble(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("P").getNodeValue());

									try {
										item.level = Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("DA").getNodeValue());
									} catch (Exception e) {
										item.level = 1;
									}

									try {
										item.flag = Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("AE").getNodeValue());
									} catch (Exception e) {
										item.flag = 0;
									}

									optEquip.items.add(item);
								}
								tariff.zones.add(optEquip);
							}

							if (node2.getChildNodes().item(i).getAttributes().getNamedItem("Name").getNodeValue().equals("TTP")) {

								ServiceItem serviceItem;
								for (int j = 0; j < node2.getChildNodes().item(i).getChildNodes().getLength(); j++) {
									if (node2.getChildNodes().item(i).getChildNodes().item(j).getNodeName().equals("#text")) {
										continue;
									}
									// Each element child yields one ServiceItem carrying its TP_ID.
									serviceItem = new ServiceItem();
									serviceItem.serviceId = Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("TP_ID").getNodeValue());

									tariff.payments.add(serviceItem);
								}
							}

							try {
								if (node2.getChildNodes().item(i).getAttributes().getNamedItem("Name").getNodeValue().equals("ZoneCost")) {
									ZoneCost zoneCost = new ZoneCost();
									zoneCost.points = new ArrayList<ZonePoint>();
									zoneCost.caption = node2.getChildNodes().item(i).getAttributes().getNamedItem("MarginCaption").getNodeValue();
									zoneCost.flagActive = Integer.parseInt(node2.getChildNodes().item(i).getAttributes().getNamedItem("FlagActive").getNodeValue());
									zoneCost.id = Integer.parseInt(node2.getChildNodes().item(i).getAttributes().getNamedItem("ID").getNodeValue());

									try {
										zoneCost.kind = getMinuteOfDay(formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime());
									} catch (ParseException e) {
									}
									try {
										zoneCost.endMinute = getMinuteOfDay(formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime());
									} catch (ParseException e) {
									}

									for (int j = 0; j < node2.getChildNodes().item(i).getChildNodes().getLength(); j++) {

										if (node2.getChildNodes().item(i).getChildNodes().item(j).getNodeName().equals("#text")) {
											continue;
										}
										ZonePoint singleCost;
										singleCost = new ZonePoint();
										Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("ID").getNodeValue());
										singleCost.zoneId = Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("Z_ID").getNodeValue());
										singleCost.firstParam = Double.parseDouble(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("P1").getNodeValue());
										singleCost.p2 = Double.parseDouble(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("P2").getNodeValue());
										singleCost.p3 = Double.parseDouble(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("P3").getNodeValue());

										try {
											NamedNodeMap attrs = node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes();
											try {
												singleCost.marginRoundId = Integer.parseInt(attrs.getNamedItem("MarginRound_ID").getNodeValue());
											} catch (Exception e) {
												singleCost.marginRoundId = 0;
											}
										} catch (Exception e) {
										}
										zoneCost.points.add(singleCost);
									}

									tariff.zoneCosts.add(zoneCost);
								}

							} catch (Exception e) {
							}

						}
						// Reloaded tariffs go to the front, so findGroupById prefers them over
						// loaded ones with the same code.
						tariffs.add(0, tariff);
					}
				}

				if (node.getNodeName().equals("ControlZone")) {
					for (int k = 0; k < node.getChildNodes().getLength(); k++) {
						Node child = node.getChildNodes().item(k);
						if (child.getNodeName().equals("#text")) {
							continue;
						}

						ControlZone controlZone = new ControlZone();
						controlZone.id = XmlParamReader.getIntAttribute(child, "ID");
						controlZone.name = child.getAttributes().getNamedItem("Name").getNodeValue();

						// Same decoding as in loadTariffs: each 8-char group yields one vertex.
						char[] buffer = this.byteCodec.decode(child.getAttributes().getNamedItem("BinData").getNodeValue());
						controlZone.lats = new double[buffer.length / 8];
						controlZone.latitudes = new double[buffer.length / 8];
						for (int i = 0; i < buffer.length / 8; i++) {
							controlZone.lats[i] = buffer[i * 8];
							controlZone.latitudes[i] = buffer[i * 8 + 4];

							buffer[i * 8] = 0;
							buffer[i * 8 + 4] = 0;

							// обратный порядок байтов в каждой из двух четвёрок
							char t = buffer[i * 8];
							buffer[i * 8] = buffer[i * 8 + 3];
							buffer[i * 8 + 3] = t;

							t = buffer[i * 8 + 1];
							buffer[i * 8 + 1] = buffer[i * 8 + 2];
							buffer[i * 8 + 2] = t;

							t = buffer[i * 8 + 4];
							buffer[i * 8 + 4] = buffer[i * 8 + 7];
							buffer[i * 8 + 7] = t;

							t = buffer[i * 8 + 5];
							buffer[i * 8 + 5] = buffer[i * 8 + 6];
							buffer[i * 8 + 6] = t;

							// readInt results are scaled by 10^7; for example, 557512340
							// becomes 55.751234.
							controlZone.lats[i] += (double) this.byteCodec.readInt(buffer, i * 8) / 10000000;
							controlZone.latitudes[i] += (double) this.byteCodec.readInt(buffer, i * 8 + 4) / 10000000;
						}

						// Check is item exists
						if (this.findZoneById(controlZone.id) == null) {
							this.controlZones.add(controlZone);
						}

					}
				}

				if (node.getNodeName().equals("MarginRound")) {

					MarginRound marginRound;
					for (int k = 0; k < node.getChildNodes().getLength(); k++) {
						Node child = node.getChildNodes().item(k);
						if (node.getChildNodes().item(k).getNodeName().equals("#text")) {
							continue;
						}

						marginRound = new MarginRound();
						marginRound.id = XmlParamReader.getIntAttribute(child, "ID");
						child.getAttributes().getNamedItem("Name").getNodeValue();
						marginRound.roundingMode = Integer.parseInt(child.getAttributes().getNamedItem("TypeRound").getNodeValue());
						marginRound.param = Double.parseDouble(child.getAttributes().getNamedItem("Param").getNodeValue());

						// Check is item exists
						if (this.findZone(marginRound.id) == null) {
							this.marginRounds.add(marginRound);
						}
					}
				}

				if (node.getNodeName().equals("Opt_Equipment")) {

					TariffInfo equipItem;
					for (int k = 0; k < node.getChildNodes().getLength(); k++) {
						Node child = node.getChildNodes().item(k);
						if (node.getChildNodes().item(k).getNodeName().equals("#text")) {
							continue;
						}

						equipItem = new TariffInfo();
						equipItem.id = XmlParamReader.getIntAttribute(child, "ID");
						equipItem.title = child.getAttributes().getNamedItem("Name").getNodeValue();

						// Check is item exists
						if (this.findWaypointById(equipItem.id) == null) {
							this.bonuses.add(equipItem);
						}
					}
				}

			}
		}
	}

	//Активировать доплаты по тарифу заказа
	public void applyRouteStates(ArrayList<Object> listPaySystem, String orderId){
		// Fills listPaySystem with copies of all equipment, then lets each equipment block of the
		// order's tariff whose window holds the creation minute set rate, level and flag of its
		// listed items, or remove unlisted items when the block's sope is 1. Finally, items
		// present in the order's equipment get that index and count 1. The order must exist; an
		// unknown tariff leaves only the defaults.
		int i,j;
        OrderInfo orderInfo;
        TariffInfo item, civ;
        Tariff tariff;
        OptEquip eq;
        int ts;
		
	    //Создаем и сразу заполняем по умолчанию
	    for (i = 0; i < bonuses.size(); ++i) {		
			 item = new TariffInfo();
	         item.id = ((TariffInfo)bonuses.get(i)).id;
	         item.count = ((TariffInfo)bonuses.get(i)).count;
	         item.rate = ((TariffInfo)bonuses.get(i)).rate;          
	         item.index = ((TariffInfo)bonuses.get(i)).index;          
	         item.flag = ((TariffInfo)bonuses.get(i)).flag;          
	         item.level = ((TariffInfo)bonuses.get(i)).level;          
	         item.title = ((TariffInfo)bonuses.get(i)).title;
	         listPaySystem.add(item);
		}
	    
	    //Ищем данный заказ
        orderInfo = this.findOrder(orderId);
        
        //Ищем его тариф
        tariff = this.findGroupById(orderInfo.details.orderNote);
        if(tariff==null) return;
        
        //Далее, проверяем - необходимо ли включить/отключить
        //доплаты в зависимости от текущего времени
        //Ищем для времени создания заказа
        ts=this.getMinuteOfDay(orderInfo.details.createdTime);
        // itemCount starts at 0, and each pass moves it past the block just found, so every
        // matching block is applied in document order.
        for(itemCount=0; true;++itemCount){     
        	eq=this.findZone(tariff, ts);
            if (eq == null){
                break;
            }
        	for (i = 0; i < listPaySystem.size(); ++i) {    		
    			item = (TariffInfo)listPaySystem.get(i);                              
                civ = this.findInList(item.id, eq.items);
                if (civ != null) {
                	//Активируем
                    item.rate = civ.rate;
                    item.level = civ.level;
                    item.flag=civ.flag;
                }else {
                	//Удаляем если необходимо
                	if(eq.sope==1){
                		// Stepping i back keeps the next item from being skipped after the
                		// removal.
                		listPaySystem.remove(i);
                		--i;
                	}
                }
    		}            
        }
 
        for(j=0;j<orderInfo.details.history.size();++j)
         {
        	civ = (TariffInfo)orderInfo.details.history.get(j);
        	//Бежим по счетчикам
        	for (i = 0; i < listPaySystem.size(); ++i) {               	                        
	            item = (TariffInfo)listPaySystem.get(i);
	            if(civ.id==item.id)
	            {
	            	//Применяем
	            	item.index=civ.index;
	            	item.count=1;
	            }
        	}
         }
	}

	/**
	 * Returns the first item with the id, or null.
	 */
	public TariffInfo findInList(int id, ArrayList<TariffInfo> l) {
        for (int i = 0; i < l.size(); ++i) {
            TariffInfo a = l.get(i);
            if (a.id == id) {
                return a;
            }
        }
        return null;
	}

	/**
	 * Starts due route requests and saves all orders; most changes to orders end with this call.
	 */
	public void refresh() {
		requestNearbyOrders();
		
        database.saveOrders(orders);
    }

	public final FixMoney findLegAt(Tariff group, int currentSegment) {
        FixMoney leg;
	 	int startMinute, endMinute;
        // Same cursor rule as the other find methods: itemCount ends at the returned entry's
        // index.
        for (int j = itemCount; j < group.fixMoneys.size(); ++j) {
        	itemCount = j;
            leg = group.fixMoneys.get(j);
            startMinute = leg.startMinute;
            endMinute = leg.endMinute;
            if (startMinute < endMinute) {
                if (startMinute <= currentSegment && endMinute >= currentSegment) {
                    return leg;
                }
            } else
            if (startMinute <= currentSegment || endMinute >= currentSegment) {
                return leg;
            }
        }
        return null;
    }

    /**
     * Sets the order's pay type and its name, then saves and refreshes the list. The order must
     * exist.
     */
    public void setOrderState(String id, int state) {
        OrderInfo orderStatus = (OrderInfo)findOrderRef(id);        
        orderStatus.details.clientId = state;
        orderStatus.details.driverName = getOptionName(state);
        
        refresh();
        //Обновляем сразу - для отображения
        ((MainActivity)context).requestOrderListUpdate();
    }

    /**
     * Returns the flag field of the order, or -1 when the id is unknown.
     */
    public int getStatusOf(String id) {
        for (int i = 0; i < orders.size(); ++i) {
            OrderInfo orderStatus = orders.get(i);
            if (orderStatus.details.orderId.equals(id)) {
                return orderStatus.details.flag;
            }
        }
        return -1;
    }

    /**
     * Returns the point the newest order timer's order is heading to. Statuses 3, 9 and 4 use the
     * first stop not yet ended, else the destination; other statuses use the pickup point. Returns
     * null with no order timer, an unknown order or a zero latitude.
     */
    public GeoPoint getCurrentCharge() {
    	GeoPoint temp;
        OrderInfo orderStatus;
        VersionInfo timerItem = null;
        boolean found = false;
		
        if (timers.size() <= 0) {
            return null;
        }        
    	
        //Последний таймер с кодом 1
        for (int i = timers.size(); --i >= 0;) {
        	timerItem = (VersionInfo)timers.get(i);
            if (timerItem.code == 1) {
                found = true;
                break;
            }
        }
        if (found) {
            for (int i = 0; i < orders.size(); ++i) {
                orderStatus = orders.get(i);
                if (orderStatus.details.orderId.equals(timerItem.text)) {
                	temp = new GeoPoint();
                    if (orderStatus.details.typeId == 3  || orderStatus.details.typeId == 9 || orderStatus.details.typeId == 4) {                        
                        for (int j = 0; j < orderStatus.details.stops.size(); ++j) {
                            if (orderStatus.details.stops.get(j).stopEnd == 0) {
                                if (orderStatus.details.stops.get(j).latitude == 0.0) {
                                    return null;
                                }
                                temp.latitude = orderStatus.details.stops.get(j).latitude;
                                temp.longitude = orderStatus.details.stops.get(j).longitude;
                                return temp;
                            }
                        }
                        if (orderStatus.details.destLat == 0.0) {
                            return null;
                        }
                        temp.latitude = orderStatus.details.destLat;
                        temp.longitude = orderStatus.details.destLng;
                    } else {
                        if (orderStatus.details.pickupLat == 0.0) {
                            return null;
                        }
                        temp.latitude = orderStatus.details.pickupLat;
                        temp.longitude = orderStatus.details.pickupLng;
                    }
                    return temp;
                }
            }
        }
        return null;
    }

	//Параметры заказа
    public boolean fillOrderInfo(String orderId, HandMoneyOptions info) {
        OrderInfo order;
        boolean  res = false;
        TripRecord rec;
        int level = 0;
        
        info.enable1 = false;
        info.enable2=false;
        info.enable3=false;
        
        info.name1 ="";
        info.name2="";
        info.name3="";
        
        info.onOff1=false;
        info.onOff2=false;
        info.onOff3=false;
        
        for (int i = 0; i < orders.size(); ++i) {
            order = orders.get(i);
            if (order.details.orderId.equals(orderId)) {
            	//Если запись задана извне - данные берутся из нее
		    	if(order.route!=null)
		    	{
		    		//Передаем все данные и выходим		    		
		    		info.enable1 = order.route.enable1;
	                info.enable2=order.route.enable2;
	                info.enable3=order.route.enable3;
	                
	                info.name1 =order.route.name1;
	                info.name2=order.route.name2;
	                info.name3=order.route.name3;
	                
	                info.onOff1=order.route.onOff1;
	                info.onOff2=order.route.onOff2;
	                info.onOff3=order.route.onOff3;
	                
	                info.valName1=order.route.valName1;
	                info.valName2=order.route.valName2;
	                info.valName3=order.route.valName3;
		    		
		    		//Завершаем
		    		return true;
		    	}
            	
                for (int j = 0; j < order.details.extraList.size(); ++j) {
                	rec = (TripRecord)order.details.extraList.get(j);
                    if ((rec.seats == 6 || rec.seats == 7) && rec.code == 0) {
                        res = true;                        
                        switch (level++) {
			                case 2:
			                    info.enable3=true;
			                    info.onOff3=rec.minute==0;
			                    info.name3=  rec.label+"\n";
			                    // Time slots show minutes and two-digit seconds: 125000 ms becomes
			                    // "2:05".
			                    int value = (int)(rec.duration/1000);
			                    info.valName3=""+(value/60)+":";
			                    value-=(value/60)*60;
			                    info.valName3=info.valName3+(value>9?"":"0")+value;
			                	break;
			                case 1:
			                	info.enable2=true;
			                    info.onOff2=rec.minute==0;
			                    info.name2=  rec.label+"\n";
			                    value = (int)(rec.duration/1000);
			                    info.valName2=""+(value/60)+":";
			                    value-=(value/60)*60;
			                    info.valName2=info.valName2+(value>9?"":"0")+value;			                    
			                	break;
			                case 0:
			                    info.enable1 = true;
			                    info.onOff1=rec.minute==0;
			                    
			                    info.name1 =rec.label;
			                    value = (int)(rec.duration/1000);
			                    info.valName1=""+(value/60)+":";
			                    value-=(value/60)*60;
			                    info.valName1=info.valName1+(value>9?"":"0")+value;			                    
			                	break;
			                default:
			                	break;
			            }                    	   
                    }
                    
                    //Точки типа 4 - выводится расстояние
                    if (rec.seats == 4 && rec.code == 1) {
                        res = true;                        
                        switch (level++) {
			                case 2:
			                    info.enable3=true;
			                    info.onOff3=rec.minute==0;			                
			                    info.name3=  rec.label+"\n";			                    
			                    info.valName3=roundUp3(rec.distance/60000.0) + " км";			                   
			                	break;
			                case 1:
			                	info.enable2=true;
			                    info.onOff2=rec.minute==0;			                
			                    info.name2=  rec.label+"\n";			                    
			                    info.valName2=roundUp3(rec.distance/60000.0) + " км";			                    			                    
			                	break;
			                case 0:			               
			                    info.enable1 = true;			              
			                    info.onOff1=rec.minute==0;			                
			                    info.name1 =rec.label;			                    
			                    info.valName1=roundUp3(rec.distance/60000.0) + " км";			                    		   
			                	break;
			                default:
			                	break;
			            }                    	   
                    }
                    
                }
            }
        }
        return res;
    }

    /**
     * Returns the ShowCalc code of the order's pay type, or 0 when the order or pay type is
     * unknown.
     */
    public int getTariffIndex(String id) {
        int i,j;
        int clientId = 0;
        OrderInfo orderStatus;
        TypePay orderClient;
        boolean found = false;
        for (i = 0; i < orders.size(); ++i) {
            orderStatus = orders.get(i);
            if (orderStatus.details.orderId.equals(id)) {
                clientId = orderStatus.details.clientId;
                found = true;
                break;
            }
        }
        if (found) {
            for (j = 0; j < payTypes.size(); ++j) {
                orderClient = (TypePay)payTypes.get(j);
                if (orderClient.id == clientId) {
                    return orderClient.code;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the code of the order's first equipment item of kind 1, or "" when there is none.
     */
    public String getOrderNote(String id) {
        int i, j;
        TariffInfo opt;
        OrderInfo orderStatus;
        for (i = 0; i < orders.size(); ++i) {
            orderStatus = orders.get(i);
            if (orderStatus.details.orderId.equals(id)) {
            	for (j = 0; j < orderStatus.details.history.size(); ++j) {
            		opt=(TariffInfo)orderStatus.details.history.get(j);
                    if (opt.kind==1) {
                        return  ((TariffInfo)orderStatus.details.history.get(j)).code;
                    }
                }
            }
        }

        return "";
    }

    /**
     * Makes one pass of adjacent swaps by createdTime, which carries the latest order to the end;
     * creation times 30, 10, 20 become 10, 20, 30.
     */
    public void sortOrders() {
        int i;
        OrderInfo next=null, first=null;
        try {
            if (this.orders.size() > 1) {
                first = this.orders.get(0);
                i = 1;
                while (i < this.orders.size()) {
                    next = this.orders.get(i);
                    if (first.details.createdTime > next.details.createdTime) {
                        this.orders.set(i - 1, next);
                        this.orders.set(i, first);
                    } else {
                        first = next;
                    }
                    ++i;
                }
            }
        }
        catch (Exception e) {
            return;
        }
    }

	/**
	 * Returns the displayed offer with this id, or null.
	 */
	public OrderPoint findTariffByName(String code){
    	for(int i=0;i<displayedOrders.size();++i)
    	{
    		if(((OrderPoint)displayedOrders.get(i)).orderId.equals(code)) return (OrderPoint)displayedOrders.get(i);
    	}
    	return null;
    }

    public void stopRingtones() {
        if (this.newOrderRingtone != null) {
            this.newOrderRingtone.stop();
        }
        if (this.arrivalRingtone != null) {
            this.arrivalRingtone.stop();
        }
        if (this.alertRingtone != null) {
            this.alertRingtone.stop();
        }
    }

	//Параметры кнопок по их коду
    public final ButtonInfo getButtonInfo(int buttonId) {
        ButtonInfo info;
        for (int i = 0; i < buttons.size(); ++i) {
        	info = (ButtonInfo)this.buttons.get(i);
            if (info.buttonId == buttonId) {
                return info;
            }
        }

        switch (buttonId) {
            case BUTTON_POSTER:
            	info=new ButtonInfo();
            	info.htmlText = "a31bm";
            	info.buttonId = BUTTON_POSTER;
                info.key = context.getResources().getString(R.string.ButtonPoster);
                break;
            case BUTTON_EXECUTING:
                info=new ButtonInfo();
                info.htmlText = "a7b";
                info.buttonId = BUTTON_EXECUTING;
                info.key = context.getResources().getString(R.string.In_flight);
                break;
            case BUTTON_EXECUTED:                
            	info = new ButtonInfo();
                info.buttonId = BUTTON_ARRIVAL;
                info.htmlText = "a7b";
                info.key = context.getResources().getString(R.string.Executed);
                break;
            case BUTTON_ARRIVAL:
                info = new ButtonInfo();
                info.buttonId = BUTTON_ARRIVAL;
                info.htmlText = "a7b";
                info.key = context.getResources().getString(R.string.Arrival);
                break;
            case BUTTON_EXEC_THANKS:                
            	info= new ButtonInfo();
                info.htmlText = "a7b";
                info.buttonId = BUTTON_EXEC_THANKS;
                info.key = context.getResources().getString(R.string.At_Address);
                break;
            case BUTTON_INFO:
                info = new ButtonInfo();
                info.htmlText = "a7b";
                info.buttonId = BUTTON_INFO;
                info.key = context.getResources().getString(R.string.Take);
                break;
            case BUTTON_REJECT                   : 
            	info = new ButtonInfo();
                info.htmlText = "a6b";
                info.buttonId = BUTTON_REJECT;
                info.key = context.getResources().getString(R.string.Cancel);
                break;
            case BUTTON_DECLINE:            
            	info = new ButtonInfo();
                info.htmlText = "a6b";
                info.buttonId = BUTTON_DECLINE;
                info.key = context.getResources().getString(R.string.Cancel);
                break;
            case BUTTON_PRETENDENT:
            	info = new ButtonInfo();
                info.htmlText = "a6b";
                info.buttonId = BUTTON_PRETENDENT;
                info.key = context.getResources().getString(R.string.Cancel);
                break;
            case BUTTON_PRETENDENT2:
            	info = new ButtonInfo();
                info.htmlText = "a6b";
                info.buttonId = BUTTON_PRETENDENT2;
                info.key = context.getResources().getString(R.string.Cancel);
                break;
            case BUTTON_REJECT2                  :
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_REJECT2;
                info.key = "";
                break;
            case BUTTON_DECLINE2 :
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_DECLINE2;
                info.key = "";
                break;
            case BUTTON_ACCEPT:                
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_ACCEPT;
                info.key = "";
                break;
            case BUTTON_NONE:
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_NONE;
                info.key = "";
                break;
            default       :
            	info = new ButtonInfo();
                info.htmlText = "";
                info.buttonId = BUTTON_NONE;
                info.key = "";
                break;
        }
        return info;
    }

    /**
     * For status-3 orders, looks at options with zoneId 3 and minFare 1, whose basePrice and
     * pricePerKm are a point and pricePerMinute a radius in metres. Returns the id of the first
     * order whose point is at or beyond that radius from the given position, or "0".
     */
    public String findOrderInRange(double fromLat, double fromLng) {
    	TariffData od;
        OrderInfo order;
        for (int i = 0; i < orders.size(); ++i) {
            order = orders.get(i);
            if (order.details.typeId == 3) {
                for (int j = 0; j < order.details.options.size(); ++j) {
                    od = order.details.options.get(j);
                    if (od.zoneId == 3 && od.minFare == 1) {                    	
                    	Log.d("iTaxi_TMess", "TestSetOnRunStatus Len:"+distanceMeters(fromLat, fromLng, od.basePrice, od.pricePerKm));
                        if (distanceMeters(fromLat, fromLng, od.basePrice, od.pricePerKm) < od.pricePerMinute) {
                            continue;
                        }
                        return order.details.orderId;
                    }
                }
            }
        }
        return "0";
    }

    /**
     * Returns the absolute value, but any gap above 100000 ms counts as 1000 ms: 2500 stays 2500
     * and 200000 becomes 1000.
     */
    public final long limitDuration(long value) {
        value = Math.abs(value);
        return value>100000?1000:value;
    }

    //Расстояние между двумя гео-точками в метрах (по эллипсоиду)
    public double distanceMeters(double latIn, double lonIn, double latOut, double lonOut) {
        if (latIn == latOut && lonIn == lonOut) {
            return 0.0;
        }
        
        double dJ, dB;
        dJ = 0.0174530000 * (lonIn-lonOut);
        dB = 0.0174530000 * (latIn-latOut);

        if ((dJ == 0.0) && (dB == 0.0)) return 0.0;
        
        double averageLat = 0.0174530000 * ((latIn + latOut) / 2.0);

        double dM = 6335151.566466321 / Math.pow(1.0 - Math.pow(Math.sin(averageLat), 2.0) * 0.006739496742337, 1.5);
        double dN = 6378137.0 / Math.sqrt(1.0 - Math.sin(averageLat) * Math.sin(averageLat) * 0.006739496742337);

        double h = Math.pow(Math.sin(dB/2.0),2.0);
        double z = 2.0 * Math.asin( Math.sqrt(Math.pow(Math.sin(dJ/2.0),2.0) * (Math.cos(0.0174530000*latIn)*Math.cos(0.0174530000*latOut)) + h) );
        //Азимут направления между точками
        double azimuth = Math.asin(Math.sin(dJ) * Math.cos(0.0174530000*latOut) * 1.0 / Math.sin(z));
        double r = dM*dN / (Math.pow(Math.cos(azimuth),2.0)*dN + Math.pow(Math.sin(azimuth),2.0)*dM);
        double distance = r * z;

        return distance;
    }

    /**
     * Stores a finished receipt on the order together with its surcharge, stopped time and fare;
     * from then on buildReceipt returns this stored receipt directly.
     */
    public void applyOrderSettings(OrderData settings, String orderId) {
        int i;
        OrderInfo orderStatus;
        for (i = 0; i < orders.size(); ++i) {
            orderStatus = orders.get(i);
            if (orderStatus.details.orderId.equals(orderId)) {
            	orderStatus.details.surcharge = settings.longitude;
            	orderStatus.details.groupIndex = settings.seats;
            	orderStatus.details.fare = settings.latitude;                
            	orderStatus.status = settings;                
                return;
            }
        }
    }

    /**
     * Adds a code and name record for every tariff whose isBoard is 1.
     */
    public void collectFlaggedStages(ArrayList<StringRecord> result) {
        Tariff group;
        for (int i = 0; i < this.tariffs.size(); ++i) {
        	group = (Tariff)this.tariffs.get(i);
            if (group.isBoard == 1) {
            	StringRecord rec = new StringRecord();
                rec.code = group.code;
                rec.name = group.name;
                result.add(rec);
            }
        }
    }

    //Поиск зоны
    public MarginRound findZone(int id){
    	// Looks up a rounding rule by id, or returns null.
    	for(int i=0;i<marginRounds.size();++i){
    		if(((MarginRound)marginRounds.get(i)).id==id) return ((MarginRound)marginRounds.get(i));
    	}
    	return null;
    }

    /**
     * Returns the pay limit of the order's pay type, or 1000000 when the order or pay type is
     * unknown.
     */
    public double getDistanceRate(String orderId) {
        int clientId = 0;
        int i, j;
        OrderInfo orderStatus;
        TypePay orderClient;
        boolean found = false;
        for (i = 0; i < orders.size(); ++i) {
            orderStatus = orders.get(i);
            if (orderStatus.details.orderId.equals(orderId)) {
                clientId = orderStatus.details.clientId;
                found = true;
                break;
            }
        }
        if (found) {
            for (j = 0; j < payTypes.size(); ++j) {
                orderClient = (TypePay)payTypes.get(j);
                if (orderClient.id == clientId) {
                    return orderClient.maxMoneyPay;
                }
            }
        }
        return 1000000;
    }

    public TariffInfo findWaypointById(int id) {
        for (int i = 0; i < bonuses.size(); ++i) {
            TariffInfo wp = (TariffInfo)bonuses.get(i);
            if (wp.id == id) {
                return wp;
            }
        }
        return null;
    }

    public Object findOrderRef(String id) {
        for (int i = 0; i < orders.size(); ++i) {
            if (orders.get(i).details.orderId.equals(id)) {
                return orders.get(i);
            }
        }
        return null;
    }

    public OrderInfo findOrder(String id) {
        for (int i = 0; i < orders.size(); ++i) {
            OrderInfo orderStatus = orders.get(i);
            if (orderStatus.details.orderId.equals(id)) {
                return orderStatus;
            }
        }
        return null;
    }

	/**
	 * Creates the config folder on mounted external storage and parses sound_events.xml there. A
	 * missing or broken file returns quietly; a listed tag without FileName throws to the caller.
	 */
	public void loadSoundEvents() {
	      String state = Environment.getExternalStorageState();
	   	    if (state.equals(Environment.MEDIA_MOUNTED)) {
	   		File sdDir = Environment.getExternalStorageDirectory();
	  	    File soundDir = new File(sdDir, "/Solrato/iTaxi/Config/");		
			  if(!soundDir.exists()) 
				  soundDir.mkdirs();		    	
	   	    File sData = new File(soundDir ,"sound_events.xml");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document xmlDocument = null;
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				xmlDocument = builder.parse(sData);
				
			} catch (SAXException e) {
				Log.e("iTaxi_TMess", "LoadSoundEvents - Ошибка SAXException "+e.getMessage());
				return;
			} catch (IOException e) {
				return;
			} catch (ParserConfigurationException e) {
				return;
			}
			
			Element bookElement = xmlDocument.getDocumentElement();

			for(int n=0; n<bookElement.getChildNodes().getLength(); n++) {
				
				Node book = bookElement.getChildNodes().item(n);
				if (book.getNodeName().equals("#text")) continue;	
				
				if (book.getNodeName().equals("NewOrderList")) {
					book.getAttributes().getNamedItem("FileName").getNodeValue();
				}
				if (book.getNodeName().equals("InComeNewOrder")) {
					book.getAttributes().getNamedItem("FileName").getNodeValue();
				}
				if (book.getNodeName().equals("OnChangeStatus")) {
					book.getAttributes().getNamedItem("FileName").getNodeValue();
				}
			}				
	   	    }
		}

	/**
	 * Reads a number from the order's comment: the text after splitr up to the next >, with
	 * quotes, spaces and "p=" removed. For splitr "<PAR " and a comment holding <PAR p="12"> it
	 * returns 12. Returns -1 when the tag or order is missing, or when the text is not a number.
	 */
	public int getOrderTagInt(String splitr, String orderId) {
		try{
			String Text = "";
			for(int i=0; i<orders.size();i++){
				if (orders.get(i).details.orderId.equals(orderId)){
					Text = orders.get(i).details.comment;
					int start = Text.indexOf(splitr);
					if (start != -1){
						int stop = Text.indexOf(">", start+splitr.length());					
						Text = Text.substring(start+splitr.length(), stop); 
						Text = Text.replace("\"", "");
						Text = Text.replace(" ", "");
						Text = Text.replace("p=", "");
						return Integer.parseInt(Text); 
					}
					break;
				}
			}
		}catch(Exception e){
			ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка GetOrderTagVal: "), "iTaxi_TMess");
			return -1;
		}
		return -1;
	}

	/**
	 * Like getOrderTagInt but keeps spaces and returns the text, or "" when anything fails.
	 */
	public String getOrderTagText(String splitr, String orderId) {
		try{
			String Text = "";
			for(int i=0; i<orders.size();i++){
				if (orders.get(i).details.orderId.equals(orderId)){
					Text = orders.get(i).details.comment;
					int start = Text.indexOf(splitr);
					if (start != -1){
						int stop = Text.indexOf(">", start+splitr.length());					
						Text = Text.substring(start+splitr.length(), stop); 
						Text = Text.replace("\"", "");
						Text = Text.replace("p=", "");
						return Text; 
					}
					break;
				}
			}
		}catch(Exception e){
		}
		return "";
	}

	/**
	 * Sets the rate of the order's equipment item with the same id, or adds a copy with index 0
	 * when none has it. The order must exist.
	 */
	public void updateOrderParam(String orderId, TariffInfo info) {
		OrderInfo orderData = findOrder(orderId);
		boolean feced = false;
		for(int i=0; i<orderData.details.history.size();i++){
			TariffInfo cost2 = (TariffInfo) orderData.details.history.get(i);	
			if(cost2.id == info.id){
				cost2.rate = info.rate;
				feced = true;
				break;
			}
		}		
		if(!feced){
			TariffInfo cost = new TariffInfo();	
			cost.id = info.id;
			cost.rate = info.rate;
			cost.title = info.title;
			cost.limit = info.limit;
			cost.index = 0;
			cost.level = info.level;
			cost.flag = info.flag;
			orderData.details.history.add(cost);
		}
	}

	/**
	 * Returns the id of the first order, or "0" when there are none.
	 */
	public String getFirstOrderId() {
		if (orders.size() > 0)
			return orders.get(0).details.orderId;
		else
			return "0";
	}

	/**
	 * Prices the first order in status 4, or else the first in status 2, 11, 3 or 9, and adds its
	 * status, tariff code and creation time to the receipt. Returns null when no order is in those
	 * statuses.
	 */
	public OrderData findActiveOrder() {
		int index;
		OrderInfo orderData = null;
		for(index=0; index<orders.size();index++){
			orderData = orders.get(index);
			if(orderData.details.typeId == 4) break;
			orderData = null;
		} 
		if(orderData == null)
		for(index = 0; index<orders.size();index++){
			orderData = orders.get(index);
			if(orderData.details.typeId == 2 || orderData.details.typeId == 11 || orderData.details.typeId == 3
					|| orderData.details.typeId == 9)
				break;
			orderData = null;
		} 
		if(orderData == null)
            return null;

        OrderData o = buildReceipt(orderData.details.orderId);
        o.zone = orderData.details.typeId;
        o.state = orderData.details.orderNote;
        o.timestamp = orderData.details.createdTime;
        return o;
	}

	/**
	 * Returns the name of the pay type with this id, or "".
	 */
	public String getOptionName(int id) {
		for(int i=0; i<payTypes.size(); i++){
			TypePay srv = (TypePay) payTypes.get(i);	
			if (srv.id == id)
				return srv.label;	
		}
		return "";
	}

	/**
	 * Returns the name of the order's pay type, or "" when the order or pay type is unknown.
	 */
	public String getOptionByOrder(String orderId) {	
		int id = 0;
		boolean feced = false;
		for(int i=0; i<orders.size();i++){
			OrderInfo orderData = orders.get(i);
			if (orderData.details.orderId.equals(orderId)){
				id = orderData.details.clientId;
				feced = true;
				break;
			}
		}		
		if(feced){
			for(int i=0; i<payTypes.size(); i++){
				TypePay srv = (TypePay) payTypes.get(i);	
				if (srv.id == id)
					return srv.label;	
			}
		}
		return "";
	}

	/**
	 * Minute of the day in the device's time zone: 14:35 gives 875.
	 */
	public final int getMinuteOfDay(long timeOfDay){
		Date date = new Date(timeOfDay);
		int minuteOfDay = date.getHours()*60+date.getMinutes();
		return minuteOfDay;
	}

	/**
	 * Returns the displayed offer with this id, or null; same search as findTariffByName.
	 */
	public OrderPoint findProfileById(String id) {
		for (int i = 0; i < displayedOrders.size(); i++)
				if (((OrderPoint)displayedOrders.get(i)).orderId.equals(id))
					return (OrderPoint)displayedOrders.get(i);
		return null;
	}

	/**
	 * Counts displayed offers whose status is 1.
	 */
	public int countActiveProfiles() {
		int result = 0;		
		for (int i = 0; i < displayedOrders.size(); i++)
			if (((OrderPoint)displayedOrders.get(i)).status == 1)
				result++;
		return result;
	}

	public TypePay findOptionById(int typePayId) {
		for(int i=0; i<payTypes.size(); i++){
			TypePay srv = (TypePay) payTypes.get(i);	
			if (srv.id == typePayId)
				return srv;	
		}
		return null;
	}

	 /**
	  * Returns the first tariff whose code equals aId exactly, or null.
	  */
	 public Tariff findGroupById(String aId){
		  for(int i=0; i< tariffs.size(); i++){	
			Tariff appData = (Tariff)tariffs.get(i);
			if(appData.code.equals(aId)){
				return appData;
		    }
		  } 
		  return null;
	 }

	 public boolean hasOrder(String orderId) {
			for (int i = 0; i < orders.size(); i++)
				if (orders.get(i).details.orderId.equals(orderId))
					return true;
			return false;
	 }

	/**
	 * Adds one choice per pay type allowed by the order's tariff, with serviceCost 1 marking the
	 * order's current pay type. A tariff without allowed types yields only the current one. The
	 * order and its tariff must exist.
	 */
	public void fillGroupItems(ArrayList<Object> items, String orderId){
		OrderInfo orderData = (OrderInfo)findOrderRef(orderId);
		String tariffName = orderData.details.orderNote;
        Tariff tarif = findGroupById(tariffName);
		for(int k = 0; k < tarif.payments.size(); k++){
			ServiceItem action = new ServiceItem();
			action.serviceId = tarif.payments.get(k).serviceId;
			action.serviceName = getOptionName(action.serviceId);
			if (action.serviceId == orderData.details.clientId)
				action.serviceCost = 1;
			else
				action.serviceCost = 0;
			items.add(action);
		}
		if(tarif.payments.size() == 0){
			ServiceItem action = new ServiceItem();
			action.serviceId = orderData.details.clientId;
			action.serviceName = getOptionName(action.serviceId);
			action.serviceCost = 1;
			items.add(action);	
		}
	 }

	 /**
	  * Checks the driver position against an order option whose zoneId equals the given one.
	  * Returns the option's index when the position is farther than its radius, -1 when within, -3
	  * when the order has no such option and -4 when the order is unknown. For zoneId 1 the point
	  * is the last stop with isControlAdr 0.
	  */
	 public int checkControlPoint(String orderId, int zoneId, double lat, double lng) {
		 for(int i=0; i<orders.size(); i++){
			String id =  orders.get(i).details.orderId;
			if (id.equals(orderId)){			
				 for(int k=0; k<orders.get(i).details.options.size(); k++){
				 	final TariffData flag = orders.get(i).details.options.get(k);
				    Log.d("iTaxi_TMess", "ControlPointStatus: Num: "+k+" Status: "+flag.zoneId);
				    if (flag.zoneId == zoneId) {
				    	double orLat = flag.basePrice;
				    	double orLon = flag.pricePerKm;		    	
				    	if(zoneId == 1)
					    	for (int index = 0; index < orders.get(i).details.stops.size(); index++) {
								if (orders.get(i).details.stops.get(index).isControlAdr == 0) {
									orLat = orders.get(i).details.stops.get(index).latitude;
									orLon = orders.get(i).details.stops.get(index).longitude;
								}
							}
				    	double dist = distanceMeters(lat, lng, orLat, orLon);
				    	if (dist > flag.pricePerMinute) return k;
				    	else return -1;					
				    }
				 }
				 return -3;
			}		
		}
		return -4;
	}

	// Ray casting: the point is inside when crossings on both sides of it are odd
	public final boolean isInZone(double lat, double lng, int zoneId) {
		for (int i = 0; i < controlZones.size(); i++) {
			ControlZone zone = (ControlZone) controlZones.get(i);
			if (zone.id == zoneId) {
				double firstLat = zone.latitudes[0];
				double firstLng = zone.lats[0];
				double curLat = 0.0;
				double prevLat = firstLat;
				double prevLng = firstLng;
				double curLng = 0.0;
				int left = 0;
				int right = 0;
				for (int k = 1; k < zone.latitudes.length; k++) {
					curLat = zone.latitudes[k];
					curLng = zone.lats[k];
					if (prevLng <= lng && curLng > lng || prevLng > lng && curLng <= lng) {
						double cross = (lng - prevLng) * ((curLat - prevLat) / (curLng - prevLng)) + prevLat;
						if (cross < lat) left++;
						if (cross > lat) right++;
					}
					prevLat = curLat;
					prevLng = curLng;
				}
				// closing edge from the last vertex back to the first one
				if ((firstLat != curLat || firstLng != curLng) && (curLng <= lng && firstLng > lng || curLng > lng && firstLng <= lng)) {
					double cross = (lng - curLng) * ((firstLat - curLat) / (firstLng - curLng)) + curLat;
					if (cross < lat) left++;
					if (cross > lat) right++;
				}
				return left % 2 == 1 && right % 2 == 1;
			}
		}
		return false;
	}

	/**
	 * Returns the next time segment, from itemCount on, with no zone ids whose window holds the
	 * minute, wrapping past midnight. itemCount ends at the returned index.
	 */
	public final TimeMoney findFreeSegment(Tariff tarif, int minuteOfDay) {
		for (int i = itemCount; i < tarif.timeMoneys.size(); i++) {
			itemCount = i;
			final TimeMoney tm = tarif.timeMoneys.get(i);
			if (tm.level < tm.endMinute) {
				if (tm.level <= minuteOfDay && tm.endMinute >= minuteOfDay && tm.blocked == 0 && tm.closed == 0) return tm;
			} else {
				if ((tm.level <= minuteOfDay || tm.endMinute >= minuteOfDay) && tm.blocked == 0 && tm.closed == 0) return tm;
			}
		}
		return null;
	}

	/**
	 * Same as findFreeSegment, but also requires flagActive to equal type.
	 */
	public final TimeMoney findFreeSegmentByType(Tariff tarif, int minuteOfDay, int type) {
		for (int i = itemCount; i < tarif.timeMoneys.size(); i++) {
			itemCount = i;
			TimeMoney tm = tarif.timeMoneys.get(i);
			if (tm.level < tm.endMinute) {
				if (tm.level <= minuteOfDay && tm.endMinute >= minuteOfDay && tm.blocked == 0 && tm.closed == 0 && tm.flagActive == type) return tm;
			} else {
				if ((tm.level <= minuteOfDay || tm.endMinute >= minuteOfDay) && tm.blocked == 0 && tm.closed == 0 && tm.flagActive == type) return tm;
			}
		}
		return null;
	}

	/**
	 * Formats seconds as hh:mm:ss, with a day count in front when there is one: 90061 gives "1
	 * 01:01:01".
	 */
	public final String formatDuration(int durationInSeconds) {
		String result = "";
		int days = durationInSeconds / (24 * 3600);
		if (days > 0) {
			durationInSeconds -= days * (24 * 3600);
			result = days + " ";
		}
		int hours = durationInSeconds / 3600;
		result += hours > 9 ? "" : "0";
		result += hours + ":";
		durationInSeconds -= hours * 3600;
		int minutes = durationInSeconds / 60;
		result += minutes > 9 ? "" : "0";
		result += minutes + ":";
		durationInSeconds -= minutes * 60;
		result += durationInSeconds > 9 ? "" : "0";
		result += Integer.toString(durationInSeconds);
		return result;
	}

	/**
	 * Formats milliseconds the same way but prints each part without its sign: 3725000 and
	 * -3725000 both give "01:02:05".
	 */
	public final String formatElapsed(long time) {
	    String elapsed = ""; 
	    time /= 1000;
	    int seconds = (int) time;
	    int days = seconds / (24 * 3600);
	    long rest = time - days * (24 * 3600);
	    int hours = (int) (rest / 3600);
	    int minutes = (int) (rest - hours * 3600) / 60;
	    seconds -= days * (24 * 3600) + hours * 3600 + minutes * 60;
		if (Math.abs(days) > 0) {
			elapsed = Math.abs(days) + " "; 
	    }
	    if (Math.abs(hours) > 9) {
	    	elapsed += Math.abs(hours) + ":"; 
	    } else elapsed += "0"+Math.abs(hours) + ":";
	    if (Math.abs(minutes) > 9) {
	    	elapsed += Math.abs(minutes) + ":"; 
	    } else elapsed += "0" + Math.abs(minutes) + ":";
	    if (Math.abs(seconds) > 9) {
	    	elapsed += Math.abs(seconds); 
	    } else elapsed += "0" + Math.abs(seconds);
	    return elapsed;
	}

	/**
	 * Reloads the messages list from the database.
	 */
	public void reloadMessages() {
		assignedOrders.clear();
        database.loadTextMessages(assignedOrders);
	}

	/**
	 * Gives the first order with id "0" the id in clientInfo, stores the orderId argument in its
	 * comment and payType, and renames the first code-1 timer with text "0". Returns false when no
	 * order has id "0".
	 */
	public boolean assignOrderId(String clientInfo, String orderId){
		for (int i = 0; i < orders.size(); i++) {
			OrderInfo o = orders.get(i);			
			if (o.details.orderId.equals("0")){
				o.details.orderId = clientInfo;
				o.details.comment = orderId;
				o.details.payType = orderId;
				orders.set(i, o);		
				
				for (int l = 0; l < timers.size(); l++){
					VersionInfo m = (VersionInfo) timers.get(l);
					if (m.text.equals("0")){
					    if (m.code == 1) {
							m.text = clientInfo;
							timers.set(l, m);
							break;
					    }
					}
			  	} 			
				refresh();
				((MainActivity)this.context).requestOrderListUpdate();
				return true;			
			}
		} 
		return false;
	}

	/**
	 * True when a loaded message has this text id.
	 */
	public boolean hasMessage(final String text) {
		for (int index = 0; index < assignedOrders.size(); index++)
			if (((StatusInfo)assignedOrders.get(index)).text.equals(text))
				return true;
		return false;
	}

	 /**
	  * True when any cached configuration UUID equals aName.
	  */
	 public boolean containsCachedName(final String aName){
		 boolean res = false;
		 ArrayList<String> uuids = database.getConfigUuids();
		 for(int i=0; i<uuids.size(); i++){
		     if(uuids.get(i).equals(aName)){
		    	 res = true;
		     }
		 }
		 return res;
	 }

	 /**
	  * Returns the control zone with this id, or null.
	  */
	 public ControlZone findZoneById(int id) {
		 	for (int i = 0; i < controlZones.size(); i++) {
					final ControlZone z = (ControlZone)controlZones.get(i);
					if (z.id == id) return z;
			}
		 	return null;
	 }

	 /**
	  * Returns the zone's name, or "" for an unknown id.
	  */
	 public String getZoneName(int id) {
		 	for (int i = 0; i < controlZones.size(); i++) {
					final ControlZone z = (ControlZone)controlZones.get(i);
					if (z.id == id) return z.name;
			}
		 	return "";
	 }

	 /**
	  * Returns the caption of a configured or built-in button. Codes with neither, such as 6, 8
	  * and 11, fall to the switch, and codes it does not list give "".
	  */
	 public String getStatusName(int id){
		 ButtonInfo info = getButtonInfo(id);
		 if (info.buttonId == BUTTON_NONE) info = null;
		 if (null != info) return info.key;		 
		 switch (id) {
		 case 2:
			 	return context.getResources().getString(R.string.Arrival);
		 case 3:
			 	return context.getResources().getString(R.string.At_Address);
		 case 4:
			 	return context.getResources().getString(R.string.In_flight);
		 case 6:
			 	return context.getResources().getString(R.string.Adopted);
		 case 8:
			 	return context.getResources().getString(R.string.It_is_proposed);	
		 case 11:
			 	return context.getResources().getString(R.string.Issued);			
		 }
		 return "";
	}

    /**
     * Loads the tariff document kept in shared preferences, replacing pay types, tariffs, zones,
     * rounding rules and equipment, then merges the stored tariff documents through reloadTariffs.
     * An empty or broken document returns before reloadTariffs with the lists empty, and a root
     * without CheckSumm throws to the caller.
     */
    public void loadTariffs()
    {
        Document document;
        SimpleDateFormat format;
        Element root;
        Node childNode;
        OptEquip optEquip;
        this.payTypes.clear();
        this.tariffs.clear();
        this.controlZones.clear();
        this.marginRounds.clear();
        this.bonuses.clear();

        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            String xml = this.context.getSharedPreferences("iTaxi", Context.MODE_MULTI_PROCESS).getString("Tariff_.xml", "");
            InputSource inputSource = new InputSource(new StringReader(xml));
            document = builder.parse(inputSource);
        } catch (SAXException e)
        {
            Log.e("iTaxi_TMess", "LoadTariffs SAXException e:" + e.getMessage());
            return;
        } catch (IOException e)
        {
            Log.e("iTaxi_TMess", "LoadTariffs IOException e:" + e.getMessage());
            return;
        } catch (ParserConfigurationException e)
        {
            Log.e("iTaxi_TMess", "LoadTariffs ParserConfigurationException e:" + e.getMessage());
            return;
        }
        document.getDocumentElement().normalize();

        format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
        root = document.getDocumentElement();
        // The root must carry CheckSumm as a number; a missing value throws before any section is
        // read.
        this.checkSum = Long.parseLong(root.getAttributes().getNamedItem("CheckSumm").getNodeValue());
        this.checkSumText = root.getAttributes().getNamedItem("CheckSumm").getNodeValue();
        NodeList children = root.getChildNodes();

        for (int i = 0; i < children.getLength(); ++i)
        {
            Node node = children.item(i);
            if (node.getNodeName().equals("#text"))
                continue;

            if (node.getNodeName().equals("TypePay"))
            {
                for (int j = 0; j < node.getChildNodes().getLength(); ++j)
                {
                    Node payNode = node.getChildNodes().item(j);

                    if (!payNode.getNodeName().equals("#text"))
                    {
                        TypePay typePay = new TypePay();

                        typePay.label = payNode.getAttributes().getNamedItem("Name").getNodeValue();
                        payNode.getAttributes().getNamedItem("ShortName").getNodeValue();
                        typePay.id = Integer.parseInt(payNode.getAttributes().getNamedItem("ID").getNodeValue());

                        typePay.code = XmlParamReader.getIntAttribute(payNode, "ShowCalc");

                        try
                        {
                            typePay.maxMoneyPay = Double.parseDouble(payNode.getAttributes().getNamedItem("MaxMoneyPay").getNodeValue());
                        } catch (Exception e)
                        {
                            typePay.maxMoneyPay = 100000.0;
                        }

                        try
                        {
                            typePay.useCardReader = Integer.parseInt(payNode.getAttributes().getNamedItem("is_UseCardReader").getNodeValue());
                        } catch (Exception e)
                        {
                            typePay.useCardReader  = 0;
                        }

                        try
                        {
                            typePay.isBase = Integer.parseInt(payNode.getAttributes().getNamedItem("is_base").getNodeValue());
                            typePay.payId1 = Integer.parseInt(payNode.getAttributes().getNamedItem("Pay_ID1").getNodeValue());
                            typePay.payId2 = Integer.parseInt(payNode.getAttributes().getNamedItem("Pay_ID2").getNodeValue());
                            typePay.valueTypePayId1 = Integer.parseInt(payNode.getAttributes().getNamedItem("ValueTypePay_ID1").getNodeValue());
                            typePay.surcharge = Double.parseDouble(payNode.getAttributes().getNamedItem("ValuePay_ID1").getNodeValue());
                        } catch (Exception e)
                        {
                        }

                        try
                        {
                            Integer.parseInt(payNode.getAttributes().getNamedItem("is_BCO").getNodeValue());
                        } catch (Exception e)
                        {
                        }

                        this.payTypes.add(typePay);
                    }
                }
            }

            if (node.getNodeName().equals("Tariffs"))
            {
                for (int j = 0; j < node.getChildNodes().getLength(); ++j)
                {
                    childNode = node.getChildNodes().item(j);
                    if (childNode.getNodeName().equals("#text"))
                        continue;

                    Tariff tariff = new Tariff();
                    tariff.fixMoneys = new ArrayList<FixMoney>();
                    tariff.timeMoneys = new ArrayList<TimeMoney>();
                    tariff.distMoneys = new ArrayList<DistMoney>();
                    tariff.zones = new ArrayList<OptEquip>();
                    tariff.payments = new ArrayList<ServiceItem>();
                    tariff.zoneCosts = new ArrayList<ZoneCost>();
                    tariff.name = childNode.getAttributes().getNamedItem("Name").getNodeValue();
                    tariff.code = childNode.getAttributes().getNamedItem("ID").getNodeValue();

                    tariff.count2 = XmlParamReader.getIntAttribute(childNode, "TimeStartIsDial");
                    tariff.count = XmlParamReader.getIntAttribute(childNode, "TimeStartIsDialShort");
                    tariff.isBoard = XmlParamReader.getIntAttribute(childNode, "IsBoard");

                    try
                    {
                        tariff.marginRoundId = Integer.parseInt(childNode.getAttributes().getNamedItem("MarginRound_ID").getNodeValue());
                    } catch (Exception e)
                    {
                        tariff.marginRoundId = 0;
                    }

                    try
                    {
                        tariff.co = childNode.getAttributes().getNamedItem("CO").getNodeValue();
                    } catch (Exception e)
                    {
                    }

                    for (int i3 = 0; i3 < childNode.getChildNodes().getLength(); ++i3)
                    {
                        if (childNode.getChildNodes().item(i3).getNodeName().equals("#text"))
                            continue;

                        // Each tariff child needs a Name attribute, whose value picks the block
                        // type; a child without it throws.
                        if ((childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Name").getNodeValue().equals("FixMoney")))
                        {
                            FixMoney fixMoney = new FixMoney();
                            fixMoney.amount = Double.parseDouble(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Money").getNodeValue());
                            try
                            {
                                fixMoney.startTime = format.parse("01.01.2011 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime();
                            } catch (ParseException e)
                            {
                            }

                            try
                            {
                                fixMoney.endTime = format.parse("01.01.2011 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime();
                            } catch (ParseException e)
                            {
                            }

                            fixMoney.startMinute = getMinuteOfDay(fixMoney.startTime);
                            fixMoney.endMinute = getMinuteOfDay(fixMoney.endTime);

                            Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("ID").getNodeValue());
                            int flagActive = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("FlagActive").getNodeValue());
                            String caption = childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MarginCaption").getNodeValue();
                            try
                            {
                                fixMoney.typePayId = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("TypePay_ID").getNodeValue());
                            } catch (Exception e)
                            {
                                fixMoney.typePayId = 0;
                            }

                            fixMoney.flagActive = flagActive;
                            fixMoney.name = caption;

                            tariff.fixMoneys.add(fixMoney);
                        }

                        if (childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Name").getNodeValue().equals("TimeMoney"))
                        {
                            TimeMoney timeMoney = new TimeMoney();
                            timeMoney.minuteCost = Double.parseDouble(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MinuteCost").getNodeValue());
                            timeMoney.amount = Double.parseDouble(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("StartMinute").getNodeValue());

                            try
                            {
                                timeMoney.startTime = format.parse("01.01.2001 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime();
                            } catch (ParseException e)
                            {
                            }

                            try
                            {
                                timeMoney.endTime = format.parse("01.01.2001 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime();
                            } catch (ParseException e)
                            {
                            }

                            timeMoney.level = getMinuteOfDay(timeMoney.startTime);
                            timeMoney.endMinute = getMinuteOfDay(timeMoney.endTime);
                            timeMoney.flagActive = XmlIntReader.readIntAttribute(childNode, i3, "FlagActive");
                            timeMoney.minuteLen = Double.parseDouble(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MinuteLen").getNodeValue());
                            timeMoney.blocked = XmlIntReader.readIntAttribute(childNode, i3, "ZoneIn_ID");
                            timeMoney.closed = XmlIntReader.readIntAttribute(childNode, i3, "ZoneNotIn_ID");
                            timeMoney.id = XmlIntReader.readIntAttribute(childNode, i3, "ID");
                            timeMoney.useNotGps = XmlIntReader.readIntAttribute(childNode, i3, "UseNotGPS");
                            timeMoney.marginRoundId = XmlIntReader.readIntAttribute(childNode, i3, "MarginRound_ID");
                            timeMoney.name = childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MarginCaption").getNodeValue();

                            try
                            {
                                timeMoney.marginRoundMoneyId = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MarginRoundMoney_ID").getNodeValue());
                            } catch (Exception e)
                            {
                                timeMoney.marginRoundMoneyId = 0;
                            }
                            tariff.timeMoneys.add(timeMoney);
                        }

                        if (childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Name").getNodeValue().equals("DistMoney"))
                        {
                            DistMoney distMoney = new DistMoney();
                            distMoney.money = Double.parseDouble(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Money").getNodeValue());
                            try
                            {
                                distMoney.startTime = format.parse("01.01.2001 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime();
                            } catch (ParseException e)
                            {
                            }

                            try
                            {
                                distMoney.endTime = format.parse("01.01.2001 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime();
                            } catch (ParseException e)
                            {
                            }

                            distMoney.startMinute = getMinuteOfDay(distMoney.startTime);
                            distMoney.endMinute = getMinuteOfDay(distMoney.endTime);
                            distMoney.flagActive = XmlIntReader.readIntAttribute(childNode, i3, "FlagActive");
                            distMoney.minuteStart = Double.parseDouble(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MinuteStart").getNodeValue());
                            distMoney.runLen = Double.parseDouble(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("RunLen").getNodeValue());
                            distMoney.runStart = Double.parseDouble(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("RunStart").getNodeValue());
                            distMoney.isNight = XmlIntReader.readIntAttribute(childNode, i3, "ZoneIn_ID");
                            distMoney.highBound = XmlIntReader.readIntAttribute(childNode, i3, "ZoneNotIn_ID");
                            distMoney.id = XmlIntReader.readIntAttribute(childNode, i3, "ID");

                            distMoney.paramStartOnlyZone = XmlIntReader.readIntAttribute(childNode, i3, "ParamStartOnlyZone");

                            distMoney.marginRoundId = XmlIntReader.readIntAttribute(childNode, i3, "MarginRound_ID");
                            distMoney.name = childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MarginCaption").getNodeValue();
                            try
                            {
                                distMoney.marginRoundMoneyId = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MarginRoundMoney_ID").getNodeValue());
                            } catch (Exception e)
                            {
                                distMoney.marginRoundMoneyId = 0;
                            }

                            tariff.distMoneys.add(distMoney);
                        }

                        if (childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Name").getNodeValue().equals("OptEquip"))
                        {
                            optEquip = new OptEquip();
                            optEquip.items = new ArrayList<TariffInfo>();
                            Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("ID").getNodeValue());
                            childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MarginCaption").getNodeValue();
                            int sope = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("SOPE").getNodeValue());
                            try
                            {
                                optEquip.fromMinute = getMinuteOfDay(format.parse("01.01.2001 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime());
                            } catch (ParseException e)
                            {
                            }

                            try
                            {
                                optEquip.endIndex = getMinuteOfDay(format.parse("01.01.2001 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime());
                            } catch (ParseException e)
                            {
                            }

                            optEquip.sope = sope;
                            for (int i7 = 0; i7 < childNode.getChildNodes().item(i3).getChildNodes().getLength(); ++i7)
                            {
                                if (childNode.getChildNodes().item(i3).getChildNodes().item(i7).getNodeName().equals("#text"))
                                    continue;
                                TariffInfo tariffInfo = new TariffInfo();
                                tariffInfo.id = Integer.parseInt(childNode.getChildNodes().item(i3).getChildNodes().item(i7).getAttributes().getNamedItem("ID").getNodeValue());
                                tariffInfo.rate = Double.parseDouble(childNode.getChildNodes().item(i3).getChildNodes().item(i7).getAttributes().getNamedItem("M").getNodeValue());
                                tariffInfo.limit = Double.parseDouble(childNode.getChildNodes().item(i3).getChildNodes().item(i7).getAttributes().getNamedItem("P").getNodeValue());
                                try
                                {
                                    tariffInfo.level = Integer.parseInt(childNode.getChildNodes().item(i3).getChildNodes().item(i7).getAttributes().getNamedItem("DA").getNodeValue());
                                } catch (Exception e)
                                {
                                    tariffInfo.level = 1;
                                }

                                try
                                {
                                    tariffInfo.flag = Integer.parseInt(childNode.getChildNodes().item(i3).getChildNodes().item(i7).getAttributes().getNamedItem("AE").getNodeValue());
                                } catch (Exception e)
                                {
                                    tariffInfo.flag = 0;
                                }

                                optEquip.items.add(tariffInfo);
                            }
                            tariff.zones.add(optEquip);
                        }

                        if (childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Name").getNodeValue().equals("TTP"))
                        {
                            for (int i5 = 0; i5 < childNode.getChildNodes().item(i3).getChildNodes().getLength(); ++i5)
                            {
                                Node ttpNode = childNode.getChildNodes().item(i3).getChildNodes().item(i5);
                                if (ttpNode.getNodeName().equals("#text"))
                                    continue;
                                ServiceItem serviceItem = new ServiceItem();
                                serviceItem.serviceId = Integer.parseInt(ttpNode.getAttributes().getNamedItem("TP_ID").getNodeValue());
                                tariff.payments.add(serviceItem);
                            }
                        }

                        try
                        {
                            // A broken ZoneCost block is dropped alone, because of the surrounding
                            // catch.
                            if (childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Name").getNodeValue().equals("ZoneCost"))
                            {
                                ZoneCost zoneCost = new ZoneCost();
                                zoneCost.points = new ArrayList<ZonePoint>();
                                zoneCost.caption = childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MarginCaption").getNodeValue();
                                zoneCost.flagActive = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("FlagActive").getNodeValue());
                                zoneCost.id = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("ID").getNodeValue());
                                try
                                {
                                    zoneCost.kind = getMinuteOfDay(format.parse("01.01.2001 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime());
                                } catch (ParseException e)
                                {
                                }

                                try
                                {
                                    zoneCost.endMinute = getMinuteOfDay(format.parse("01.01.2001 " + childNode.getChildNodes().item(i3).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime());
                                } catch (ParseException e)
                                {
                                }

                                for (int i6 = 0; i6 < childNode.getChildNodes().item(i3).getChildNodes().getLength(); ++i6)
                                {
                                    if (childNode.getChildNodes().item(i3).getChildNodes().item(i6).getNodeName().equals("#text"))
                                        continue;
                                    int roundId;
                                    ZonePoint zonePoint = new ZonePoint();
                                    Integer.parseInt(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("ID").getNodeValue());
                                    zonePoint.zoneId = Integer.parseInt(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("Z_ID").getNodeValue());
                                    zonePoint.firstParam = Double.parseDouble(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("P1").getNodeValue());
                                    zonePoint.p2 = Double.parseDouble(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("P2").getNodeValue());
                                    zonePoint.p3 = Double.parseDouble(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("P3").getNodeValue());
                                    try
                                    {
                                        roundId = Integer.parseInt(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("MarginRound_ID").getNodeValue());
                                    } catch (Exception e)
                                    {
                                        roundId = 0;
                                    }

                                    zonePoint.marginRoundId = roundId;
                                    zoneCost.points.add(zonePoint);
                                }
                                tariff.zoneCosts.add(zoneCost);
                            }
                        } catch (Exception e)
                        {
                        }

                    }

                    // Loaded tariffs are appended, and reloadTariffs later puts stored ones in
                    // front of them.
                    this.tariffs.add(tariff);

                }

            }

            if (node.getNodeName().equals("ControlZone"))
            {
                for (int j = 0; j < node.getChildNodes().getLength(); ++j)
                {
                    childNode = node.getChildNodes().item(j);
                    if (childNode.getNodeName().equals("#text"))
                        continue;

                    ControlZone zone = new ControlZone();
                    zone.id = XmlParamReader.getIntAttribute(childNode, "ID");
                    zone.name = childNode.getAttributes().getNamedItem("Name").getNodeValue();
                    // byteCodec must be set before loading whenever a ControlZone exists. Each
                    // point takes 8 chars, so a 20-char result gives 2 points and its last 4 chars
                    // are ignored.
                    char[] binData = byteCodec.decode(childNode.getAttributes().getNamedItem("BinData").getNodeValue());
                    zone.lats = new double[binData.length / 8];
                    zone.latitudes = new double[binData.length / 8];
                    char swap;
                    // Each 8-char record holds two 4-char values; the first char of each is kept
                    // as an offset, then each value's order is reversed before it is read.
                    for (int i3 = 0; i3 < binData.length / 8; ++i3)
                    {
                        zone.lats[i3] = binData[(i3 * 8)];
                        zone.latitudes[i3] = binData[(i3 * 8 + 4)];
                        binData[(i3 * 8)] = 0;
                        binData[(i3 * 8 + 4)] = 0;
                        swap = binData[(i3 * 8)];
                        binData[(i3 * 8)] = binData[(i3 * 8 + 3)];
                        binData[(i3 * 8 + 3)] = swap;
                        swap = binData[(i3 * 8 + 1)];
                        binData[(i3 * 8 + 1)] = binData[(i3 * 8 + 2)];
                        binData[(i3 * 8 + 2)] = swap;
                        swap = binData[(i3 * 8 + 4)];
                        binData[(i3 * 8 + 4)] = binData[(i3 * 8 + 7)];
                        binData[(i3 * 8 + 7)] = swap;
                        swap = binData[(i3 * 8 + 5)];
                        binData[(i3 * 8 + 5)] = binData[(i3 * 8 + 6)];
                        binData[(i3 * 8 + 6)] = swap;
                        zone.lats[i3] += this.byteCodec.readInt(binData, i3 * 8) / 10000000.0D;
                        zone.latitudes[i3] += this.byteCodec.readInt(binData, i3 * 8 + 4) / 10000000.0D;
                    }
                    this.controlZones.add(zone);
                }
            }

            if (node.getNodeName().equals("MarginRound"))
            {
                for (int j = 0; j < node.getChildNodes().getLength(); ++j)
                {
                    childNode = node.getChildNodes().item(j);
                    if (node.getChildNodes().item(j).getNodeName().equals("#text"))
                        continue;

                    MarginRound marginRound = new MarginRound();
                    marginRound.id = XmlParamReader.getIntAttribute(childNode, "ID");
                    childNode.getAttributes().getNamedItem("Name").getNodeValue();
                    marginRound.roundingMode = Integer.parseInt(childNode.getAttributes().getNamedItem("TypeRound").getNodeValue());
                    marginRound.param = Double.parseDouble(childNode.getAttributes().getNamedItem("Param").getNodeValue());
                    this.marginRounds.add(marginRound);
                }
            }

            if (node.getNodeName().equals("Opt_Equipment"))
            {
                for (int j = 0; j < node.getChildNodes().getLength(); ++j)
                {
                    childNode = node.getChildNodes().item(j);
                    if (node.getChildNodes().item(j).getNodeName().equals("#text"))
                        continue;

                    TariffInfo equipment = new TariffInfo();
                    equipment.id = XmlParamReader.getIntAttribute(childNode, "ID");
                    equipment.title = childNode.getAttributes().getNamedItem("Name").getNodeValue();
                    this.bonuses.add(equipment);
                }

            }

        }
        reloadTariffs();
    }

	/**
	 * Fills orders and timers from the database.
	 */
	public final void loadOrders() {
		database.loadOrders(orders,this.timers);
		Log.d("iTaxi_TMess", "Загружено заказов :" + orders.size());
	}

	// Each record: int code, one skipped byte, short length, string of that length.
	public void parseRecords(byte[] bytes) {
		// The first byte is the record count as a signed byte, so values above 127 read nothing.
		// Records start at offset 2, and a record whose header or string runs past the end stops
		// the loop.
		int records = bytes.length > 0 ? bytes[0] : 0;
		int i = 0;
		int l = 2;
		for (int n = 0; n < history.size(); n++) {
			history.set(n, null);
		}
		if (history.size() > 0) {
			history.clear();
		}
		while (i < records) {
			if (l + 7 > bytes.length) {
				break;
			}
			LabelEntry entry = new LabelEntry();
			entry.code = byteCodec.readInt(bytes, l);
			l += 4;
			l += 1;
			short lcc = byteCodec.readShort(bytes, l);
			l += 2;
			if (lcc < 0 || lcc > bytes.length - l) {
				break;
			}
			entry.label = byteCodec.readString(bytes, l, lcc);
			l += lcc;
			history.add(entry);
			i++;
		}
	}

	/**
	 * Replaces buttons with the status tags of configuration file 1. An empty file leaves the list
	 * as it is, while a file that fails to parse leaves it empty.
	 */
	public final void loadStatuses() {
		String st = this.database.getConfFile(1);
		if (!st.equals("")) {
			buttons.clear();
			Document doc = null;
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(st));
			try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				doc = db.parse(is);
			} catch (SAXException e) {
				Log.e("iTaxi_TMess", "LoadXMLStatus - Ошибка SAXException "
						+ e.getMessage());

			} catch (IOException e) {
				e.printStackTrace();

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			if (doc == null) {
				return;
			}
			Element xml = doc.getDocumentElement();
			NodeList children = xml.getChildNodes();

			// Iterate through status elements
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				// If the node is a status tag put it into our list
				if (node.getNodeName().equals("status")) {
					ButtonInfo ob = new ButtonInfo();
					ob.buttonId = XmlParamReader.getIntAttribute(node,
							"ID");
					ob.key = node.getAttributes().getNamedItem("Name")
							.getNodeValue();
					ob.htmlText = node.getAttributes().getNamedItem("ico")
							.getNodeValue();
					buttons.add(ob);

				}

			}
		}
	}

	/**
	 * Replaces buttonSlots with the item tags of configuration file 2; the list is emptied first,
	 * even when the file is empty.
	 */
	public final void loadTransitions() {
		String st = this.database.getConfFile(2);
		buttonSlots.clear();
		if (!st.equals("")) {

			Document doc = null;
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(st));
			try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				doc = db.parse(is);
			} catch (SAXException e) {
				Log.e("iTaxi_TMess",
						"LoadXMLStatusToStatus - Ошибка SAXException "
								+ e.getMessage());
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

			if (doc == null) {
				return;
			}
			Element xml = doc.getDocumentElement();
			NodeList children = xml.getChildNodes();

			// Iterate through item elements
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				// If the node is an item tag put it into our list
				if (node.getNodeName().equals("item")) {
					ButtonSlot ob = new ButtonSlot();
					ob.mainStatus = XmlParamReader.getIntAttribute(node,
							"main_stat");
					ob.toStatus1 = XmlParamReader.getIntAttribute(
							node, "to_stat1");
					ob.toStatus2 = XmlParamReader.getIntAttribute(
							node, "to_stat2");
					buttonSlots.add(ob);

				}

			}
		}
	}

	/**
	 * Rounds a price with the rule of the given id; 0 or an unknown id returns the price
	 * unchanged. Mode 1 rounds up, 123 to 130 with param 10; mode 2 rounds down, 127 to 120; mode
	 * 3 rounds to nearest, 127 to 130 and 124 to 120, or to a whole number when param is 1.
	 */
	public final double roundPrice(double price, int roundingId) {
		if (roundingId == 0) {
			return price;
		}

		for (int i = 0; i < marginRounds.size(); i++) {
			MarginRound marginRound = (MarginRound) marginRounds.get(i);
			if (marginRound.id == roundingId) {

				if (marginRound.roundingMode == 1) {
					if ((Math.floor(price / marginRound.param) * marginRound.param) != price) {
						return (Math.floor(price / marginRound.param) * marginRound.param)
								+ marginRound.param;
					}
					return price;
				}
				if (marginRound.roundingMode == 2) {

					return Math.floor(price / marginRound.param)
							* marginRound.param;
				}
				if (marginRound.roundingMode == 3) {
					if (marginRound.param == 1) {
						return (int) (price + 0.5);
					}
					if (marginRound.param > 0) {
						double phigh = Math.floor(price / marginRound.param)
								* marginRound.param;
						// part is floored, so 125.9 with param 10 has part 5, which is not above
						// 5, and rounds down to 120.
						double part = Math.floor(price - phigh);
						if (part > marginRound.param / 2) {
							return phigh + marginRound.param;
						}
						return phigh;
					}
					if (1000 * marginRound.param > 0) {
						// Compute on values scaled by 1000.
						double scaledPrice = price * 1000;

						double phigh = 1000 * marginRound.param
								* Math.floor(scaledPrice / (1000 * marginRound.param));
						double part = Math.floor(scaledPrice - phigh * 1000);
						if (part > 1000 * marginRound.param / 2) {
							return (phigh / 1000)
									+ marginRound.param;
						}
						return phigh / 1000;
					}
				}
			}
		}

		return price;
	}

	// Written from the callers (MainActivity, TaxoFragment): members no piece held.

	/** Drops the order's equipment before the checked items are added again (equipment dialog). */
	public void clearEquipment(String orderId) {
		findOrder(orderId).details.history.clear();
	}

	/** Service message 200: the orders on hand are dropped with their timers. */
	public void resetOrders() {
		// Only memory is cleared; the stored orders stay in the database.
		orders.clear();
		timers.clear();
	}

	/** Service message 202: the orders are read again from the database the service writes. */
	public void reload() {
		resetOrders();
		loadOrders();
	}

	/** Service messages 200-202: the list is put in order before it is shown again. */
	public void refreshList() {
		sortOrders();
	}

	/** Sound for a message at an order point (dialog 41). */
	public void notifyUser() {
		playOnChangeStatusSound();
	}
}
