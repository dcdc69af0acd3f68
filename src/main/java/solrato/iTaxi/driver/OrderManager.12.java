package solrato.iTaxi.driver;

import android.util.Log;
import app.lifecycle.ByteCodec;
import app.taxi.OrderInfo;
import app.taxi.OrderDatabase;
import app.taxi.ServiceItem;
import app.taxi.TariffInfo;
import app.taxi.LabelEntry;
import app.taxi.XmlParamReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OrderManager {

	public OrderDatabase database;
	public ByteCodec binDecoder;

	public final void loadOrders() {
		database.fillOrders(orders,this.activeOrders);
		Log.d("iTaxi_TMess", "Загружено заказов :" + orders.size());
	}

	// Each record: int code, one skipped byte, short length, string of that length.
	public void parseRecords(byte[] bytes) {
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
			entry.code = binDecoder.readInt(bytes, l);
			l += 4;
			int lc = bytes[l];
			l += 1;
			short lcc = binDecoder.readShort(bytes, l);
			l += 2;
			if (lcc < 0 || lcc > bytes.length - l) {
				break;
			}
			entry.label = binDecoder.readString(bytes, l, lcc);
			l += lcc;
			history.add(entry);
			i++;
		}
	}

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

			Element xml = doc.getDocumentElement();
			NodeList children = xml.getChildNodes();

			// Iterate through status elements
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				// If the node is a status tag put it into our list
				if (node.getNodeName().equals("status")) {
					ButtonInfo ob = new ButtonInfo();
					ob.buttonId = XmlParamReader.getAttribute(node,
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

			Element xml = doc.getDocumentElement();
			NodeList children = xml.getChildNodes();

			// Iterate through item elements
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				// If the node is an item tag put it into our list
				if (node.getNodeName().equals("item")) {
					ButtonSlot ob = new ButtonSlot();
					ob.mainStatus = XmlParamReader.getAttribute(node,
							"main_stat");
					ob.toStatus1 = XmlParamReader.getAttribute(
							node, "to_stat1");
					ob.toStatus2 = XmlParamReader.getAttribute(
							node, "to_stat2");
					buttonSlots.add(ob);

				}

			}
		}
	}

	public class ButtonInfo {
		public int buttonId;
		public String key;
		public String htmlText;
	}

	public class ButtonSlot {
		public int mainStatus;
		public int toStatus1;
		public int toStatus2;
	}

	public String bodyTemplate = "@BodyOrderTXT@";
	public String cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>Данный заказ был снят!</font></b></p>";
	public ArrayList<Object> buttons = new ArrayList<Object>();
	public ArrayList<Object> buttonSlots = new ArrayList<Object>();
	public ArrayList<Object> activeOrders = new ArrayList<Object>();
	public ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
	public ArrayList<Object> timers = new ArrayList<Object>();
	public ArrayList<Object> payTypes = new ArrayList<Object>();
	public ArrayList<Object> tariffs = new ArrayList<Object>();
	public ArrayList<Object> controlZones = new ArrayList<Object>();
	public ArrayList<Object> marginRounds = new ArrayList<Object>();
	public ArrayList<Object> history = new ArrayList<Object>();

	public long bsoChecksum;
	public long lastUpdate;
	public long lastRequestTime;

	public class TypePay {
		public String label;
		public int code;
		public int id;
		public double maxMoneyPay;
		public int isBase = 1;
		public int payId1 = 0;
		public int payId2 = 0;
		public int valueTypePayId1 = 0;
		public double surcharge = 0;
		public int useCardReader;
	}

	public class FixMoney {
		public String name;
		public long startTime;
		public long endTime;
		public double amount;
		public int flagActive;
		public int startMinute;
		public int endMinute;
		public int typePayId = 0;
	}

	public class TimeMoney {
		public int id;
		public String name;
		public long startTime;
		public long endTime;
		public double amount;
		public int endMinute;
		public int startMinute;
		public double minuteCost;
		public double minuteLen;
		public int level;
		public int flagActive;
		public int closed;
		public int blocked;
		public int marginRoundId;
		public int marginRoundMoneyId;
	}

	public class ZoneCost {
		public int id;
		public int kind;
		public int flagActive;
		public int endMinute;

		public ArrayList<ZonePoint> points;
		public String caption;
	}

	public class ZonePoint {
		public int marginRoundId = 0;
		public int zoneId;
		public double p1;
		public double p2;
		public double p3;
	}

	public class DistMoney {
		public int id;
		public String name;
		public long startTime;
		public long endTime;
		public double money;
		public int minuteStart;
		public int endMinute;
		public int flagActive;
		public int startMinute;
		public int highBound;
		public double isNight;
		public double runStart;
		public double runLen;
		public int marginRoundId;
		public int marginRoundMoneyId;
		public int paramStartOnlyZone;

	}

	public class OptEquip {
		public int sope;
		public int fromMinute;
		public int endIndex;
		public ArrayList<TariffInfo> items;
	}

	public class Tariff {
		public String code = "0";

		public String name = "";
		public int isBoard = 0;
		public int count = 0;
		public int count2 = 0;
		public ArrayList<OptEquip> zones = new ArrayList<OptEquip>();
		public ArrayList<FixMoney> fixMoneys;
		public ArrayList<TimeMoney> timeMoneys;
		public ArrayList<DistMoney> distMoneys;
		public ArrayList<ServiceItem> payments;
		public ArrayList<ZoneCost> zoneCosts;
		public int marginRoundId = 0;
		public String co = "";
	}

	public class ControlZone {
		public int id;
		public String name;

		public double lats[];
		public double latitudes[];
	}

	public class MarginRound {
		public int id;
		public int roundingMode;
		public double param;
	}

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

}
