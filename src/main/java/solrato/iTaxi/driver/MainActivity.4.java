package solrato.iTaxi.driver;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.location.LocationRequest;

import d.i_2;

import app.lifecycle.ByteCodec;
import app.taxi.AccountInfo;
import app.taxi.MainMenuAdapter;
import app.taxi.MenuNode;
import app.taxi.KeyValue;
import app.taxi.EquipmentAdapter;
import app.taxi.OrderPoint;
import app.taxi.StatusInfo;
import app.taxi.StringRecord;
import app.taxi.OrderData2;
import app.taxi.StringHolder;
import app.taxi.UpdateChecker;
import app.taxi.XmlParamReader;
import app.taxi.AppState;
import app.taxi.ManagementConfig;
import app.taxi.AddressPoint;
import app.taxi.OrderRecord;
import app.taxi.AppConfig;
import app.taxi.TariffInfo;
import app.taxi.DocumentInfo;
import app.taxi.LabelInfo;
import app.taxi.TariffData;
import app.taxi.OrderInfo;
import app.taxi.TripInfo;
import app.taxi.ItemGroup;
import app.taxi.OrderDatabase;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainActivity extends i_2 implements u1.c_2, com.google.android.gms.common.api.c_2.a_2,
        com.google.android.gms.common.api.c_2.b_2 {
    public static Boolean isRunning = Boolean.FALSE;
    public LocationRequest locationRequest;
    public com.google.android.gms.common.api.c_2 apiClient;
    public ServiceConnection serviceConnection;
    public AppState session;
    public Context context;
    public String message = "";
    public ProgressDialog progressDialog = null;
    public int counter = 0;
    public String lastStatus = "0";
    public String lastOrderId = "0";
    public ByteCodec packetBuilder = new ByteCodec(this, 9);
    public OrderManager driverState = null;
    public ManagementConfig managementConfig = null;
    public UpdateChecker dataSource = null;
    public ArrayList<Object> pendingItems = new ArrayList<>();
    public ArrayList<Object> databaseRecords = new ArrayList<>();
    public ArrayList<DocumentInfo> documents = new ArrayList<>();
    public Messenger serviceMessenger = null;
    public final Messenger replyMessenger = new Messenger(new IncomingHandler());
    public ArrayList<Object> eventList = new ArrayList<>();
    public ArrayList<Object> secondaryItems = new ArrayList<>();
    public TripInfo gpsData = new TripInfo();
    public int pageIndex = 0;
    public Boolean firstStart = Boolean.TRUE;
    public MainMenuAdapter mainMenuAdapter = null;
    public EquipmentAdapter equipAdapter = null;
    public ArrayList<Object> menuItems = new ArrayList<>();
    public ArrayList<Object> tariffItems = new ArrayList<>();
    public ArrayList<ItemGroup> itemGroups = new ArrayList<>();
    public OrderDatabase dispatchManager = new OrderDatabase(this);
    public long lastUpdateTime = 0L;
    public View contentView = null;
    public View secondaryView = null;
    public TMainClassApp mainApp = null;
    public long lastClickTime = 0L;
    public int retryCount = 0;
    public int driverStatus = -1;
    public int apiMode = AppConfig.useHttpApi;
    public Boolean isPaused;
    public Handler networkHandler;
    public Handler dialogHandler;
    public Thread workerThread;
    public AlertDialog alertDialog;
    public int dialogMode;
    public ProgressDialog loadingDialog;
    public Handler timerHandler;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public NumberPicker secondPicker;
    public TextView captionView;
    public DialogInterface.OnClickListener negativeListener;
    public ArrayList<StringRecord> records;
    public ListView listView;
    public SeekBar.OnSeekBarChangeListener seekListener;
    public DialogInterface.OnClickListener positiveListener;
    public Boolean enterSmenOpen;
    public Timer pollTimer;
    public int progressCurrent;
    public int progressTotal;
    public ProgressBar progressBar;
    public String progressMessage;
    public Handler uiHandler;
    public u1.b_2 map;
    public int accuracyLevel;
    public Pattern phonePattern;
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public final void processPacket(int command, byte[] data) {
        // Server command in XML: text message or authorization reply
        if (command == -2147483389) {
            String xml = this.packetBuilder.readString(data, 103, data.length - 103);
            String textMessage = "";
            int carActive = 0;
            try {
                InputSource inputSource = new InputSource();
                inputSource.setCharacterStream(new StringReader(xml));
                Document document;
                try {
                    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
                } catch (SAXException e) {
                    e.printStackTrace();
                    document = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    document = null;
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    document = null;
                }

                Element documentElement = document.getDocumentElement();
                NodeList nodeList = documentElement.getChildNodes();
                String commandName = documentElement.getAttribute("command");
                Log.d("iTaxi_", "Income Command from Serv: " + commandName);
                int index = 0;
                if (commandName.equals("txt_msg")) {
                    StatusInfo statusInfo = new StatusInfo();
                    statusInfo.text = "" + (int) System.currentTimeMillis();
                    for (; index < nodeList.getLength(); index++) {
                        Node item = nodeList.item(index);
                        if (item.getNodeName().equals("CloseSmena")) {
                            try {
                                stopService(new Intent(this, SolratoService.class));
                            } catch (Exception e) {
                                Log.e("iTaxi_", "Error3->" + e.toString());
                            }
                            SharedPreferences.Editor edit = getSharedPreferences("iCloud", 4).edit();
                            edit.putString("token", "");
                            edit.apply();
                            finish();
                            startActivity(new Intent(this, MainActivity.class));
                        }
                        if (item.getNodeName().equals("chat_order_new_msg") && Integer.parseInt(item.getTextContent()) == 1) {
                            try {
                                if (this.driverState.currentOrder != null) {
                                    String request = AppConfig.protocolLang.equals("xml")
                                            ? "<mdv ver=\"1\" command=\"chat_get_msg\" orderid=\""
                                            + this.driverState.currentOrder.details.orderId + "\"> </mdv>" : "";
                                    if (AppConfig.protocolLang.equals("json")) {
                                        request = "{ \"cmd\":\"chat_get_msg\",  \"orderid\":\""
                                                + this.driverState.currentOrder.details.orderId + "\" " + "}";
                                    }
                                    sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                                }
                            } catch (Exception e) {
                                Log.e("iTaxi_", "JSON :" + e.getMessage());
                            }
                        }
                        if (item.getNodeName().equals("ShowTime")) {
                            statusInfo.type = Integer.parseInt(item.getTextContent());
                        }
                        if (item.getNodeName().equals("SoundTime")) {
                            statusInfo.state = Integer.parseInt(item.getTextContent());
                        }
                        if (item.getNodeName().equals("TXTMessage")) {
                            statusInfo.title = item.getTextContent();
                        }
                        if (item.getNodeName().equals("StatusTaP_ID")) {
                            this.driverStatus = Integer.parseInt(item.getTextContent());
                            setDriverStatus(this.driverStatus);
                        }
                        if (item.getNodeName().equals("disconnect")) {
                            SharedPreferences sharedPreferences = getSharedPreferences("iCloud", 4);
                            sharedPreferences.edit().putString("token", "").commit();
                            sharedPreferences.edit().putString("iCloudSrv", "").commit();
                            Intent intent = new Intent(this, FormLogin_iCloud1.class);
                            intent.putExtra("ParamInfo", "");
                            intent.putExtra("HTML_TXT", "");
                            startActivityForResult(intent, 50);
                        }
                    }
                    this.counter = -1;
                    this.driverState.removeOrder("" + statusInfo.text);
                    this.driverState.removeCompletedOrder(statusInfo.text);
                    this.driverState.queueMessage(statusInfo);
                    refreshStatus();
                }

                if (commandName.equals("authorization")) {
                    String portSendFile = "0";
                    try {
                        for (; index < nodeList.getLength(); index++) {
                            Node item2 = nodeList.item(index);
                            if (item2.getNodeName().equals("Status")) {
                                Integer.parseInt(item2.getTextContent());
                            }
                            if (item2.getNodeName().equals("StatusDriver")) {
                                this.driverStatus = Integer.parseInt(item2.getTextContent());
                            }
                            if (item2.getNodeName().equals("CheckSumm")) {
                                Long.parseLong(item2.getTextContent());
                            }
                            if (item2.getNodeName().equals("FlagActiveCar")) {
                                carActive = Integer.parseInt(item2.getTextContent());
                            }
                            if (item2.getNodeName().equals("TXTMessage")) {
                                textMessage = item2.getTextContent();
                            }
                            if (item2.getNodeName().equals("PortSendFile")) {
                                portSendFile = item2.getTextContent();
                            }
                            if (item2.getNodeName().equals("PortFligthSchedule")) {
                                saveIntPref("PortFligthSchedule", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("TaximeterMode")) {
                                saveIntPref("TaximeterMode", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("ProtocolLang")) {
                                AppConfig.protocolLang = item2.getTextContent();
                            }
                            if (item2.getNodeName().equals("is_NotShowCarsCounter")) {
                                saveIntPref("is_NotShowCarsCounter", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("is_NotShowOrdersCounter")) {
                                saveIntPref("is_NotShowOrdersCounter", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("UseHTTPApi")) {
                                int useHttpApi = Integer.parseInt(item2.getTextContent());
                                this.apiMode = useHttpApi;
                                AppConfig.useHttpApi = useHttpApi;
                                saveIntPref("UseHTTPApi", useHttpApi);
                            }
                            if (item2.getNodeName().equals("RobotActive")) {
                                saveIntPref("RobotActive", Integer.parseInt(item2.getTextContent()));
                            }
                            if (item2.getNodeName().equals("SITE_CALC_ROUTE")) {
                                saveStringPref("SITE_CALC_ROUTE", item2.getTextContent());
                            }
                            if (item2.getNodeName().equals("Share")) {
                                saveIntPref("Share_enable", Integer.parseInt(item2.getAttributes().getNamedItem("enable").getNodeValue()));
                                saveStringPref("Share_topic", item2.getAttributes().getNamedItem("topic").getNodeValue());
                                saveStringPref("Share_msg", item2.getAttributes().getNamedItem("msg").getNodeValue());
                            }
                        }
                        saveStringPref("PortSendFile", portSendFile);
                    } catch (Exception e) {
                        Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                carActive = 0;
                textMessage = "";
                Log.e("iTaxi_", "Ошибка:" + e.getMessage());
            }

            setDriverStatus(this.driverStatus);
            if (!textMessage.equals("")) {
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.text = "0";
                statusInfo.type = 15;
                statusInfo.state = 2;
                statusInfo.title = textMessage;
                this.driverState.queueMessage(statusInfo);
                this.counter = 0;
            }

            if (carActive == 0) {
                Log.d("iTaxi_", "Car NOT Active 1");
                if (!this.enterSmenOpen) {
                    String xmlRequest = AppConfig.protocolLang.equals("xml") ? "<mdv ver=\"1\" command=\"GetSmenaParam\" />" : "";
                    String request = AppConfig.protocolLang.equals("json") ? "{ \"cmd\":\"GetSmenaParam\" " + "}" : xmlRequest;
                    sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                } else {
                    Log.d("iTaxi_", "Form Enter Smen Already ACTIVE");
                }
            }
        }

        if (command == -2147483643 && data.length > 0) {
            String orderId = "" + this.packetBuilder.getInt(data, 0);
            if (data.length > 17) {
                this.counter = 0;
                showServerMessage(this.packetBuilder.readString(data, 16, data.length - 16), 25000);
            }
            int state = this.packetBuilder.getInt(data, 4);
            this.driverState.setOrderTimeout(orderId, -10);
            if (state == 1) {
                int orderState = this.packetBuilder.getInt(data, 8);
                this.driverState.updateOrderState(orderId, orderState);
                this.counter = -1;
            }
        }

        if (command == -2147483628) {
            int offset = this.packetBuilder.getInt(data, 1);
            this.driverState.loadTariffs();
            int length = this.packetBuilder.readCount(data, offset + 9);
            if (length > 0) {
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.text = (int) System.currentTimeMillis() + "";
                offset += 5;
                statusInfo.type = this.packetBuilder.readShort(data, offset);
                statusInfo.state = this.packetBuilder.readShort(data, offset + 2);
                length--;
                statusInfo.title = this.packetBuilder.readString(data, offset + 6, length);
                statusInfo.timestamp = System.currentTimeMillis();
                this.driverState.queueMessage(statusInfo);
                this.counter = 0;
            }
        }

        if (command == -2147483627) {
            this.driverState.parseRecords(data);
            this.counter = 6;
        }

        if (command == 39) {
            setDriverStatus(data[0]);
            if (this.packetBuilder.getShort(data, 54) > 0) {
                short showTime = this.packetBuilder.getShort(data, 50);
                this.packetBuilder.getShort(data, 52);
                String text = this.packetBuilder.readString(data, 56, this.packetBuilder.getShort(data, 54));
                showInfoDialog(text, "", showTime * 10000);
                this.driverState.playOnChangeStatusSound();
                Log.d("iTaxi_", "Выведено сообщение " + text);
            }
        }

        if (command == -2147483623) {
            if (this.packetBuilder.getShort(data, 25) > 0) {
                this.packetBuilder.getShort(data, 21);
                this.packetBuilder.getShort(data, 23);
                showInfoDialog(this.packetBuilder.readString(data, 27, this.packetBuilder.getShort(data, 25)), "", 5000);
            } else {
                try {
                    updateZonesList();
                } catch (Exception e) {
                    Log.e("iTaxi_", "Update Zones List :" + e.getMessage());
                }
            }
        }

        if (command == 35) {
            KeyValue keyValue = new KeyValue();
            keyValue.label = "" + this.packetBuilder.readInt(data, 0);
            keyValue.value = this.packetBuilder.readInt(data, 4);
            this.packetBuilder.readLong(data, 8);
            int value = keyValue.value;
            if (value != 5 && value != 6 && value != 7 && value != 12) {
                this.driverState.handleEvent(keyValue);
            } else {
                this.driverState.removeOrderEverywhere(keyValue.label);
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.text = "0";
                statusInfo.type = 0;
                statusInfo.state = 10;
                statusInfo.title = getString(solrato.iTaxi.R.string.AlarmOrderInfo);
                this.driverState.queueMessage(statusInfo);
                this.counter = -1;
                refreshStatus();
                showInfoDialog(getString(solrato.iTaxi.R.string.AlarmOrderInfo), getString(solrato.iTaxi.R.string.AlarmOrderTitle),
                        10000);
            }
            refreshStatus();
        }

        if (command == -2147483639) {
            setDriverStatus(data[0]);
            if (data[4] == 1) {
                this.counter = 0;
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.text = "" + this.packetBuilder.getInt(data, 5);
                statusInfo.type = this.packetBuilder.getShort(data, 9);
                statusInfo.state = this.packetBuilder.getShort(data, 11);
                statusInfo.title = this.packetBuilder.readString(data, 13, data.length - 13);
                this.driverState.queueMessage(statusInfo);
            }
        }

        // Order info in XML
        if (command == -2147483593) {
            InputSource inputSource = new InputSource();
            String xml = this.packetBuilder.readString(data, 39, data.length - 39);
            inputSource.setCharacterStream(new StringReader(xml));
            Document document;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
            } catch (SAXException e) {
                Log.e("iTaxi_", "GetMyOrderN1 err1: " + e.getMessage());
                document = null;
            } catch (IOException e) {
                Log.e("iTaxi_", "GetMyOrderN1 err2: " + e.getMessage());
                document = null;
            } catch (ParserConfigurationException e) {
                Log.e("iTaxi_", "GetMyOrderN1 err3: " + e.getMessage());
                document = null;
            }
            Element documentElement = document.getDocumentElement();
            NodeList childNodes = documentElement.getChildNodes();
            String orderId = documentElement.getAttribute("ID");
            int result = Integer.parseInt(documentElement.getAttribute("Result"));
            OrderData2 order = null;
            if (result == 0) {
                order = new OrderData2();
                order.history = new ArrayList<>();
                order.extraItems = new ArrayList<>();
                order.orderId = orderId;
            }
            StatusInfo statusInfo = null;
            if (result == 1) {
                statusInfo = new StatusInfo();
                statusInfo.text = orderId;
            }
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                if (item.getNodeName().equals("ShowTime")) {
                    if (result == 0) {
                        order.statusCode = Integer.parseInt(item.getTextContent());
                    }
                    if (result == 1) {
                        statusInfo.type = Integer.parseInt(item.getTextContent());
                    }
                }
                if (item.getNodeName().equals("SoundTime")) {
                    if (result == 0) {
                        order.stateCode = Integer.parseInt(item.getTextContent());
                    }
                    if (result == 1) {
                        statusInfo.state = Integer.parseInt(item.getTextContent());
                    }
                }
                if (item.getNodeName().equals("TXTMessage")) {
                    if (result == 0) {
                        order.comment = item.getTextContent();
                    }
                    if (result == 1) {
                        statusInfo.title = item.getTextContent();
                    }
                }
                if (item.getNodeName().equals("Start")) {
                    order.payType = item.getTextContent();
                }
                if (item.getNodeName().equals("start_region")) {
                    order.carClass = item.getTextContent();
                }
                if (item.getNodeName().equals("start_admin_region")) {
                    order.adminRegion = item.getTextContent();
                }
                if (item.getNodeName().equals("Stop")) {
                    order.comments = item.getTextContent();
                    try {
                        order.rating = Integer.parseInt(item.getAttributes().getNamedItem("BuyStopAddr").getNodeValue());
                        order.status = item.getAttributes().getNamedItem("BuyStopAddrInfo").getNodeValue();
                    } catch (Exception e) {
                        order.rating = 0;
                    }
                }
                if (item.getNodeName().equals("Comment")) {
                    order.cardNumber = item.getTextContent();
                }
                if (item.getNodeName().equals("Tariff_ID")) {
                    order.orderNote = item.getTextContent();
                }
                if (item.getNodeName().equals("TypePay_ID")) {
                    order.clientId = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("MixTypePay")) {
                    order.totalDistance = Double.parseDouble(item.getAttributes().getNamedItem("Money_PayID1").getNodeValue());
                    order.totalTime = Double.parseDouble(item.getAttributes().getNamedItem("Money_PayID2").getNodeValue());
                    order.passengerCount = XmlParamReader.readAttribute(item, "TypePayID1");
                    order.childCount = XmlParamReader.readAttribute(item, "TypePayID2");
                }
                if (item.getNodeName().equals("PlanNumFlights")) {
                    order.prevState = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("WhoPayCard")) {
                    order.mode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("WaitPayCard")) {
                    order.levelCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("ShowTaxometr")) {
                    order.serviceCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("LatStart")) {
                    order.pickupLat = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("PatternCheck")) {
                    order.statusText = item.getTextContent();
                }
                if (item.getNodeName().equals("Auction")) {
                    order.stopCount = XmlParamReader.readAttribute(item, "enable");
                    order.sumA = Float.parseFloat(item.getAttributes().getNamedItem("Step").getNodeValue());
                    order.sumB = Float.parseFloat(item.getAttributes().getNamedItem("MinMoney").getNodeValue());
                    order.cost = Float.parseFloat(item.getAttributes().getNamedItem("Auction_money").getNodeValue());
                }
                if (item.getNodeName().equals("Chat")) {
                    order.flagCount = XmlParamReader.readAttribute(item, "enable");
                }
                if (item.getNodeName().equals("Subvention")) {
                    order.weight = Double.parseDouble(item.getAttributes().getNamedItem("money").getNodeValue());
                    order.selectedIndex = XmlParamReader.readAttribute(item, "color");
                }
                if (item.getNodeName().equals("add_money_client")) {
                    order.tip = Double.parseDouble(item.getAttributes().getNamedItem("money").getNodeValue());
                    order.routeIndex = XmlParamReader.readAttribute(item, "color");
                }
                if (item.getNodeName().equals("LongStart")) {
                    order.pickupLng = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("LatStop")) {
                    order.destLat = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("LongStop")) {
                    order.destLng = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("Is_sign_user")) {
                    order.flag = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("Is_sign_user_header")) {
                    order.tag = item.getTextContent();
                }
                if (item.getNodeName().equals("ClientPayViaMobileAppl")) {
                    order.rateIndex = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("HideLastTimePodachi")) {
                    order.rateCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("TextTrf")) {
                    order.label = item.getTextContent();
                }
                if (item.getNodeName().equals("PhoneClient")) {
                    order.remark = item.getTextContent();
                }
                if (item.getNodeName().equals("PhoneDisp")) {
                    order.extraNote = item.getTextContent();
                }
                if (item.getNodeName().equals("End_adrs")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            AddressPoint point = new AddressPoint();
                            point.id = Integer.parseInt(child.getAttributes().getNamedItem("id").getNodeValue());
                            point.order = Integer.parseInt(child.getAttributes().getNamedItem("ord").getNodeValue());
                            point.isControl = Integer.parseInt(child.getAttributes().getNamedItem("is_control_adr").getNodeValue());
                            point.timeAlert = Integer.parseInt(child.getAttributes().getNamedItem("time_alert").getNodeValue());
                            point.stopEnd = Integer.parseInt(child.getAttributes().getNamedItem("stop_end").getNodeValue());
                            point.homeId = Integer.parseInt(child.getAttributes().getNamedItem("home_id").getNodeValue());
                            point.lat = Double.parseDouble(child.getAttributes().getNamedItem("lat").getNodeValue());
                            point.lng = Double.parseDouble(child.getAttributes().getNamedItem("long").getNodeValue());
                            point.radiusControl = Double.parseDouble(child.getAttributes().getNamedItem("radius_control").getNodeValue());
                            point.region = child.getAttributes().getNamedItem("region").getNodeValue();
                            point.adminRegion = child.getAttributes().getNamedItem("admin_region").getNodeValue();
                            point.street = child.getAttributes().getNamedItem("street").getNodeValue();
                            point.home = child.getAttributes().getNamedItem("home").getNodeValue();
                            point.fullAddress = child.getAttributes().getNamedItem("full_adr").getNodeValue();
                            point.text = child.getTextContent();
                            order.stops.add(point);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("EQP_Active")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            TariffInfo tariffInfo = new TariffInfo();
                            tariffInfo.id = Integer.parseInt(child.getAttributes().getNamedItem("ID").getNodeValue());
                            tariffInfo.name = child.getAttributes().getNamedItem("Name").getNodeValue();
                            tariffInfo.money = Double.parseDouble(child.getAttributes().getNamedItem("Money").getNodeValue());
                            tariffInfo.tableInfo = child.getAttributes().getNamedItem("TableInfo").getNodeValue();
                            tariffInfo.enabled = 1;
                            tariffInfo.tableClientInfo = Integer.parseInt(child.getAttributes().getNamedItem("is_TableClientInfo").getNodeValue());
                            order.history.add(tariffInfo);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("Accounts")) {
                    order.extraItems.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            AccountInfo account = new AccountInfo();
                            account.typePayId = Integer.parseInt(child.getAttributes().getNamedItem("TypePay_ID").getNodeValue());
                            account.balance = Double.parseDouble(child.getAttributes().getNamedItem("Balance").getNodeValue());
                            account.limitBalance = Double.parseDouble(child.getAttributes().getNamedItem("LimitBalance").getNodeValue());
                            account.comment = child.getAttributes().getNamedItem("Comment").getNodeValue();
                            account.id = child.getAttributes().getNamedItem("ID").getNodeValue();
                            order.extraItems.add(account);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("OrderCalcAddButtonList")) {
                    order.services.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            LabelInfo labelInfo = new LabelInfo();
                            labelInfo.name = child.getAttributes().getNamedItem("Name").getNodeValue();
                            labelInfo.iconName = child.getAttributes().getNamedItem("IconName").getNodeValue();
                            labelInfo.text = child.getTextContent();
                            order.services.add(labelInfo);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("Events")) {
                    try {
                        this.eventList.clear();
                        for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                            Node child = item.getChildNodes().item(k);
                            try {
                                OrderRecord orderRecord = new OrderRecord();
                                orderRecord.name = child.getAttributes().getNamedItem("Name").getNodeValue();
                                orderRecord.iconName = child.getAttributes().getNamedItem("NameIcon").getNodeValue();
                                orderRecord.resultCode = Integer.parseInt(child.getAttributes().getNamedItem("ResultCode").getNodeValue());
                                try {
                                    orderRecord.value = Integer.parseInt(child.getAttributes().getNamedItem("Val").getNodeValue());
                                } catch (Exception e) {
                                }
                                this.eventList.add(orderRecord);
                            } catch (Exception e) {
                                Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        Log.e("iTaxi_", "ошибка списка:" + e.getMessage());
                    }
                }
                if (item.getNodeName().equals("DSC_Active")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        item.getChildNodes().item(k);
                    }
                }
                if (item.getNodeName().equals("TimePodachi")) {
                    try {
                        long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                                .parse(item.getTextContent()).getTime();
                        order.createdTime = time;
                        order.startTime = time;
                        order.endTime = time;
                    } catch (DOMException e) {
                        Log.e("iTaxi_", "Error:" + e.getMessage());
                    } catch (ParseException e) {
                        Log.e("iTaxi_", "Error2:" + e.getMessage());
                    }
                }
                if (item.getNodeName().equals("Is_NearOrder")) {
                    order.priority = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("MinMoney")) {
                    order.latitude = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("PreCalcMoney")) {
                    order.longitude = Double.parseDouble(item.getTextContent());
                    order.rate = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("Status")) {
                    order.typeId = Integer.parseInt(item.getTextContent());
                    // Status 9 is stored as status 3 with the dial time set to now
                    if (order.typeId == 9) {
                        order.paid = Boolean.TRUE;
                        order.updatedTime = System.currentTimeMillis();
                        order.typeId = 3;
                    } else {
                        order.paid = Boolean.FALSE;
                    }
                    if (item.getNodeName().equals("TimeDial")) {
                        try {
                            order.updatedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                                    .parse(item.getTextContent()).getTime();
                            order.paid = Boolean.TRUE;
                        } catch (DOMException e) {
                            Log.e("iTaxi_", "Error TimeDial:" + e.getMessage());
                        } catch (ParseException e) {
                            Log.e("iTaxi_", "Error2 TimeDial:" + e.getMessage());
                        }
                    }
                    this.counter = -1;
                }
            }
            if (result == 0) {
                this.counter = -1;
                try {
                    if (!this.driverState.addOrder(order)) {
                        sendPacket(19, new byte[0], 0, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                    }
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка1:" + e.getMessage());
                }
                if (this.eventList.size() > 0) {
                    showDialog(23);
                }
            }
            if (result == 1) {
                this.counter = -1;
                this.driverState.removeOrder("" + statusInfo.text);
                this.driverState.removeCompletedOrder(statusInfo.text);
                this.counter = -1;
                refreshStatus();
                showInfoDialog(statusInfo.title, statusInfo.description, statusInfo.type * 1000);
            }
        }

        // List of active order ids: drop missing orders and request unknown ones
        if (command == -2147483629 || command == 19) {
            this.pendingItems.clear();
            if (data != null) {
                for (int i = 0; i < data.length / 6; i++) {
                    StringHolder holder = new StringHolder();
                    holder.value = "" + this.packetBuilder.readInt(data, i * 6);
                    this.packetBuilder.readShort(data, i * 6 + 4);
                    this.pendingItems.add(holder);
                }
            }
            int size = this.driverState.orders.size();
            while (size > 0) {
                size--;
                OrderInfo orderInfo = this.driverState.orders.get(size);
                if (!hasItem(orderInfo.details.orderId) && !orderInfo.details.orderId.equals("0")) {
                    if (orderInfo.details.typeId != 8) {
                        this.driverState.removeOrderEverywhere(orderInfo.details.orderId);
                    }
                }
            }
            for (int i = 0; i < this.pendingItems.size(); i++) {
                StringHolder holder = (StringHolder) this.pendingItems.get(i);
                OrderInfo orderInfo = this.driverState.findOrder(holder.value);
                if (orderInfo != null && orderInfo.details.typeId == 8) {
                    this.driverState.removeOrderEverywhere(orderInfo.details.orderId);
                    orderInfo = null;
                }
                if (orderInfo == null) {
                    String request = AppConfig.protocolLang.equals("xml")
                            ? "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\"" + holder.value + "\" />" : "";
                    if (AppConfig.protocolLang.equals("json")) {
                        request = "{ \"cmd\":\"get_info_order\",  \"OrderID\":\"" + holder.value + "\" " + "}";
                    }
                    sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                }
                this.pendingItems.set(i, null);
            }
            for (int i = 0; i < this.driverState.orders.size(); i++) {
                OrderInfo orderInfo = this.driverState.orders.get(i);
                if (orderInfo.details.orderId.equals("0")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    String teleTime = format.format(new Date(this.gpsData.createdAt)).replace(" ", "T");
                    String xmlRequest = AppConfig.protocolLang.equals("xml")
                            ? "<mdv ver=\"1\" command=\"add_board_order\" ><sat>" + this.gpsData.tripId + "</sat><gpstype>"
                            + this.gpsData.driverId + "</gpstype><teletime>" + teleTime + "</teletime><course>"
                            + this.gpsData.fromLat + "</course><speed>" + this.gpsData.fromLng + "</speed><lat>"
                            + this.gpsData.toLat + "</lat><lon>" + this.gpsData.toLng + "</lon><tariffs>"
                            + orderInfo.details.orderNote + "</tariffs></mdv>" : "";
                    String request = AppConfig.protocolLang.equals("json")
                            ? "{ \"cmd\":\"add_board_order\",  \"sat\":\"" + this.gpsData.tripId + "\", "
                            + " \"gpstype\":\"" + this.gpsData.driverId + "\", "
                            + " \"teletime\":\"" + teleTime + "\", "
                            + " \"course\":\"" + this.gpsData.fromLat + "\", "
                            + " \"speed\":\"" + this.gpsData.fromLng + "\", "
                            + " \"lat\":\"" + this.gpsData.toLat + "\", "
                            + " \"lon\":\"" + this.gpsData.toLng + "\", "
                            + " \"tariffs\":\"" + orderInfo.details.orderNote + "\" " + "}" : xmlRequest;
                    sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                }
            }
            this.pendingItems.clear();
        }

        // Order ids followed by the order points list
        if (command == -2147483617) {
            try {
                this.pendingItems.clear();
                if (data != null) {
                    short count = this.packetBuilder.readShort(data, 0);
                    for (int i = 0; i < count; i++) {
                        StringHolder holder = new StringHolder();
                        holder.value = this.packetBuilder.readInt(data, i * 6 + 2) + "";
                        this.packetBuilder.readShort(data, i * 6 + 6);
                        this.pendingItems.add(holder);
                    }
                }
                int size = this.driverState.orders.size();
                while (size > 0) {
                    size--;
                    OrderInfo orderInfo = this.driverState.orders.get(size);
                    if (!hasItem(orderInfo.details.orderId) && !orderInfo.details.orderId.equals("0")) {
                        this.driverState.removeOrderEverywhere(orderInfo.details.orderId);
                    }
                }
                for (int i = 0; i < this.pendingItems.size(); i++) {
                    StringHolder holder = (StringHolder) this.pendingItems.get(i);
                    if (!this.driverState.containsOrder(holder.value)) {
                        String request;
                        if (AppConfig.protocolLang.equals("xml")) {
                            request = "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\"" + holder.value + "\" />";
                        } else {
                            request = "";
                        }
                        if (AppConfig.protocolLang.equals("json")) {
                            String jsonHead = "{ \"cmd\":\"get_info_order\",  \"OrderID\":\"" + holder.value + "\" ";
                            request = jsonHead + "}";
                        }
                        sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                    }
                    this.pendingItems.set(i, null);
                }
                for (int i = 0; i < this.driverState.orders.size(); i++) {
                    OrderInfo orderInfo = this.driverState.orders.get(i);
                    if (orderInfo.details.orderId.equals("0")) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        String teleTime = format.format(new Date(this.gpsData.createdAt)).replace(" ", "T");
                        String request;
                        if (AppConfig.protocolLang.equals("xml")) {
                            request = "<mdv ver=\"1\" command=\"add_board_order\" ><sat>" + this.gpsData.tripId + "</sat><gpstype>" + this.gpsData.driverId
                                    + "</gpstype><teletime>" + teleTime + "</teletime><course>" + this.gpsData.fromLat + "</course><speed>"
                                    + this.gpsData.fromLng + "</speed><lat>" + this.gpsData.toLat + "</lat><lon>" + this.gpsData.toLng + "</lon><tariffs>" + orderInfo.details.orderNote
                                    + "</tariffs></mdv>";
                        } else {
                            request = "";
                        }
                        if (AppConfig.protocolLang.equals("json")) {
                            String json = "{ \"cmd\":\"add_board_order\",  \"sat\":\"" + this.gpsData.tripId + "\", ";
                            json = json + " \"gpstype\":\"" + this.gpsData.driverId + "\", ";
                            json = json + " \"teletime\":\"" + teleTime + "\", ";
                            json = json + " \"course\":\"" + this.gpsData.fromLat + "\", ";
                            json = json + " \"speed\":\"" + this.gpsData.fromLng + "\", ";
                            json = json + " \"lat\":\"" + this.gpsData.toLat + "\", ";
                            json = json + " \"lon\":\"" + this.gpsData.toLng + "\", ";
                            json = json + " \"tariffs\":\"" + orderInfo.details.orderNote + "\" ";
                            request = json + "}";
                        }
                        sendXmlToServer(request, Boolean.TRUE, Boolean.TRUE, System.currentTimeMillis() + 15 * 1000, Boolean.FALSE);
                    }
                }
                int offset = this.packetBuilder.readShort(data, 0) * 6 + 2;
                short pointCount = this.packetBuilder.readShort(data, offset);
                int position = offset + 2;
                this.driverState.archive.clear();
                for (int i = 0; i < pointCount; i++) {
                    OrderPoint orderPoint = new OrderPoint();
                    orderPoint.id = this.packetBuilder.readInt(data, position) + "";
                    position += 4;
                    // The text holds three lines separated by '\r'
                    String[] lines = (orderPoint.thirdLine = this.packetBuilder.readString(data, position + 2, this.packetBuilder.readShort(data, position))).split("\r");
                    orderPoint.thirdLine = lines[2];
                    orderPoint.firstLine = lines[0];
                    orderPoint.secondLine = lines[1];
                    position += this.packetBuilder.readShort(data, position) + 2;
                    this.driverState.archive.add(orderPoint);
                }
                updateOrderPoints();
            } catch (Exception e) {
                Log.e("iTaxi_", "Ошибка:" + e.getMessage());
            }
            this.pendingItems.clear();
        }

        // Full order info in XML
        if (command == -2147483594 || command == 54) {
            InputSource inputSource = new InputSource();
            try {
                String xml = this.packetBuilder.readString(data, 39, data.length - 39);
                inputSource.setCharacterStream(new StringReader(xml));
            } catch (Exception e) {
                Log.e("iTaxi_", "Err=>" + e.getMessage());
            }
            Document document;
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
            } catch (SAXException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return;
            }
            Element documentElement = document.getDocumentElement();
            NodeList childNodes = documentElement.getChildNodes();
            String orderId = documentElement.getAttribute("ID");
            int result = Integer.parseInt(documentElement.getAttribute("Result"));
            Log.d("iTaxi_", "GetOrderN4=> Ord: " + orderId + " with Result: " + result);
            OrderData2 order = null;
            if (result == 0) {
                order = new OrderData2();
                order.history = new ArrayList<>();
                order.extraItems = new ArrayList<>();
                order.orderId = orderId;
            }
            StatusInfo statusInfo = null;
            if (result == 1) {
                statusInfo = new StatusInfo();
                statusInfo.text = orderId;
            }
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                if (item.getNodeName().equals("ShowTime")) {
                    if (result == 0) {
                        order.statusCode = Integer.parseInt(item.getTextContent());
                    }
                    if (result == 1) {
                        statusInfo.type = Integer.parseInt(item.getTextContent());
                    }
                }
                if (item.getNodeName().equals("SoundTime")) {
                    if (result == 0) {
                        order.stateCode = Integer.parseInt(item.getTextContent());
                    }
                    if (result == 1) {
                        statusInfo.state = Integer.parseInt(item.getTextContent());
                    }
                }
                if (item.getNodeName().equals("TXTMessage")) {
                    if (result == 0) {
                        order.comment = item.getTextContent();
                    }
                    if (result == 1) {
                        statusInfo.title = item.getTextContent();
                    }
                }
                if (item.getNodeName().equals("Start")) {
                    order.payType = item.getTextContent();
                }
                if (item.getNodeName().equals("trf_info")) {
                    this.driverState.reloadTariffs();
                }
                if (item.getNodeName().equals("start_region")) {
                    order.carClass = item.getTextContent();
                }
                if (item.getNodeName().equals("start_admin_region")) {
                    order.adminRegion = item.getTextContent();
                }
                if (item.getNodeName().equals("Stop")) {
                    order.comments = item.getTextContent();
                    try {
                        order.rating = Integer.parseInt(item.getAttributes().getNamedItem("BuyStopAddr").getNodeValue());
                        order.status = item.getAttributes().getNamedItem("BuyStopAddrInfo").getNodeValue();
                    } catch (Exception e) {
                        order.rating = 0;
                    }
                }
                if (item.getNodeName().equals("Comment")) {
                    order.cardNumber = item.getTextContent();
                }
                if (item.getNodeName().equals("TypeExtOrder")) {
                    order.phone = item.getTextContent();
                }
                if (item.getNodeName().equals("PatternCheck")) {
                    order.statusText = item.getTextContent();
                }
                if (item.getNodeName().equals("Auction")) {
                    order.stopCount = XmlParamReader.readAttribute(item, "enable");
                    order.sumA = Float.parseFloat(item.getAttributes().getNamedItem("Step").getNodeValue());
                    order.sumB = Float.parseFloat(item.getAttributes().getNamedItem("MinMoney").getNodeValue());
                    order.cost = Float.parseFloat(item.getAttributes().getNamedItem("Auction_money").getNodeValue());
                }
                if (item.getNodeName().equals("Chat")) {
                    order.flagCount = XmlParamReader.readAttribute(item, "enable");
                }
                if (item.getNodeName().equals("Subvention")) {
                    order.weight = Double.parseDouble(item.getAttributes().getNamedItem("money").getNodeValue());
                    order.selectedIndex = XmlParamReader.readAttribute(item, "color");
                }
                if (item.getNodeName().equals("add_money_client")) {
                    order.tip = Double.parseDouble(item.getAttributes().getNamedItem("money").getNodeValue());
                    order.routeIndex = XmlParamReader.readAttribute(item, "color");
                }
                if (item.getNodeName().equals("DistOrder")) {
                    order.speed = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("check_print")) {
                    order.adultCount = XmlParamReader.readAttribute(item, "print");
                    order.luggageCount = XmlParamReader.readAttribute(item, "time_wait");
                }
                if (item.getNodeName().equals("Tariff_ID")) {
                    order.orderNote = item.getTextContent();
                }
                if (item.getNodeName().equals("TypePay_ID")) {
                    order.clientId = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("MixTypePay")) {
                    order.totalDistance = Double.parseDouble(item.getAttributes().getNamedItem("Money_PayID1").getNodeValue());
                    order.totalTime = Double.parseDouble(item.getAttributes().getNamedItem("Money_PayID2").getNodeValue());
                    order.passengerCount = XmlParamReader.readAttribute(item, "TypePayID1");
                    order.childCount = XmlParamReader.readAttribute(item, "TypePayID2");
                }
                if (item.getNodeName().equals("LatStart")) {
                    order.pickupLat = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("Is_sign_user")) {
                    order.flag = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("Is_sign_user_header")) {
                    order.tag = item.getTextContent();
                }
                if (item.getNodeName().equals("ClientPayViaMobileAppl")) {
                    order.rateIndex = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("HideLastTimePodachi")) {
                    order.rateCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("WhoPayCard")) {
                    order.mode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("WaitPayCard")) {
                    order.levelCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("TextTrf")) {
                    order.label = item.getTextContent();
                }
                if (item.getNodeName().equals("PhoneClient")) {
                    order.remark = item.getTextContent();
                }
                if (item.getNodeName().equals("PhoneDisp")) {
                    order.extraNote = item.getTextContent();
                }
                if (item.getNodeName().equals("PlanNumFlights")) {
                    order.prevState = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("ShowTaxometr")) {
                    order.serviceCode = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("LongStart")) {
                    order.pickupLng = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("LatStop")) {
                    order.destLat = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("LongStop")) {
                    order.destLng = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("End_adrs")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            AddressPoint point = new AddressPoint();
                            point.id = Integer.parseInt(child.getAttributes().getNamedItem("id").getNodeValue());
                            point.order = Integer.parseInt(child.getAttributes().getNamedItem("ord").getNodeValue());
                            point.isControl = Integer.parseInt(child.getAttributes().getNamedItem("is_control_adr").getNodeValue());
                            point.timeAlert = Integer.parseInt(child.getAttributes().getNamedItem("time_alert").getNodeValue());
                            point.stopEnd = Integer.parseInt(child.getAttributes().getNamedItem("stop_end").getNodeValue());
                            point.homeId = Integer.parseInt(child.getAttributes().getNamedItem("home_id").getNodeValue());
                            point.lat = Double.parseDouble(child.getAttributes().getNamedItem("lat").getNodeValue());
                            point.lng = Double.parseDouble(child.getAttributes().getNamedItem("long").getNodeValue());
                            point.radiusControl = Double.parseDouble(child.getAttributes().getNamedItem("radius_control").getNodeValue());
                            point.region = child.getAttributes().getNamedItem("region").getNodeValue();
                            point.adminRegion = child.getAttributes().getNamedItem("admin_region").getNodeValue();
                            point.street = child.getAttributes().getNamedItem("street").getNodeValue();
                            point.home = child.getAttributes().getNamedItem("home").getNodeValue();
                            point.fullAddress = child.getAttributes().getNamedItem("full_adr").getNodeValue();
                            point.text = child.getTextContent();
                            order.stops.add(point);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("EQP_Active")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            TariffInfo tariffInfo = new TariffInfo();
                            tariffInfo.id = Integer.parseInt(child.getAttributes().getNamedItem("ID").getNodeValue());
                            tariffInfo.name = child.getAttributes().getNamedItem("Name").getNodeValue();
                            tariffInfo.money = Double.parseDouble(child.getAttributes().getNamedItem("Money").getNodeValue());
                            tariffInfo.tableInfo = child.getAttributes().getNamedItem("TableInfo").getNodeValue();
                            tariffInfo.selected = 1;
                            tariffInfo.enabled = 1;
                            tariffInfo.tableClientInfo = Integer.parseInt(child.getAttributes().getNamedItem("is_TableClientInfo").getNodeValue());
                            order.history.add(tariffInfo);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("Accounts")) {
                    order.extraItems.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            AccountInfo account = new AccountInfo();
                            account.typePayId = Integer.parseInt(child.getAttributes().getNamedItem("TypePay_ID").getNodeValue());
                            account.balance = Double.parseDouble(child.getAttributes().getNamedItem("Balance").getNodeValue());
                            account.limitBalance = Double.parseDouble(child.getAttributes().getNamedItem("LimitBalance").getNodeValue());
                            account.comment = child.getAttributes().getNamedItem("Comment").getNodeValue();
                            account.id = child.getAttributes().getNamedItem("ID").getNodeValue();
                            order.extraItems.add(account);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("OrderCalcAddButtonList")) {
                    order.services.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            LabelInfo labelInfo = new LabelInfo();
                            labelInfo.name = child.getAttributes().getNamedItem("Name").getNodeValue();
                            labelInfo.iconName = child.getAttributes().getNamedItem("IconName").getNodeValue();
                            labelInfo.text = child.getTextContent();
                            order.services.add(labelInfo);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("Events")) {
                    this.eventList.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            OrderRecord orderRecord = new OrderRecord();
                            orderRecord.name = child.getAttributes().getNamedItem("Name").getNodeValue();
                            orderRecord.iconName = child.getAttributes().getNamedItem("NameIcon").getNodeValue();
                            orderRecord.resultCode = Integer.parseInt(child.getAttributes().getNamedItem("ResultCode").getNodeValue());
                            try {
                                orderRecord.value = Integer.parseInt(child.getAttributes().getNamedItem("Val").getNodeValue());
                            } catch (Exception e) {
                            }
                            this.eventList.add(orderRecord);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("ControlStatus")) {
                    order.options.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            TariffData controlPoint = new TariffData();
                            controlPoint.status = Integer.parseInt(child.getAttributes().getNamedItem("s").getNodeValue());
                            controlPoint.lat = Double.parseDouble(child.getAttributes().getNamedItem("lat").getNodeValue());
                            controlPoint.lng = Double.parseDouble(child.getAttributes().getNamedItem("lng").getNodeValue());
                            controlPoint.radius = Double.parseDouble(child.getAttributes().getNamedItem("r").getNodeValue());
                            controlPoint.controlExit = Integer.parseInt(child.getAttributes().getNamedItem("ContolExit").getNodeValue());
                            order.options.add(controlPoint);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("ISMTS")) {
                    order.reviews.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        Node child = item.getChildNodes().item(k);
                        try {
                            MenuNode statusButton = new MenuNode();
                            statusButton.id = Integer.parseInt(child.getAttributes().getNamedItem("ID").getNodeValue());
                            statusButton.statusId = Integer.parseInt(child.getAttributes().getNamedItem("StatusID").getNodeValue());
                            statusButton.toStatusId = Integer.parseInt(child.getAttributes().getNamedItem("ToStatusID").getNodeValue());
                            statusButton.buttonPos = Integer.parseInt(child.getAttributes().getNamedItem("ButtonPos").getNodeValue());
                            statusButton.text = item.getChildNodes().item(k).getTextContent();
                            for (int m = 0; m < child.getChildNodes().getLength(); m++) {
                                MenuNode menuNode = new MenuNode();
                                menuNode.id = Integer.parseInt(child.getChildNodes().item(m).getAttributes()
                                        .getNamedItem("ID").getNodeValue());
                                menuNode.statusId = Integer.parseInt(child.getChildNodes().item(m).getAttributes()
                                        .getNamedItem("StatusID").getNodeValue());
                                menuNode.toStatusId = Integer.parseInt(child.getChildNodes().item(m).getAttributes()
                                        .getNamedItem("ToStatusID").getNodeValue());
                                menuNode.buttonPos = Integer.parseInt(child.getChildNodes().item(m).getAttributes()
                                        .getNamedItem("ButtonPos").getNodeValue());
                                menuNode.text = child.getChildNodes().item(m).getTextContent();
                                statusButton.children.add(menuNode);
                            }
                            order.reviews.add(statusButton);
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("DSC_Active")) {
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        item.getChildNodes().item(k);
                    }
                }
                if (item.getNodeName().equals("DCBS")) {
                    order.tariffIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.tariffIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("HTPBS")) {
                    order.zoneIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.zoneIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("HMPTS")) {
                    order.routeIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.routeIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("HEATS")) {
                    order.stopIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.stopIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("SPCMT")) {
                    order.pointIds.clear();
                    for (int k = 0; k < item.getChildNodes().getLength(); k++) {
                        try {
                            Node child = item.getChildNodes().item(k);
                            order.pointIds.add(Integer.parseInt(child.getTextContent()));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Ошибка:" + e.getMessage());
                        }
                    }
                }
                if (item.getNodeName().equals("TimePodachi")) {
                    try {
                        long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                                .parse(item.getTextContent()).getTime();
                        order.createdTime = time;
                        order.startTime = time;
                        order.endTime = time;
                    } catch (DOMException e) {
                        Log.e("iTaxi_", "Error:" + e.getMessage());
                    } catch (ParseException e) {
                        Log.e("iTaxi_", "Error2:" + e.getMessage());
                    }
                }
                if (item.getNodeName().equals("Is_NearOrder")) {
                    order.priority = Integer.parseInt(item.getTextContent());
                }
                if (item.getNodeName().equals("MinMoney")) {
                    order.latitude = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("PreCalcMoney")) {
                    order.longitude = Double.parseDouble(item.getTextContent());
                    order.rate = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("name_client")) {
                    order.address = item.getTextContent();
                }
                if (item.getNodeName().equals("good_order")) {
                    order.zone = item.getTextContent();
                }
                if (item.getNodeName().equals("bad_order")) {
                    order.zoneExtra = item.getTextContent();
                }
                if (item.getNodeName().equals("url")) {
                    order.addressExtra = item.getTextContent();
                }
                if (item.getNodeName().equals("FixMoney")) {
                    order.pointIndex = 1;
                    order.latitude = Double.parseDouble(item.getTextContent());
                }
                if (item.getNodeName().equals("Status")) {
                    order.typeId = Integer.parseInt(item.getTextContent());
                    // Status 9 is stored as status 3 with the dial time set to now
                    if (order.typeId == 9) {
                        order.paid = Boolean.TRUE;
                        order.updatedTime = System.currentTimeMillis();
                        order.typeId = 3;
                    } else {
                        order.paid = Boolean.FALSE;
                    }
                    if (item.getNodeName().equals("TimeDial")) {
                        try {
                            order.updatedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                                    .parse(item.getTextContent()).getTime();
                            order.paid = Boolean.TRUE;
                        } catch (DOMException e) {
                            Log.e("iTaxi_", "Error TimeDial:" + e.getMessage());
                        } catch (ParseException e) {
                            Log.e("iTaxi_", "Error2 TimeDial:" + e.getMessage());
                        }
                    }
                    this.counter = -1;
                }
                if (item.getNodeName().equals("conf")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("TxtMsg", item.getTextContent());
                    bundle.putString("ID", order.orderId);
                    bundle.putInt("WaitTime", Integer.parseInt(item.getAttributes().getNamedItem("time").getNodeValue()));
                    showDialog(35, bundle);
                }
            }
            if (result == 0) {
                this.counter = -1;
                this.driverState.upsertJob(order);
                refreshStatus();
                int shiftCommand = this.driverState.getOrderTagInt("<SHF ", order.orderId);
                if (shiftCommand > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Label", "");
                    bundle.putString("ID", order.orderId);
                    bundle.putInt("Command", shiftCommand);
                    showDialog(7, bundle);
                }
                if (this.eventList.size() > 0) {
                    showDialog(23);
                }
                bringToFront();
            }
            if (result == 1) {
                this.counter = -1;
                this.driverState.removeOrder("" + statusInfo.text);
                this.driverState.queueMessage(statusInfo);
                showInfoDialog(statusInfo.title, statusInfo.description, statusInfo.type * 1000);
                return;
            }
        }

        if (command != 56 && command != -2147483592 && command != 57) {
            return;
        }
        String xml = this.packetBuilder.readString(data, 39, data.length - 39);
        if (xml.equals("")) {
            return;
        }
        Log.d("iTaxi_", "GetXML=> " + xml);
        if (xml.indexOf("<mdv") != -1) {
            processXmlCommand(xml);
        } else {
            processJsonCommand(xml);
        }
    }
}
