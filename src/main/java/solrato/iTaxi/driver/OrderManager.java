package solrato.iTaxi.driver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import app.taxi.AppConfig;
import app.taxi.Clock;
import app.taxi.ManagementConfig;
import app.taxi.OrderDatabase;
import app.taxi.OrderInfo;
import app.taxi.OrderPoint;
import app.taxi.OrderRequestTask;
import app.taxi.StatusHolder;
import app.taxi.StatusInfo;
import app.taxi.TimeUtil2;
import app.taxi.TimeoutCalculator;
import app.taxi.VersionInfo;
import logging.ErrorLogger;
import util.StringUtil;
import java.util.ArrayList;

public class OrderManager {
	public long lastUpdate;
	public long lastRefreshTime;
	public long state;
	public ArrayList<Object> allOrders = new ArrayList<>();
	public ArrayList<Object> orderQueue = new ArrayList<>();
	public String bodyTemplate = "@BodyOrderTXT@";
	public String cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>\u0414\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u0431\u044b\u043b \u0441\u043d\u044f\u0442!</font></b></p>";
	public ArrayList<Object> activeOrders = new ArrayList<>();
	public ArrayList<OrderInfo> orders = new ArrayList<>();
	public ArrayList<Object> timers = new ArrayList<>();
	public ArrayList<Object> payTypes = new ArrayList<>();
	public ArrayList<Object> tariffs = new ArrayList<>();
	public ArrayList<Object> controlZones = new ArrayList<>();
	public ArrayList<Object> marginRounds = new ArrayList<>();
	public ArrayList<Object> history = new ArrayList<>();
	public ArrayList<Object> archive = new ArrayList<>();
	public ArrayList<Object> buttons = new ArrayList<>();
	public ArrayList<Object> displayedOrders;
	public ArrayList<Object> buttonSlots;
	public ArrayList<Object> textMsgs;
	public long msgTime;
	public String currentTextMsg;
	public ArrayList<Object> spareOrders;
	public long connectionTime;
	public io.TaxiClient conManager;
	public ArrayList<Object> assignedOrders;
	public OrderInfo currentOrder;
	public StatusHolder currentTariff;
	public String currentOrderCode;
	public int localCount;
	public OrderDatabase database;
	public Context context;
	public String currentPhone;
	public int rawCode;
	public String buttonStyle;
	public String buttonCaption;
	public String commentText;
	public int buttonCode;
	public Ringtone newOrderRingtone;
	public Ringtone arrivalRingtone;
	public Ringtone alertRingtone;
	public int currentIndex;
	public int sentCount;
	public final Handler handler;
	public double currentLat;
	public double amountTotal;
	public int gpsStatus;
	public ManagementConfig callbackHolder;

	/**
	 * Deletes every stored config entry whose uuid is missing from oidlist, so an empty oidlist
	 * deletes them all. Returns true if anything was deleted. On an exception it logs and returns,
	 * leaving earlier deletions in place.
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
					// The file is deleted before the list entry is removed, while index i still
					// points at this id.
					database.deleteConfFile(oids.get(i));
					oids.set(i, null);
					oids.remove(i);
					changed = true;
				} else {
					i++;
				}
			}
		} catch (Exception ex) {
			ErrorLogger.report(ex, android.support.v4.media.b_2.a("Ошибка "), "iTaxi_TMess");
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
			// The index advances only when the entry is kept, because remove(i) shifts the next
			// entry into slot i.
			for (int i=0; i < assignedOrders.size(); ) {
				boolean retVal = false;
				// Every entry must be a StatusInfo. A ClassCastException is caught below, which
				// stops the pass with only part of the list pruned.
				StatusInfo oid = (StatusInfo) assignedOrders.get(i);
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
					// oid is held locally, so its text is still available after the entry has left
					// the list.
					database.deleteTextMsg(oid.text);
					changed = true;
				} else {
					i++;
				}
			}
		} catch (Exception ex) {
			ErrorLogger.report(ex, android.support.v4.media.b_2.a("Ошибка "), "iTaxi_TMess");
		}
		return changed;
	}

	public Boolean playNewOrderSound() {
		lastUpdate = TimeUtil2.deadlineMillis(2);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String strRingtonePreference = pref.getString("NewOrderList", "Silent");
		// An empty stored choice is treated the same as "Silent".
		if (strRingtonePreference.equals(""))
			strRingtonePreference = "Silent";
		String s = "android.resource://";
		Uri notification = Uri.parse(android.support.v4.media.b_2.a(s)
				.append(context.getApplicationContext().getPackageName()).append("/raw/neworderlist").toString());
		// UseDefConfigSound defaults to true, and the bundled sound then takes priority. "Silent"
		// and a custom ringtone only count when it is off.
		if (pref.getBoolean("UseDefConfigSound", true)) {
			int orientation = 0;
			// A sound that is still playing is not restarted. Each of the three sound methods
			// keeps its own Ringtone field, so one sound never blocks another.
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
				arrivalRingtone = RingtoneManager.getRingtone(context, Uri.parse(strRingtonePreference));
				arrivalRingtone.play();
			}
		}
		return true;
	}

	public void playOnChangeStatusSound() {
		lastUpdate = TimeUtil2.deadlineMillis(2);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String strRingtonePreference = pref.getString("OnChangeStatusOrder", "Silent");
		if (strRingtonePreference.equals(""))
			strRingtonePreference = "Silent";
		String s = "android.resource://";
		Uri notification = Uri.parse(android.support.v4.media.b_2.a(s)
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
	
	public final void playIncomeOrderSound() {
		lastUpdate = TimeUtil2.deadlineMillis(30);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String strRingtonePreference = pref.getString("InComeNewOrder", "Silent");
		if (strRingtonePreference.equals(""))
			strRingtonePreference = "Silent";
		String s = "android.resource://";
		Uri notification = Uri.parse(android.support.v4.media.b_2.a(s)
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
	
	public boolean requestNearbyOrders() {
		// This is the only path that returns false. Every other path returns true, even when
		// nothing is sent.
		if (callbackHolder.configVersion==0) return false;
		try {
			// A null currentPhone or a context that is not a MainActivity throws here, and the
			// catch then falls back to "".
			if (currentPhone.equals("")) {
				MainActivity act=(MainActivity) context;				
				TMainClassApp app=(TMainClassApp) act.getApplication();
				currentPhone = AppConfig.lastValue;
			}
		} catch (Exception ex) {
			currentPhone = "";
		}
		// Requests go out only when gpsStatus is 1 to 5, or when it is 7 with a nonzero latitude.
		if ((gpsStatus > 0 && gpsStatus < 6) || (gpsStatus == 7 && currentLat != 0.0)) {
			for (int i=0; i<orders.size(); i++) {
				OrderInfo order = orders.get(i);
				if (order.details.orderTime < Clock.create().millis) {
					// The next-request time is pushed forward before the type check. An order
					// skipped by continue is therefore also not retried until then.
					order.details.orderTime = TimeUtil2.deadlineMillis(20);
					// These four types are sent with pickup coordinates and all others with
					// destination coordinates. typeId is overwritten with the order state in
					// updateOrderState.
					if (order.details.typeId==8 || order.details.typeId==12 || order.details.typeId==2 || order.details.typeId==11) {
						if (order.details.pickupLat > 0) {
							OrderRequestTask cordinates = new OrderRequestTask(context, handler);
							cordinates.execute("SolratoN1", (new Integer(order.details.orderId)).toString(), (new Double(amountTotal)).toString(),
									(new Double(currentLat)).toString(), (new Double(order.details.pickupLat)).toString(),
									(new Double(order.details.pickupLng)).toString(), currentPhone, StringUtil.concat(new StringBuilder(), gpsStatus, "")); 
						} else continue;
					} else {
						if (order.details.destLat > 0) {
							OrderRequestTask cordinates = new OrderRequestTask(context, handler);
							cordinates.execute("SolratoN1", (new Integer(order.details.orderId)).toString(), (new Double(amountTotal)).toString(),
									(new Double(currentLat)).toString(), (new Double(order.details.destLat)).toString(),
									(new Double(order.details.destLng)).toString(), currentPhone, StringUtil.concat(new StringBuilder(), gpsStatus, "")); 
						} else continue;
					}
					sentCount++;
				}
			}
			if (state > TimeUtil2.deadlineMillis(-60)) {
				for (int i=0; i<displayedOrders.size(); i++) {
					OrderPoint point = (OrderPoint)displayedOrders.get(i);
					if (point.lat > 0 && point.nextRequestTime < Clock.create().millis) {
						// sentCount is never reset here. Once it reaches currentIndex, no further
						// displayed points are requested and the method returns at once.
						if (sentCount < currentIndex) {
							OrderRequestTask cordinates = new OrderRequestTask(context, handler);
							cordinates.execute("SolratoN1", (new Integer(point.id)).toString(), (new Double(amountTotal)).toString(),
									(new Double(currentLat)).toString(), (new Double(point.lat)).toString(),
									(new Double(point.lng)).toString(), currentPhone, StringUtil.concat(new StringBuilder(), gpsStatus, "")); 
							sentCount++;
						} else return true;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Queues each message with show flag 1 whose id matches no active order's statusInfo.text.
	 * Returns true if anything was queued.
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
	
	public boolean updateOrderState(String orderId, int newState) {
		// State 1000 is ignored and 500 is handled as 2. State 1 or anything from 100 up removes
		// the order and leaves timers untouched.
		if (newState==1000) return true;
		if (newState==500) newState=2;
		if (newState==1 || newState>=100) {
			removeOrderEverywhere(orderId);
			((MainActivity) context).requestOrderUpdate();
			return true;
		}
		// timers is locked because it is shared. Only the first timer with a matching id is
		// confirmed.
		synchronized (timers) {
			for(int i=0; i<timers.size(); i++) {
				VersionInfo timer = (VersionInfo)timers.get(i);
				if (timer.orderId.equals(orderId)) {
					timer.confirmed = 1;
					timers.set(i, timer);
					break;
				}
			}
		}
		for(int i=0; i<orders.size(); i++) {
			OrderInfo order = orders.get(i);
			if (order.details.orderId.equals(orderId)) {
				if (newState==3)
					order.details.startTime = Clock.create().millis;
				// The meter flag is forced to 1 only when autoOnTaxometer is set and the value is
				// not -1. The end and queue times are recorded either way.
				if (newState==4) {
					if (callbackHolder.autoOnTaxometer) {
						if (order.details.serviceCode!=-1)
							order.details.serviceCode = 1;
					}
					order.details.endTime = Clock.create().millis;
					order.details.queueTime = Clock.create().millis;
				}
				order.state = newState;
				order.details.typeId = newState;
				orders.set(i, order);
				refresh();
				((MainActivity) context).requestOrderUpdate();
				return true;
			}
		}
		// Reached when no order matches, after any matching timer has already been confirmed.
		return false;
	}
	
	/**
	 * Only the first order with this id is updated. Returns false if there is none.
	 */
	public boolean setOrderTimeout(String orderId, int newTimeout) {
		for(int i=0; i<orders.size(); i++) {
			OrderInfo order = orders.get(i);
			if (order.details.orderId.equals(orderId)) {
				order.details.waitTime = TimeUtil2.deadlineMillis(newTimeout);
				orders.set(i, order);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the first kind-1 timer for the order and adds 10000 ms. For example, a timer time of
	 * 50000 gives 60000. With no such timer it returns the current time, so a retry is due at
	 * once.
	 */
	public long getNextRetryTime(String orderId) {
		for(int i=0; i<timers.size(); i++) {
			VersionInfo timer = (VersionInfo)timers.get(i);
			if (timer.orderId.equals(orderId) && 
					timer.kind==1) {
				return timer.time + 10000L;
			}
		}
		long currentTimeMillis = System.currentTimeMillis();
		new TimeoutCalculator();
		return currentTimeMillis;
	}

}
