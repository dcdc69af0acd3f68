package solrato.iTaxi.driver;
import android.util.Log;
import app.lifecycle.ByteCodec;
import taxi.ConnectionManager;
import taxi.EquipItem;
import app.taxi.ServiceItem;
import app.taxi.XmlIntReader;
import app.taxi.XmlParamReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OrderManager {

	public double amountTotal = 0;

	public ArrayList<Object> parsedOrders;

	public ArrayList<Object> payTypes = new ArrayList<Object>();
	public ArrayList<Object> tariffs = new ArrayList<Object>();
	public ArrayList<Object> controlZones = new ArrayList<Object>();
	public ArrayList<Object> marginRounds = new ArrayList<Object>();
	public ArrayList<Object> bonuses = new ArrayList<Object>();

	public long lastUpdate;

	public String cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>Данный заказ был снят!</font></b></p>";

	// код байтовый декодер
	public ByteCodec binDecoder;

	public ConnectionManager database;

	public class FixMoney {
		public String name;
		public double amount;
		public int flagActive;
		public int startMinute;
		public int endMinute;
		public long startTime;
		public long endTime;
		public int typePayId = 0;
	}

	/**
	 * amount is read from StartMinute; blocked and closed hold ZoneIn_ID and ZoneNotIn_ID.
	 * marginRoundMoneyId is 0 when its attribute is absent.
	 */
	public class TimeMoney {
		public String name;
		public int id;
		public double minuteCost;
		public double amount;
		public int level;
		public int endMinute;
		public long startTime;
		public long endTime;
		public int flagActive;
		public double minuteLen;
		public int blocked;
		public int closed;
		public int useNotGps;
		public int marginRoundId;
		public int marginRoundMoneyId;
	}

	/**
	 * isNight and highBound hold ZoneIn_ID and ZoneNotIn_ID. marginRoundMoneyId is 0 when its
	 * attribute is absent.
	 */
	public class DistMoney {
		public String name;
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
		public int isNight;
		public int highBound;
		public int paramStartOnlyZone;
		public int marginRoundId;
		public int marginRoundMoneyId;
	}

	/**
	 * sope comes from SOPE; fromMinute and endIndex are derived from StartTime and EndTime, and
	 * stay 0 on a parse failure.
	 */
	public class OptEquip {
		public int sope;
		public int fromMinute;
		public int endIndex;
		public ArrayList<EquipItem> items;
	}

	/**
	 * firstParam, p2 and p3 come from P1, P2 and P3. marginRoundId stays 0 when MarginRound_ID is
	 * absent or non-numeric.
	 */
	public class ZonePoint {
		public double firstParam;
		public double p2;
		public double p3;
		public int zoneId;
		public int marginRoundId = 0;
	}

	/**
	 * kind is derived from StartTime and endMinute from EndTime.
	 */
	public class ZoneCost {
		public String caption;
		public int id;
		public int flagActive;
		public int kind;
		public int endMinute;
		public ArrayList<ZonePoint> points;
	}

	/**
	 * code keeps the ID attribute as an unparsed string. count2 comes from TimeStartIsDial and
	 * count from TimeStartIsDialShort. co stays "" when CO is absent.
	 */
	public class Tariff {
		public String code = "0";
		public String name = "";
		public int isBoard = 0;
		public int count = 0;
		public int count2 = 0;
		public ArrayList<FixMoney> fixMoneys;
		public ArrayList<TimeMoney> timeMoneys;
		public ArrayList<DistMoney> distMoneys;
		public ArrayList<OptEquip> zones = new ArrayList<OptEquip>();
		public ArrayList<ServiceItem> payments;
		public int marginRoundId = 0;
		public String co = "";
		public ArrayList<ZoneCost> zoneCosts;
	}

	/**
	 * lats is filled from the first 4-char field of each 8-char record and latitudes from the
	 * second; both arrays have the same length.
	 */
	public class ControlZone {
		public int id;
		public double[] lats;
		public double[] latitudes;
		public String name;
	}

	/**
	 * roundingMode is read from TypeRound. The Name attribute is required but not stored.
	 */
	public class MarginRound {
		public int id;
		public int roundingMode;
		public double param;
	}

	/**
	 * The defaults match the fallbacks in reloadTariffs: isBase stays 1 and the pay ids and
	 * surcharge stay 0 when their attributes are missing.
	 */
	public class TypePay {
		// Идентификатор ТРР
		public int id;
		public int code;
		// Название ТРР.
		public String label;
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
	 * database and binDecoder must be assigned before this is called; this class never sets them.
	 * Only direct children of the root are examined, and unknown section names are ignored.
	 */
	public void reloadTariffs() {

		ArrayList<String> tariffDocuments = database.getTariffs();
		SimpleDateFormat formatterTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
		InputSource is = new InputSource();
		DocumentBuilderFactory dbFactory;
		DocumentBuilder dBuilder;

		// Each string is a separate XML document, and every section of every document is merged
		// into the same lists. Nothing here clears them first, so entries from earlier calls stay;
		// sections with an id check skip ids already present.
		for (int docIndex = 0; docIndex < tariffDocuments.size(); docIndex++) {
			is = new InputSource();
			is.setCharacterStream(new StringReader(tariffDocuments.get(docIndex)));
			Document xmlDoc;
			try {
				// A fresh factory and builder are created for every document.
				dbFactory = DocumentBuilderFactory.newInstance();
				dBuilder = dbFactory.newDocumentBuilder();
				// Внешние сущности не загружаются
				dBuilder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// Every external entity resolves to empty input, so a DOCTYPE reference
						// parses as if the entity were blank.
						return new InputSource(new StringReader(""));
					}
				});
				xmlDoc = dBuilder.parse(is);
			} catch (SAXException sae) {
				Log.e("iTaxi_TMess", "ReloadApplyTariff - Ошибка SAXException " + sae.getMessage());
				// A parse failure in any document returns from the whole method. Later documents
				// are skipped, while lists filled from earlier documents keep their entries.
				// IOException and ParserConfigurationException return without logging.
				return;
			} catch (IOException e) {
				return;
			} catch (ParserConfigurationException pce) {
				return;
			}

			// normalize() merges adjacent text nodes but keeps whitespace between elements, which
			// is why every loop below skips "#text" children.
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
						// The value is discarded, but a missing ShortName still throws here and
						// ends the reload.
						child.getAttributes().getNamedItem("ShortName").getNodeValue();
						typePay.id = Integer.parseInt(child.getAttributes().getNamedItem("ID").getNodeValue());

						typePay.code = XmlParamReader.readParamInt(child, "ShowCalc");
						
						// Максимальная стоимость
						try {
							// A missing or non-numeric MaxMoneyPay falls back to 100000.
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
						
						// Attributes are parsed in order and the first missing or non-numeric one
						// ends the block. For example, a bad Pay_ID2 keeps the parsed isBase and
						// payId1 but leaves payId2, valueTypePayId1 and surcharge at 0.
						try {
							typePay.isBase = Integer.parseInt(child.getAttributes().getNamedItem("is_base").getNodeValue());
							typePay.payId1 = Integer.parseInt(child.getAttributes().getNamedItem("Pay_ID1").getNodeValue());
							typePay.payId2 = Integer.parseInt(child.getAttributes().getNamedItem("Pay_ID2").getNodeValue());

							typePay.valueTypePayId1 = Integer.parseInt(child.getAttributes().getNamedItem("ValueTypePay_ID1").getNodeValue());
							typePay.surcharge = Double.parseDouble(child.getAttributes().getNamedItem("ValuePay_ID1").getNodeValue());

						} catch (Exception e) {
						}

						try {
							// Result unused, and any failure is swallowed, so is_BCO has no effect
							// on the parsed TypePay.
							Integer.parseInt(child.getAttributes().getNamedItem("is_BCO").getNodeValue());
						} catch (Exception e) {
						}
						
						// Check is item exists
						if (this.findOptionById(typePay.id) == null) {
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
						tariff.count2 = XmlParamReader.readParamInt(node2, "TimeStartIsDial");
						tariff.count = XmlParamReader.readParamInt(node2, "TimeStartIsDialShort");
						tariff.isBoard = XmlParamReader.readParamInt(node2, "IsBoard");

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

							// Every non-text child of a tariff must carry a Name attribute,
							// because it is read before any branch; a missing Name throws and ends
							// the reload. Name selects exactly one of the branches below.
							if (node2.getChildNodes().item(i).getAttributes().getNamedItem("Name").getNodeValue().equals("FixMoney")) {
								FixMoney fixMoney = new FixMoney();
								fixMoney.amount = Double.parseDouble(node2.getChildNodes().item(i).getAttributes().getNamedItem("Money").getNodeValue());
								try {
									// The time attribute holds only HH:mm:ss, so a fixed date is
									// prepended to fit the formatter. A ParseException leaves the
									// field at 0. A missing attribute throws NullPointerException,
									// which is not caught here and propagates out of
									// reloadTariffs.
									fixMoney.startTime = formatterTime.parse("01.01.2011 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								try {
									fixMoney.endTime = formatterTime.parse("01.01.2011 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								fixMoney.startMinute = getMinuteOfDay(fixMoney.startTime);
								fixMoney.endMinute = getMinuteOfDay(fixMoney.endTime);
								// Result unused; a missing or non-numeric ID still throws and ends
								// the reload.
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
									// TimeMoney, DistMoney, OptEquip and ZoneCost anchor times to
									// 01.01.2001, while FixMoney uses 01.01.2011. Raw
									// startTime/endTime values are therefore comparable only
									// within one kind.
									timeMoney.startTime = formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("StartTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								try {
									timeMoney.endTime = formatterTime.parse("01.01.2001 " + node2.getChildNodes().item(i).getAttributes().getNamedItem("EndTime").getNodeValue()).getTime();
								} catch (ParseException e) {
								}
								timeMoney.endMinute = getMinuteOfDay(timeMoney.startTime);
								timeMoney.level = getMinuteOfDay(timeMoney.endTime);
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
								optEquip.items = new ArrayList<EquipItem>();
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

									EquipItem item = new EquipItem();
									item.id = Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("ID").getNodeValue());
									item.m = Double.parseDouble(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("M").getNodeValue());
									item.p = Double.parseDouble(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("P").getNodeValue());

									try {
										item.da = Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("DA").getNodeValue());
									} catch (Exception e) {
										// A missing or non-numeric DA defaults to 1, while AE
										// below defaults to 0.
										item.da = 1;
									}

									try {
										item.ae = Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("AE").getNodeValue());
									} catch (Exception e) {
										item.ae = 0;
									}

									optEquip.items.add(item);
								}
								tariff.zones.add(optEquip);
							}

							if (node2.getChildNodes().item(i).getAttributes().getNamedItem("Name").getNodeValue().equals("TTP")) {

								ServiceItem serviceItem;
								for (int j = 0; j < node2.getChildNodes().item(i).getChildNodes().getLength(); j++) {
									// Each child yields one ServiceItem carrying its TP_ID.
									serviceItem = new ServiceItem();
									serviceItem.serviceId = Integer.parseInt(node2.getChildNodes().item(i).getChildNodes().item(j).getAttributes().getNamedItem("TP_ID").getNodeValue());

									tariff.payments.add(serviceItem);
								}
							}

							// Any exception while building a ZoneCost, including a missing Z_ID or
							// P1..P3 on one point, drops that whole ZoneCost and is swallowed
							// here. The tariff itself is still added.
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
						// Each tariff is inserted at index 0, so the list ends up in reverse
						// document order: the last Tariffs child parsed is tariffs.get(0). Unlike
						// the other sections there is no id check, so every call adds the parsed
						// tariffs again.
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
						controlZone.id = XmlParamReader.readParamInt(child, "ID");
						controlZone.name = child.getAttributes().getNamedItem("Name").getNodeValue();

						char[] buffer = this.binDecoder.decode(child.getAttributes().getNamedItem("BinData").getNodeValue());
						// Each point takes 8 chars, split into two 4-char fields at offsets i*8
						// and i*8+4. Chars past the last full multiple of 8 are ignored; for
						// example, 20 chars give 2 points.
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

							// readCoordinate results are scaled by 10^7; for example, 557512340
							// becomes 55.751234.
							controlZone.lats[i] += (double) this.binDecoder.readCoordinate(buffer, i * 8) / 10000000;
							controlZone.latitudes[i] += (double) this.binDecoder.readCoordinate(buffer, i * 8 + 4) / 10000000;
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
						marginRound.id = XmlParamReader.readParamInt(child, "ID");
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

					EquipItem equipItem;
					for (int k = 0; k < node.getChildNodes().getLength(); k++) {
						Node child = node.getChildNodes().item(k);
						if (node.getChildNodes().item(k).getNodeName().equals("#text")) {
							continue;
						}

						equipItem = new EquipItem();
						equipItem.id = XmlParamReader.readParamInt(child, "ID");
						equipItem.name = child.getAttributes().getNamedItem("Name").getNodeValue();

						// Check is item exists
						if (this.findWaypointById(equipItem.id) == null) {
							this.bonuses.add(equipItem);
						}
					}
				}

			}
		}
	}

}
