package solrato.iTaxi.driver;

import android.content.Context;
import android.util.Log;
import app.lifecycle.ByteCodec;
import app.taxi.ServiceItem;
import app.taxi.TariffInfo;
import app.taxi.XmlIntReader;
import app.taxi.XmlParamReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OrderManager
{
    public class MarginRound
    {
        public int id;


        public int roundingMode;


        public double param;
    }

    public class ControlZone
    {
        public int id;


        public String name;


        public double[] lats;


        public double[] lons;
    }

    public class ZonePoint
    {
        public int zoneId;


        public double firstParam;

        public double p2;
        public double p3;
        public int marginRoundId;
        public ZonePoint()
        {
            marginRoundId = 0;
        }
    }

    public class FixMoney
    {
        public String name;
        public double amount;
        public long startTime;
        public long endTime;
        public int startMinute;
        public int endMinute;
        public int flagActive;
        public int typePayId;

        public FixMoney()
        {
            typePayId = 0;
        }
    }

    public class TimeMoney
    {
        public String name;
        public double amount;
        public long startTime;
        public long endTime;
        public double minuteCost;
        public double minuteLen;
        public int level;
        public int endMinute;
        public int flagActive;
        public int blocked;
        public int closed;
        public int id;
        public int useNotGps;
        public int marginRoundId;
        public int marginRoundMoneyId;
    }

    public class DistMoney
    {
        public String name;
        public double money;
        public long startTime;
        public long endTime;
        public int startMinute;
        public int endMinute;
        public int flagActive;
        public double minuteStart;
        public double runLen;
        public double runStart;
        public int isNight;
        public int highBound;
        public int id;

        public int paramStartOnlyZone;
        public int marginRoundId;
        public int marginRoundMoneyId;
    }

    public class OptEquip
    {
        public ArrayList<TariffInfo> items;

        public int sope;
        public int fromMinute;
        public int endIndex;
    }

    public class Tariff
    {
        public String code;
        public String name;
        public ArrayList<FixMoney> fixMoneys;
        public ArrayList<TimeMoney> timeMoneys;
        public ArrayList<DistMoney> distMoneys;
        public ArrayList<OptEquip> zones;
        public ArrayList<ServiceItem> payments;
        public ArrayList<ZoneCost> zoneCosts;
        public int isBoard;
        public int count2;
        public int count;
        public int marginRoundId;
        public String co;
        public Tariff()
        {
            this.code = "0";
            this.name = "";
            this.isBoard = 0;
            this.count = 0;
            this.count2 = 0;
            this.zones = new ArrayList<>();
            this.marginRoundId = 0;
            this.co = "";
        }
    }

    public class TypePay
    {
        public int id;

        public int payId1;
        public int payId2;
        public int valueTypePayId1;
        public double surcharge;

        public int code;
        public double maxMoneyPay;
        public String label;
        public int useCardReader;
        public int isBase;
        /**
         * isBase starts at 1 and keeps that value when is_base is missing or bad. The other fields
         * set here keep their values when their attributes are missing.
         */
        public TypePay()
        {
            isBase = 1;
            payId1 = 0;
            payId2 = 0;
            valueTypePayId1 = 0;
            surcharge = 0.0;
        }
    }

    public class ZoneCost
    {
        public int id;

        public String caption;
        public int kind;
        public int endMinute;
        public int flagActive;
        public ArrayList<ZonePoint> points;
    }
    
    public String cancelledMessage = "<b><font color=#FF0000 size=4><div align='center'>Данный заказ был снят!</font></b></p>";
    public long lastUpdate;
    /**
     * These lists are typed as Object. payTypes holds TypePay, tariffs holds Tariff, controlZones
     * holds ControlZone, marginRounds holds MarginRound and bonuses holds TariffInfo, so a reader
     * must cast to reach the fields.
     */
    public ArrayList<Object> payTypes = new ArrayList<Object>();
    public ArrayList<Object> tariffs = new ArrayList<Object>();
    public ArrayList<Object> controlZones = new ArrayList<Object>();
    public ArrayList<Object> marginRounds = new ArrayList<Object>();
    /**
     * parsedOrders starts as null, unlike the lists around it, and loadTariffs does not touch it.
     */
    public ArrayList<Object> parsedOrders;
    public ArrayList<Object> bonuses = new ArrayList<Object>();
    
    public ByteCodec binDecoder;
    public long checkSum;
    public Context context;
    public String checkSumText;

    /**
     * Rebuilds every list from the tariff XML stored in shared preferences. The lists are cleared
     * before parsing, so a parse failure returns with them empty and without calling
     * reloadTariffs. A missing required attribute or a bad number outside the guarded reads throws
     * out of this method, leaving only what was added up to that point.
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
            // context must be set before this call. MODE_MULTI_PROCESS asks Android to reload the
            // preferences file when another process has changed it.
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
        // CheckSumm is required and must fit a long. Neither a missing attribute nor a
        // NumberFormatException is caught, and both happen after the lists were cleared.
        // checkSumText keeps the exact attribute text, so "007" is stored as 7 here but as "007"
        // below.
        this.checkSum = Long.parseLong(root.getAttributes().getNamedItem("CheckSumm").getNodeValue());
        this.checkSumText = root.getAttributes().getNamedItem("CheckSumm").getNodeValue();
        NodeList children = root.getChildNodes();

        for (int i = 0; i < children.getLength(); ++i)
        {
            Node node = (Node)children.item(i);
            // Whitespace between elements comes back as "#text" nodes, and every loop in this
            // method skips them by name.
            if (node.getNodeName().equals("#text"))
                continue;

            if (node.getNodeName().equals("TypePay"))
            {
                for (int j = 0; j < node.getChildNodes().getLength(); ++j)
                {
                    Node payNode = (Node)node.getChildNodes().item(j);

                    if (!payNode.getNodeName().equals("#text"))
                    {
                        TypePay typePay = new TypePay();

                        typePay.label = payNode.getAttributes().getNamedItem("Name").getNodeValue();
                        // The ShortName value is discarded, but the read still requires the
                        // attribute, so a TypePay without it aborts the load.
                        payNode.getAttributes().getNamedItem("ShortName").getNodeValue();
                        typePay.id = Integer.parseInt(payNode.getAttributes().getNamedItem("ID").getNodeValue());

                        typePay.code = XmlParamReader.readInt(payNode, "ShowCalc");

                        try
                        {
                            typePay.maxMoneyPay = Double.parseDouble(payNode.getAttributes().getNamedItem("MaxMoneyPay").getNodeValue());
                        } catch (Exception e)
                        {
                            // A missing or non-numeric MaxMoneyPay falls back to 100000.0.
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
                            // These five reads share one try, so the first missing or bad
                            // attribute stops the rest. For example, with Pay_ID2 absent, isBase
                            // and payId1 are set, while payId2, valueTypePayId1 and surcharge keep
                            // the constructor defaults 0, 0 and 0.0.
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
                            // is_BCO is parsed and discarded. A missing or bad value is ignored.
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
                    childNode = (Node)node.getChildNodes().item(j);
                    if (childNode.getNodeName().equals("#text"))
                        continue;

                    // The list that the constructor put in zones is replaced here, so all six
                    // lists start empty for each tariff.
                    Tariff tariff = new Tariff();
                    tariff.fixMoneys = new ArrayList<FixMoney>();
                    tariff.timeMoneys = new ArrayList<TimeMoney>();
                    tariff.distMoneys = new ArrayList<DistMoney>();
                    tariff.zones = new ArrayList<OptEquip>();
                    tariff.payments = new ArrayList<ServiceItem>();
                    tariff.zoneCosts = new ArrayList<ZoneCost>();
                    // Name and ID are required. ID is kept as text, and the constructor's "0" is
                    // always overwritten by it.
                    tariff.name = (String)childNode.getAttributes().getNamedItem("Name").getNodeValue();
                    tariff.code = childNode.getAttributes().getNamedItem("ID").getNodeValue();

                    tariff.count2 = XmlParamReader.readInt(childNode, "TimeStartIsDial");
                    tariff.count = XmlParamReader.readInt(childNode, "TimeStartIsDialShort");
                    tariff.isBoard = XmlParamReader.readInt(childNode, "IsBoard");

                    try
                    {
                        // MarginRound_ID and CO are optional. A missing one leaves marginRoundId
                        // at 0 and co at the constructor's "".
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

                        // Every non-text child of a tariff must be an element with a Name
                        // attribute, since Name is read here before any guard. The kinds are
                        // tested by separate ifs, and a child whose Name matches none of them is
                        // skipped.
                        if ((childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Name").getNodeValue().equals("FixMoney")))
                        {
                            FixMoney fixMoney = new FixMoney();
                            fixMoney.amount = Double.parseDouble(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Money").getNodeValue());
                            try
                            {
                                // The time attributes hold only a time, so a fixed date is
                                // prepended to match the "dd.MM.yyyy HH:mm:ss" pattern. FixMoney
                                // uses 2011, while the other kinds use 2001. A ParseException
                                // leaves startTime at 0, but a missing attribute throws a
                                // NullPointerException that this catch does not take.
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

                            // ID is parsed and dropped, but it must still be present and numeric.
                            // FlagActive and MarginCaption below are required too.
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
                                // Same as the FixMoney time parse but with the 2001 date. On
                                // ParseException the field stays 0.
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
                            // ID and MarginCaption are read only to require them, and their values
                            // are dropped. SOPE must also be present and numeric.
                            Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("ID").getNodeValue());
                            childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MarginCaption").getNodeValue();
                            int sope = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("SOPE").getNodeValue());
                            try
                            {
                                // fromMinute and endIndex keep the converted result, not the raw
                                // time. On ParseException they stay 0.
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
                                    // DA defaults to 1 and AE to 0 when missing or not an integer.
                                    // ID, M and P above are required.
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
                                Node ttpNode = (Node)childNode.getChildNodes().item(i3).getChildNodes().item(i5);
                                if (ttpNode.getNodeName().equals("#text"))
                                    continue;
                                ServiceItem serviceItem = new ServiceItem();
                                serviceItem.serviceId = Integer.parseInt(ttpNode.getAttributes().getNamedItem("TP_ID").getNodeValue());
                                tariff.payments.add(serviceItem);
                            }
                        }

                        // Only this kind is guarded as a whole. A missing attribute or bad number
                        // inside a ZoneCost drops just that ZoneCost, because it is added last,
                        // and parsing goes on with the next child. A failure in any other kind
                        // aborts the load.
                        try
                        {
                            if (childNode.getChildNodes().item(i3).getAttributes().getNamedItem("Name").getNodeValue().equals("ZoneCost"))
                            {
                                ZoneCost zoneCost = new ZoneCost();
                                zoneCost.points = new ArrayList<ZonePoint>();
                                zoneCost.caption = childNode.getChildNodes().item(i3).getAttributes().getNamedItem("MarginCaption").getNodeValue();
                                zoneCost.flagActive = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("FlagActive").getNodeValue());
                                zoneCost.id = Integer.parseInt(childNode.getChildNodes().item(i3).getAttributes().getNamedItem("ID").getNodeValue());
                                try
                                {
                                    // kind holds the converted StartTime and stays 0 on
                                    // ParseException, as does endMinute below.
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
                                    // The point's ID must be present and numeric though its value
                                    // is dropped. Z_ID, P1, P2 and P3 are required as well. Any
                                    // failure here discards the whole ZoneCost through the outer
                                    // catch.
                                    Integer.parseInt(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("ID").getNodeValue());
                                    zonePoint.zoneId = Integer.parseInt(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("Z_ID").getNodeValue());
                                    zonePoint.firstParam = Double.parseDouble(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("P1").getNodeValue());
                                    zonePoint.p2 = Double.parseDouble(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("P2").getNodeValue());
                                    zonePoint.p3 = Double.parseDouble(childNode.getChildNodes().item(i3).getChildNodes().item(i6).getAttributes().getNamedItem("P3").getNodeValue());
                                    try
                                    {
                                        // A missing or bad MarginRound_ID falls back to 0, the
                                        // same as the ZonePoint default.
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

                    this.tariffs.add(tariff);

                }

            }

            if (node.getNodeName().equals("ControlZone"))
            {
                for (int j = 0; j < node.getChildNodes().getLength(); ++j)
                {
                    childNode = (Node)node.getChildNodes().item(j);
                    if (childNode.getNodeName().equals("#text"))
                        continue;

                    ControlZone zone = new ControlZone();
                    zone.id = XmlParamReader.readInt(childNode, "ID");
                    zone.name = (String)childNode.getAttributes().getNamedItem("Name").getNodeValue();
                    // binDecoder must be set before loading whenever a ControlZone exists. Each
                    // point takes 8 chars, so a 20-char result gives 2 points and its last 4 chars
                    // are ignored.
                    char[] binData = binDecoder.decode(childNode.getAttributes().getNamedItem("BinData").getNodeValue());
                    zone.lats = new double[binData.length / 8];
                    zone.lons = new double[binData.length / 8];
                    char swap;
                    // Each 8-char record holds two 4-char values; the first char of each is kept
                    // as an offset, then each value's order is reversed before it is read.
                    for (int i3 = 0; i3 < binData.length / 8; ++i3)
                    {
                        zone.lats[i3] = binData[(i3 * 8)];
                        zone.lons[i3] = binData[(i3 * 8 + 4)];
                        // The offset chars are zeroed before the swaps, so they add nothing to the
                        // values readInt reads.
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
                        // The read integer is scaled down by 10^7 and added to the offset. For
                        // example, 557512345 adds 55.7512345.
                        zone.lats[i3] += this.binDecoder.readInt(binData, i3 * 8) / 10000000.0D;
                        zone.lons[i3] += this.binDecoder.readInt(binData, i3 * 8 + 4) / 10000000.0D;
                    }
                    this.controlZones.add(zone);
                }
            }

            if (node.getNodeName().equals("MarginRound"))
            {
                for (int j = 0; j < node.getChildNodes().getLength(); ++j)
                {
                    childNode = (Node)node.getChildNodes().item(j);
                    if (node.getChildNodes().item(j).getNodeName().equals("#text"))
                        continue;

                    MarginRound marginRound = new MarginRound();
                    marginRound.id = XmlParamReader.readInt(childNode, "ID");
                    // Name is required but discarded. TypeRound and Param must be present and
                    // numeric.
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
                    childNode = (Node)node.getChildNodes().item(j);
                    if (node.getChildNodes().item(j).getNodeName().equals("#text"))
                        continue;

                    TariffInfo equipment = new TariffInfo();
                    equipment.id = XmlParamReader.readInt(childNode, "ID");
                    // Each Opt_Equipment child becomes a TariffInfo with only id and name set,
                    // stored in bonuses.
                    equipment.name = (String)childNode.getAttributes().getNamedItem("Name").getNodeValue();
                    this.bonuses.add(equipment);
                }

            }

        }
        // This runs only after the whole document was read. The early returns above skip it.
        reloadTariffs();
    }
}
