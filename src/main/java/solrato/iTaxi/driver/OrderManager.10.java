package solrato.iTaxi.driver;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import solrato.iTaxi.R;
import model.OptionInfo;
import app.taxi.OrderData;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.OrderPoint;
import app.taxi.ServiceItem;
import app.taxi.StatusInfo;
import app.taxi.TariffInfo;
import app.taxi.VersionInfo;
import util.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class OrderManager {

	public Context context;

	public String BodyTemplate = "@BodyOrderTXT@";
	public String CancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>Данный заказ был снят!</font></b></p>";	
	
	public ArrayList<Object> displayedOrders;
	public ArrayList<Object> parsedOrders;

	public ArrayList<Object> activeOrders = new ArrayList<Object>();	
	public ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();	
	public ArrayList<Object> timers = new ArrayList<Object>();		
	public ArrayList<Object> payTypes = new ArrayList<Object>();	
	public ArrayList<Object> tariffs = new ArrayList<Object>();		
	public ArrayList<Object> controlZones = new ArrayList<Object>();
	public ArrayList<Object> history = new ArrayList<Object>();
	public ArrayList<Object> bonuses = new ArrayList<Object>();	
	public ArrayList<Object> archive;
	
	//Список текстовых сообщений
	public ArrayList<Object> assignedOrders;	
	public OrderDatabase database;
	public long lastTick; 
	public long lastUpdate;
	public long checkSum;
	public int itemCount;
	public int currentIndex;

	public long lastRequestTime;
	public final Handler handler;


	/**
	 * Runs only while external storage is mounted; the config folder is created first, and a
	 * missing or malformed file makes the method return quietly.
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
				// Whitespace between elements arrives as "#text" nodes and is skipped.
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
	 * Reads a number from the order comment: with splitr "<tag" and comment <tag p="15"> the text
	 * between splitr and the next ">" becomes 15. Returns -1 when the order or tag is missing,
	 * when there is no closing ">", or when parsing fails.
	 */
	public int getOrderTagInt(String splitr, String orderId) {
		try{
			String Text = "";
			for(int i=0; i<orders.size();i++){
				// Only the first order with this id is examined.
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
			ErrorLogger.log(e, new StringBuilder("Ошибка GetOrderTagVal: "), "iTaxi_TMess");
			return -1;
		}
		return -1;
	}	
	
	
	/**
	 * Unlike getOrderTagInt, spaces are kept; any failure returns "".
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
	 * An existing entry with the same id only gets its rate updated; otherwise a copy is appended
	 * with index reset to 0.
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
	
	
	public class ButtonInfo {
		public int buttonId;
		public String key;
		public String htmlText;		
	}	
	
	public class Tariff {
		public String code = "0";
		public String name = "";
		public int isBoard = 0;
		public int count = 0;
		public int count2 = 0;
		public ArrayList<OptEquip> zonesList =  new ArrayList<OptEquip>();	
		public ArrayList<ZoneCost> zoneCosts;
		public ArrayList<TimeMoney> timeMoneys;
		public ArrayList<DistMoney> distMoneys;	
		public ArrayList<FixMoney> fixMoneys;
		public ArrayList<ServiceItem> payments;
		public int marginRoundId = 0;
		public String co = "";
	}	

	
	public class ControlZone {
		public int id;
		public String name;
		public double[] latitudes, lats;
	}	
	
	
	public class TimeMoney {
		public double amount;
		public double minuteCost;			
		public double minuteLen;
		public int level;
		public int endMinute;
		public String name;
		public int id;
		public int flagActive; 
		public int blocked; 
		public int closed;			
		public int marginRoundId;
		public int marginRoundMoneyId; 	
		public long endTime; 	
		public long startTime;	
		public int useNotGps;	
	};	
	
	public class TypePay {	    		
		public int id, code;
		public String label;
		public int isBase = 1;
		public double surcharge = 0;	
		public int valueTypePayId1 = 0;
		public double maxMoneyPay;	
		public int payId1 = 0;
		public int payId2 = 0;
		public int useCardReader;
	};	
	
	/**
	 * "0" is also the id an order keeps until assignOrderId replaces it.
	 */
	public String getFirstOrderId() {
		if (orders.size() > 0)
			return orders.get(0).details.orderId;
		else
			return "0";
	}		
	
	/**
	 * An order with typeId 4 takes priority; only when none exists is the first order with typeId
	 * 2, 11, 3 or 9 used.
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
        Boolean test =  orderData.details.paid;
        long test2 = orderData.details.updatedTime;
        long test3 = orderData.details.endTime;
        return o;
	}	
	
	public String getOptionName(int id) {
		for(int i=0; i<payTypes.size(); i++){
			TypePay srv = (TypePay) payTypes.get(i);	
			if (srv.id == id)
				return srv.label;	
		}
		return "";
	}		
	
	/**
	 * The order's clientId is matched against pay type ids; "" when the order or the type is
	 * missing.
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
	 * Uses the default time zone; 14:35 gives 875, and the range is 0 to 1439.
	 */
	public final int getMinuteOfDay(long timeOfDay){
		Date date = new Date(timeOfDay);
		int minuteOfDay = date.getHours()*60+date.getMinutes();
		return minuteOfDay;
	}
	
	public OrderPoint findProfileById(String id) {
		for (int i = 0; i < displayedOrders.size(); i++)
				if (((OrderPoint)displayedOrders.get(i)).id.equals(id))
					return (OrderPoint)displayedOrders.get(i);
		return null;
	}
	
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
	 * The order and the tariff named by its orderNote must both exist. serviceCost marks the
	 * order's own payment type with 1 and the others with 0.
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
		// A tariff with no payments still yields one entry, the order's own payment type.
		if(tarif.payments.size() == 0){
			ServiceItem action = new ServiceItem();
			action.serviceId = orderData.details.clientId;
			action.serviceName = getOptionName(action.serviceId);
			action.serviceCost = 1;
			items.add(action);	
		}
	 }  
	 
	 /**
	  * Returns the option index k when the point is farther than pricePerMinute from the reference
	  * point, -1 when within it, -3 when the order has no option for zoneId, and -4 when the order
	  * is absent.
	  */
	 public int checkControlPoint(String orderId, int zoneId, double lat, double lng) {
		 for(int i=0; i<orders.size(); i++){
			String id =  orders.get(i).details.orderId;
			if (id.equals(orderId)){			
				 for(int k=0; k<orders.get(i).details.options.size(); k++){
				 	final OptionInfo flag = orders.get(i).details.options.get(k);
				    Log.d("iTaxi_TMess", "ControlPointStatus: Num: "+k+" Status: "+flag.zoneId);
				    if (flag.zoneId == zoneId) {
				    	// basePrice and pricePerKm hold the reference coordinates here.
				    	double orLat = flag.basePrice;
				    	double orLon = flag.pricePerKm;		    	
				    	// For zone 1 the reference becomes the last stop with pointType 0, if any.
				    	if(zoneId == 1)
					    	for (int index = 0; index < orders.get(i).details.stops.size(); index++) {
								if (orders.get(i).details.stops.get(index).pointType == 0) {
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
					// An edge counts only when one end is at or below lng and the other above it,
					// so curLng - prevLng is never zero in the division below.
					if (prevLng <= lng && curLng > lng || prevLng > lng && curLng <= lng) {
						double cross = (lng - prevLng) * ((curLat - prevLat) / (curLng - prevLng)) + prevLat;
						// A crossing exactly at lat adds to neither side, so a point lying on an
						// edge is treated as outside.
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
	 * Scanning starts at itemCount, not 0, and itemCount is left on the last index examined; reset
	 * it to 0 before a search that must cover the whole list.
	 */
	public final TimeMoney findFreeSegment(Tariff tarif, int minuteOfDay) {
		for (int i = itemCount; i < tarif.timeMoneys.size(); i++) {
			itemCount = i;
			final TimeMoney tm = tarif.timeMoneys.get(i);
			// Minutes are inclusive at both ends. When level is not below endMinute the window
			// wraps past midnight: level 1320 and endMinute 360 match minute 1400 and minute 100.
			// Equal bounds match every minute of the day.
			if (tm.level < tm.endMinute) {
				if (tm.level <= minuteOfDay && tm.endMinute >= minuteOfDay && tm.blocked == 0 && tm.closed == 0) return tm;
			} else {
				if ((tm.level <= minuteOfDay || tm.endMinute >= minuteOfDay) && tm.blocked == 0 && tm.closed == 0) return tm;
			}
		}
		return null;
	}	
	
	/**
	 * Same search as findFreeSegment, with flagActive also required to equal type; it shares and
	 * moves the same itemCount.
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
	 * 93784 seconds gives "1 02:03:04"; the day part appears only when at least one whole day is
	 * present.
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
	 * Takes milliseconds. Every part is printed as an absolute value, so -3723000 gives "01:02:03"
	 * with no sign.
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
	
	public void reloadMessages() {
		assignedOrders.clear();
        database.loadTextMessages(assignedOrders);
	}		
	
	/**
	 * Fills only the first order whose id is still "0", and only the first timer with text "0" and
	 * code 1. Returns false when no such order exists. The context must be a MainActivity.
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
				((MainActivity)this.context).requestOrderUpdate();
				return true;			
			}
		} 
		return false;
	}	
	
	/**
	 * assignedOrders entries are read as StatusInfo here.
	 */
	public boolean hasMessage(final String text) {
		for (int index = 0; index < assignedOrders.size(); index++)
			if (((StatusInfo)assignedOrders.get(index)).text.equals(text))
				return true;
		return false;
	}	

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
	 
	 public ControlZone findZoneById(int id) {
		 	for (int i = 0; i < controlZones.size(); i++) {
					final ControlZone z = (ControlZone)controlZones.get(i);
					if (z.id == id) return z;
			}
		 	return null;
	 }	
	 
	 public String getZoneName(int id) {
		 	for (int i = 0; i < controlZones.size(); i++) {
					final ControlZone z = (ControlZone)controlZones.get(i);
					if (z.id == id) return z.name;
			}
		 	return "";
	 }	
	 
	 /**
	  * A button defined for this id overrides the built-in names; unknown ids give "".
	  */
	 public String getStatusName(int id){
		 ButtonInfo info = getButtonInfo(id);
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
}
