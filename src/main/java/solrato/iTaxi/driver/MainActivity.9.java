package solrato.iTaxi.driver;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import com.google.android.gms.location.LocationRequest;

import base.BaseActivity;
import callback.ActivityCallback;
import callback.DriverCallback;
import compat.ColorCompat;
import app.taxi.AccountInfo;
import app.taxi.MainMenuAdapter;
import app.taxi.MenuNode;
import app.taxi.EquipmentAdapter;
import app.taxi.OrderPoint;
import app.taxi.StatusInfo;
import app.taxi.StringRecord;
import app.taxi.OrderData2;
import app.taxi.UpdateChecker;
import app.taxi.AppState;
import app.taxi.ManagementConfig;
import app.taxi.SoundPlayTask;
import app.taxi.OrderRecord;
import app.taxi.LabelEntry;
import app.taxi.AddressPoint;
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

import util.ErrorLogger;

public class MainActivity extends BaseActivity
        implements ActivityCallback,
        com.google.android.gms.common.api.c_2.a_2,
        com.google.android.gms.common.api.c_2.b_2 {

    public static Boolean DEFAULT_FLAG = false;
    public LocationRequest locationRequest;
    public com.google.android.gms.common.api.c_2 apiClient;
    public ServiceConnection serviceConnection;
    public AppState appState;
    public Context context;
    public String message = "";
    public ProgressDialog progressDialog2 = null;
    public int counter = 0;
    public String lastStatus = "0";
    public String lastOrderId = "0";

    public OrderManager driverState = null;
    public ManagementConfig carStore = null;
    public UpdateChecker dataSource = null;
    public ArrayList<Object> pendingItems = new ArrayList<>();
    public ArrayList<Object> cachedItems = new ArrayList<>();
    public ArrayList<DocumentInfo> checkItems = new ArrayList<>();

    public Messenger serviceMessenger = null;
    public final Messenger replyMessenger = new Messenger(new IncomingHandler());
    public ArrayList<Object> eventList = new ArrayList<>();
    public ArrayList<Object> extraList = new ArrayList<>();
    public TripInfo gpsData = new TripInfo();
    public int selectedIndex = 0;
    public Boolean enabled = true;

    public MainMenuAdapter listAdapter = null;
    public EquipmentAdapter equipAdapter = null;
    public ArrayList<Object> menuItems = new ArrayList<>();
    public ArrayList<Object> alertItems = new ArrayList<>();
    public ArrayList<ItemGroup> listItems = new ArrayList<>();

    public OrderDatabase dispatchManager = new OrderDatabase(this);
    public long lastUpdateTime = 0L;
    public View contentView = null;
    public View secondaryView = null;
    public TMainClassApp appInstance = null;
    public long lastUpdateTime2 = 0L;
    public int clickCount = 0;
    public int driverStatus = -1;
    public Boolean pendingFlag;
    public Handler uiHandler;
    public Handler timerHandler;
    public Thread worker;
    public AlertDialog alertDialog;
    public Handler retryHandler;
    public ProgressDialog progressDialog;
    public Handler dialogHandler;
    public AdapterView.OnItemClickListener itemClickListener;
    public AdapterView.OnItemClickListener eventItemClickListener;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public NumberPicker secondPicker;
    public DialogInterface.OnClickListener positiveListener;
    public ArrayList<StringRecord> tariffList;
    public ListView listView;
    public SeekBar.OnSeekBarChangeListener seekListener;
    public DialogInterface.OnClickListener negativeListener;
    public Boolean enterSmenOpen;
    public Timer pollTimer;
    public int counterA;
    public int counterC;
    public ProgressBar progressBar;
    public SoundPlayTask soundPlayTask;
    public String captionText;
    public Handler networkHandler;
    public DriverCallback callbackListener;
    public int accuracyLevel;
    public Pattern phonePattern;
    public SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    // Parses an XML packet received from the server and dispatches it by its "command" attribute.
    public final void runXml(String xmlSource) {

        try {
            ParserConfigurationException ep;
            SAXException es;
            IOException eio;
            Document xmlDoc;

            InputSource input = new InputSource();
            input.setCharacterStream(new StringReader(xmlSource));

            try {
                xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
            } catch (SAXException e) {
                es = e;
                es.printStackTrace();
                Log.e("iTaxi_", "Err RunXML1 " + xmlSource);
                return;
            } catch (IOException e) {
                eio = e;
                eio.printStackTrace();
                Log.e("iTaxi_", "ErrRunXML_IO1 " + xmlSource);
                return;
            } catch (ParserConfigurationException e) {
                ep = e;
                ep.printStackTrace();
                Log.e("iTaxi_", "Err RunXMLParse1 " + xmlSource);
                return;
            }


            Element rootElement = xmlDoc.getDocumentElement();
            NodeList rootNodes = rootElement.getChildNodes();
            String command = rootElement.getAttribute("command");

            if (command.equals("chat_get_msg")) {
                driverState.parseChatMessages(xmlSource);
                notifyChatFragment();
            }

            if (command.equals("chat_all_get_msg")) {
                saveStringPreference("chat_all_get_msg", xmlSource);
                notifyChatFragment();
            }

            if (command.equals("chat_pers_get_msg")) {
                saveStringPreference("chat_pers_get_msg", xmlSource);
                notifyChatFragment();
            }

            if (command.equals("apply_tariff")) {
                driverState.reloadTariffs();
            }

            int itemIndex = 0;
            StatusInfo statusData = null;

            if (command.equals("txt_msg")) {
                statusData = new StatusInfo();
                statusData.text = "" + (int) System.currentTimeMillis();
                statusData.visibility = "";
                int chatNewMsg = 0;
                itemIndex = 0;
                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);

                    if (attr.getNodeName().equals("CloseSmena")) {
                        try {
                            stopService(new Intent(this, SolratoService.class));
                        } catch (Exception e) {
                            Log.e("iTaxi_", "Error3->" + e.toString());
                        }
                        SharedPreferences.Editor preferencesEditor = getSharedPreferences("iCloud", Context.MODE_MULTI_PROCESS).edit();
                        preferencesEditor.putString("token", "");
                        preferencesEditor.apply();
                        finish();
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                    }

                    if (attr.getNodeName().equals("chat_order_new_msg")) {
                        chatNewMsg = Integer.parseInt(attr.getTextContent());
                        int messageId = Integer.parseInt(attr.getTextContent());
                        try {
                            if (messageId == 1 && driverState.currentOrder != null) {
                                String a = "";
                                if (AppConfig.format.equals("xml")) {
                                    a = "<mdv ver=\"1\" command=\"chat_get_msg\" orderid=\"" + driverState.currentOrder.details.orderId + "\"> </mdv>";
                                }
                                if (AppConfig.format.equals("json")) {
                                    a = "{ \"cmd\":\"chat_get_msg\",  \"orderid\":\"" + driverState.currentOrder.details.orderId + "\" ";
                                    a += "}";
                                }

                                Boolean asyncA = true;
                                Boolean syncA = true;
                                sendXmlToServer(a, asyncA, syncA, System.currentTimeMillis() + 15 * 1000, false);
                            }
                        } catch (Exception e) {
                            Log.e("iTaxi_", "JSON :" + e.getMessage());
                        }

                    }

                    if (attr.getNodeName().equals("ShowTime")) {
                        statusData.type = Integer.parseInt(attr.getTextContent());
                    }
                    if (attr.getNodeName().equals("SoundTime")) {
                        statusData.state = Integer.parseInt(attr.getTextContent());
                    }
                    if (attr.getNodeName().equals("TXTMessage")) {
                        String msgText = attr.getTextContent();
                        statusData.title = msgText;
                    }
                    if (attr.getNodeName().equals("MessageMode")) {
                        statusData.visibility = attr.getTextContent();
                    }
                    if (attr.getNodeName().equals("Title")) {
                        String titleText = attr.getTextContent();
                        statusData.description = titleText;
                    }
                    if (attr.getNodeName().equals("StatusTaP_ID")) {
                        driverStatus = Integer.parseInt(attr.getTextContent());
                        setDriverStatus(driverStatus);
                    }
                    if (attr.getNodeName().equals("TaximeterMode")) {
                        saveIntPref("TaximeterMode", Integer.parseInt(attr.getTextContent()));
                    }
                    if (attr.getNodeName().equals("disconnect")) {

                        SharedPreferences settings = this.getSharedPreferences("iCloud", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor preferencesEditor = settings.edit();
                        preferencesEditor.putString("token", "");
                        preferencesEditor.apply();

                        preferencesEditor = settings.edit();
                        preferencesEditor.putString("iCloudSrv", "");
                        preferencesEditor.apply();

                        Intent intent2 = new Intent(MainActivity.this, FormLogin_iCloud1.class);

                        intent2.putExtra("ParamInfo", "");
                        intent2.putExtra("HTML_TXT", "");

                        startActivityForResult(intent2, 50);

                    }

                    itemIndex++;
                }

                driverState.removeOrder("" + statusData.text);

                driverState.removeCompletedOrder(statusData.text);


                if (statusData.visibility.equals("dialog")) {
                    Bundle extras = new Bundle();
                    extras.putString("Message", statusData.title);
                    extras.putString("Title", statusData.description);
                    extras.putInt("ControlCloseButton", 1);
                    extras.putInt("chat_order_new_msg", chatNewMsg);
                    showDialog(16, extras);
                    return;
                }

                if (statusData.visibility.equals("hide")) {
                    showTitledSuccessMessage(statusData.title, statusData.description, statusData.type * 1000);
                } else {
                    driverState.queueMessage(statusData);
                }

                refreshStatus();

            }

            if (command.equals("auction_order_change")) {

                statusData = new StatusInfo();
                statusData.text = "" + (int) System.currentTimeMillis();
                statusData.visibility = "";
                itemIndex = 0;
                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);
                    if (attr.getNodeName().equals("ShowTime")) {
                        statusData.type = Integer.parseInt(attr.getTextContent());
                    }
                    if (attr.getNodeName().equals("SoundTime")) {
                        statusData.state = Integer.parseInt(attr.getTextContent());
                    }
                    if (attr.getNodeName().equals("TXTMessage")) {
                        String msgText = attr.getTextContent();
                        statusData.title = msgText;
                    }
                    if (attr.getNodeName().equals("MessageMode")) {
                        statusData.visibility = attr.getTextContent();
                    }
                    if (attr.getNodeName().equals("Title")) {
                        String titleText = attr.getTextContent();
                        statusData.description = titleText;
                    }
                    if (attr.getNodeName().equals("StatusTaP_ID")) {
                        driverStatus = Integer.parseInt(attr.getTextContent());
                        setDriverStatus(driverStatus);
                    }

                    itemIndex++;
                }
                if (!statusData.title.equals("")) {
                    if (statusData.visibility.equals("hide")) {
                        showErrorMessage(statusData.title);
                    } else {
                        driverState.queueMessage(statusData);
                    }

                }

                refreshStatus();

                int fragmentType;
                try {
                    fragmentType = getActiveFragmentType();
                } catch (Exception e) {
                    Log.e("iTaxi_", "-2 " + e.getMessage());
                    fragmentType = 0;
                }

                if (fragmentType == 1) {
                    if (driverState.currentOrder != null)
                        if (driverState.currentOrder.details.orderId.equals(rootElement.getAttribute("order_id"))) {
                            String a = "";
                            if (AppConfig.format.equals("xml")) {
                                a = "<mdv ver=\"1\" command=\"get_info_order\" OrderID=\"" + rootElement.getAttribute("order_id") + "\" />";
                            }
                            if (AppConfig.format.equals("json")) {
                                a = "{ \"cmd\":\"get_info_order\",  \"OrderID\":\"" + rootElement.getAttribute("order_id") + "\" ";
                                a += "}";
                            }

                            Boolean bool = true;
                            Boolean bool2 = true;
                            sendXmlToServer(a, bool, bool2, System.currentTimeMillis() + 15 * 1000, false);
                            driverState.playOnChangeStatusSound();
                        }
                    Log.d("iTaxi_", "SYep Auction MSG: " + rootElement.getAttribute("order_id") + " " + rootElement.getAttribute("money_taxo") + " " + rootElement.getAttribute("step_auction") + " " + rootElement.getAttribute("add_disp_money") + " " + rootElement.getAttribute("order_id"));
                }

                if (fragmentType == 4) {
                    int orderIndex = 0;
                    while (orderIndex < driverState.displayedOrders.size()) {
                        OrderPoint orderPoint = (OrderPoint) driverState.displayedOrders.get(orderIndex);
                        if (orderPoint.orderId.equals(rootElement.getAttribute("order_id"))) {
                            orderPoint.backcolorDopComment2 = ColorCompat.getColor(this, solrato.iTaxi.R.color.colorAccent);
                            orderPoint.addDopComment2 = rootElement.getAttribute("money_short_info");
                            driverState.playOnChangeStatusSound();
                            refreshFragments();
                        }

                        orderIndex++;
                    }
                }

            }


            String nodeValue = "0";

            if (command.equals("add_board_order")) {
                itemIndex = 0;
                String address = "";

                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);
                    if (attr.getNodeName().equals("OrderID")) {
                        nodeValue = attr.getTextContent();
                    }
                    if (attr.getNodeName().equals("StartAddress")) {
                        address = attr.getTextContent();
                    }
                    itemIndex++;
                }

                driverState.assignOrderId(nodeValue, address);

                counter = -1;
                refreshStatus();

                return;
            }

            if (command.equals("payment")) {
                itemIndex = 0;
                String message = "";
                String title = "";

                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);
                    if (attr.getNodeName().equals("OrderID")) {
                        Integer.parseInt(attr.getTextContent());
                    }

                    if (attr.getNodeName().equals("TXTMessage")) {
                        message = attr.getTextContent();
                    }
                    if (attr.getNodeName().equals("Title")) {
                        title = attr.getTextContent();
                    }

                    itemIndex++;
                }

                if (statusData != null) {
                    driverState.removeOrder("" + statusData.text);

                    driverState.removeCompletedOrder(statusData.text);
                }

                showTitledErrorMessage(message, title, 10000);

                return;
            }

            if (command.equals("last_archive_orders")) {
                saveStringPreference("last_archive_orders", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("last_archive_orders_n1")) {
                saveStringPreference("last_archive_orders_n1", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("last_archive_orders_n2")) {
                saveStringPreference("last_archive_orders_n2", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("history_zone_change")) {
                saveStringPreference("history_zone_change", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("get_robot_orders_sources")) {
                saveStringPreference("robot_orders_sources", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("get_main_pers_info")) {
                saveStringPreference("get_main_pers_info", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("last_finance_operation")) {
                saveStringPreference("last_finance_operation", xmlSource);
                refreshFragments();

                return;
            }

            if (command.equals("check_order")) {

                checkItems.clear();

                for (itemIndex = 0; itemIndex < rootNodes.getLength(); itemIndex++) {
                    Node attr = rootNodes.item(itemIndex);
                    DocumentInfo docInfo = new DocumentInfo();
                    docInfo.name = attr.getAttributes().getNamedItem("type").getNodeValue();
                    docInfo.subtitle = attr.getAttributes().getNamedItem("val1").getNodeValue();
                    docInfo.text = attr.getAttributes().getNamedItem("val2").getNodeValue();

                    checkItems.add(docInfo);
                }

                Bundle args = new Bundle();
                args.putInt("show_time", Integer.parseInt(rootElement.getAttribute("show_time")));

                showDialog(43, args);

                return;
            }


            if (command.equals("get_board_tarrifs")) {

                saveStringPreference("get_board_tarrifs", xmlSource);

                loadBoardTariffs();

                return;
            }

            if (command.equals("fotocontrol")) {
                saveStringPref("TaskFotoControl", xmlSource);
                counter = 10;
                refreshStatus();
                driverState.playOnChangeStatusSound();
                return;
            }

            if (command.equals("pay_webmoney_driver")) {
                itemIndex = 0;
                String url = "";

                while (itemIndex < rootNodes.getLength()) {
                    Node node = rootNodes.item(itemIndex);
                    if (node.getNodeName().equals("URL")) {
                        url = node.getTextContent();
                    }
                    itemIndex++;
                }

                Uri webpage = Uri.parse(url);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(myIntent);
            }

            if (command.equals("play_sound_dialog")) {
                Log.d("iTaxi_", "Проиграть звуковой файл");
                itemIndex = 0;
                String a = "";
                String b = "";
                String c = "0";

                while (itemIndex < rootNodes.getLength()) {
                    Node node = rootNodes.item(itemIndex);
                    if (node.getNodeName().equals("url")) {
                        b = node.getTextContent();
                    }
                    if (node.getNodeName().equals("fname")) {
                        a = node.getTextContent();
                    }
                    if (node.getNodeName().equals("load")) {
                        c = node.getTextContent();
                    }
                    if (node.getNodeName().equals("caption")) {
                        captionText = node.getTextContent();
                    }

                    itemIndex++;
                }

                soundPlayTask = new SoundPlayTask(this, networkHandler);
                soundPlayTask.execute("play_sound_dialog", b, a, c);

            }


            if (command.equals("GetRobotParam")) {
                itemIndex = 0;

                while (itemIndex < rootNodes.getLength()) {
                    Node node = rootNodes.item(itemIndex);
                    if (node.getNodeName().equals("MaxRadNearOrders")) {
                        node.getTextContent();
                    }
                    if (node.getNodeName().equals("MaxTimeNearOrders")) {
                        node.getTextContent();
                    }

                    if (node.getNodeName().equals("MaxRadNotNearOrders")) {
                        node.getTextContent();
                    }
                    if (node.getNodeName().equals("MaxTimeNotNearOrders")) {
                        node.getTextContent();
                    }
                    if (node.getNodeName().equals("MinTimeNotNearOrders")) {
                        node.getTextContent();
                    }

                    itemIndex++;
                }
            }

            if (command.equals("get_main_driver_info")) {
                itemIndex = 0;

                while (itemIndex < rootNodes.getLength()) {
                    Node node = rootNodes.item(itemIndex);

                    if (node.getNodeName().equals("MainInfoParam1")) {
                        saveStringPref("MainInfoParam1", node.getTextContent());
                    }

                    if (node.getNodeName().equals("MainInfoParam2")) {
                        saveStringPref("MainInfoParam2", node.getTextContent());
                    }

                    if (node.getNodeName().equals("MainInfoParam3")) {
                        saveStringPref("MainInfoParam3", node.getTextContent());
                    }

                    if (node.getNodeName().equals("MainInfoParam3")) {
                        saveStringPref("MainInfoParam3", node.getTextContent());
                    }

                    if (node.getNodeName().equals("TransferMoney_enabled")) {
                        saveStringPref("TransferMoney_enabled", node.getTextContent());
                    }

                    if (node.getNodeName().equals("Company")) {
                        saveStringPref("Company", node.getTextContent());
                    }

                    if (node.getNodeName().equals("Robot1")) {
                        saveStringPref("Robot1_info", node.getTextContent());
                        saveIntPref("Robot1_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                        saveIntPref("Robot1_time", Integer.parseInt(node.getAttributes().getNamedItem("t").getNodeValue()));
                        saveIntPref("Robot1_dist", Integer.parseInt(node.getAttributes().getNamedItem("d").getNodeValue()));
                    }

                    if (node.getNodeName().equals("Robot2")) {
                        saveStringPref("Robot2_info", node.getTextContent());
                        saveIntPref("Robot2_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                        saveIntPref("Robot2_time", Integer.parseInt(node.getAttributes().getNamedItem("t").getNodeValue()));
                        saveIntPref("Robot2_dist", Integer.parseInt(node.getAttributes().getNamedItem("d").getNodeValue()));
                    }

                    if (node.getNodeName().equals("Robot3")) {
                        saveStringPref("Robot3_info", node.getTextContent());
                        saveIntPref("Robot3_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                    }

                    if (node.getNodeName().equals("Robot4")) {
                        saveStringPref("Robot4_info", node.getTextContent());
                        saveIntPref("Robot4_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                        saveIntPref("Robot4_dist", Integer.parseInt(node.getAttributes().getNamedItem("d").getNodeValue()));
                        saveStringPref("Robot4_s", node.getAttributes().getNamedItem("s").getNodeValue());

                        saveFloatPref("Robot4_lng", Float.parseFloat(node.getAttributes().getNamedItem("lng").getNodeValue()));
                        saveFloatPref("Robot4_lat", Float.parseFloat(node.getAttributes().getNamedItem("lat").getNodeValue()));

                        saveIntPref("Robot4_len", Integer.parseInt(node.getAttributes().getNamedItem("l").getNodeValue()));
                        saveStringPref("Robot4_t", node.getAttributes().getNamedItem("t").getNodeValue());
                    }

                    if (node.getNodeName().equals("Robot5")) {
                        saveStringPref("Robot5_info", node.getTextContent());
                        saveIntPref("Robot5_enabled", Integer.parseInt(node.getAttributes().getNamedItem("enable").getNodeValue()));
                        saveIntPref("Robot5_dist", Integer.parseInt(node.getAttributes().getNamedItem("d").getNodeValue()));
                        saveStringPref("Robot5_s", node.getAttributes().getNamedItem("s").getNodeValue());

                        saveFloatPref("Robot5_lng", Float.parseFloat(node.getAttributes().getNamedItem("lng").getNodeValue()));
                        saveFloatPref("Robot5_lat", Float.parseFloat(node.getAttributes().getNamedItem("lat").getNodeValue()));
                    }

                    if (node.getNodeName().equals("Pers")) {
                        String a = "";

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                        saveStringPref("DisEdit", "" + node.getAttributes().getNamedItem("DisEdit").getNodeValue());

                        if (!prefs.getString("PersUUID", "").equals(node.getAttributes().getNamedItem("UUID").getNodeValue())) {
                            if (node.getAttributes().getNamedItem("UUID").getNodeValue().equals("")) {
                                saveStringPref("PersUUID", "");
                                saveStringPref("PhotoLastCh", "");
                                saveStringPref("PhotoDriver", "");
                            } else {
                                if (AppConfig.format.equals("xml")) {
                                    a = "<mdv ver=\"1\" command=\"get_photo_profile\" />";
                                }
                                if (AppConfig.format.equals("json")) {
                                    a = "{ \"cmd\":\"get_photo_profile\" }";
                                }
                                Boolean bool = true;
                                Boolean bool2 = true;
                                sendXmlToServer(a, bool, bool2, System.currentTimeMillis() + 15 * 1000, false);
                            }
                        } else {
                            if (!prefs.getString("PhotoLastCh", "").equals(node.getAttributes().getNamedItem("PhotoLastCh").getNodeValue())) {
                                if (node.getAttributes().getNamedItem("PhotoLastCh").getNodeValue().equals("")) {
                                    saveStringPref("PersUUID", "");
                                    saveStringPref("PhotoLastCh", "");
                                    saveStringPref("PhotoDriver", "");
                                } else {
                                    if (AppConfig.format.equals("xml")) {
                                        a = "<mdv ver=\"1\" command=\"get_photo_profile\" />";
                                    }
                                    if (AppConfig.format.equals("json")) {
                                        a = "{ \"cmd\":\"get_photo_profile\" }";
                                    }
                                    Boolean bool = true;
                                    Boolean bool2 = true;
                                    sendXmlToServer(a, bool, bool2, System.currentTimeMillis() + 15 * 1000, false);
                                }
                            }
                        }

                    }

                    itemIndex++;
                }

                updateUserInfo();
                refreshFragments();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }

            if (command.equals("get_photo_profile")) {
                int photoIndex = 0;

                while (photoIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(photoIndex);

                    saveStringPref("PersUUID", "" + attr.getAttributes().getNamedItem("UUID").getNodeValue());
                    saveStringPref("PhotoLastCh", "" + attr.getAttributes().getNamedItem("PhotoLastCh").getNodeValue());
                    saveStringPref("PhotoDriver", attr.getTextContent());
                    updateUserInfo();

                    photoIndex++;
                }
            }

            if (command.equals("list_order")) {
                try {
                    Boolean hasNewItems = false;
                    accuracyLevel = 0;
                    if (driverState.parseOrdersXml(rootElement)) {
                        driverState.playNewOrderSound();
                        hasNewItems = true;
                    }
                    if (carStore.silentRefresh == 0 && !hasNewItems) {
                        driverState.playOnChangeStatusSound();
                    }
                    refreshFragments();
                    accuracyLevel = 0;
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка ListOrder " + e.getMessage());
                }
            }

            if (command.equals("list_zones")) {
                accuracyLevel = 0;
                driverState.parseZones(rootElement);

                if (carStore.silentRefresh == 0) {
                    driverState.playOnChangeStatusSound();
                }

                refreshFragments();
                accuracyLevel = 0;
            }

            if (command.equals("photo_control")) {
            }

            if (command.equals("update_request")) {

                if (rootElement.getAttribute("type").equals("pre_end_order")) {
                    OrderInfo order = driverState.findOrder(rootElement.getAttribute("orderid"));
                    if (order != null) {
                        driverState.playOnChangeStatusSound();
                        order.details.stops.get(Integer.parseInt(rootElement.getAttribute("num")) - 1).stopEnd = 1;

                        driverState.refresh();
                    }
                }

            }

            if (command.equals("info_order")) {
                Log.d("iTaxi_", "Income packet - InfoOrder");
                OrderData2 jobInfo = new OrderData2();
                jobInfo.equipment = new ArrayList<>();
                jobInfo.accounts = new ArrayList<>();

                String tag = "";
                for (itemIndex = 0; itemIndex < rootNodes.getLength(); itemIndex++) {
                    try {
                        Node attr = rootNodes.item(itemIndex);
                        tag = attr.getNodeName();
                        if (attr.getNodeName().equals("Order")) {
                            jobInfo.orderId = attr.getAttributes().getNamedItem("ID").getNodeValue();
                        }

                        if (attr.getNodeName().equals("ShowTime")) {
                            jobInfo.showTime = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("SoundTime")) {
                            jobInfo.soundTime = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("TXTMessage")) {
                            jobInfo.txtMessage = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("trf_info")) {
                            driverState.reloadTariffs();
                        }

                        if (attr.getNodeName().equals("Start")) {
                            jobInfo.startAddress = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("start_region")) {
                            jobInfo.startRegion = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("start_admin_region")) {
                            jobInfo.startAdminRegion = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("TypeExtOrder")) {
                            jobInfo.typeExtOrder = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("Stop")) {
                            jobInfo.stopAddress = attr.getTextContent();
                            try {
                                jobInfo.buyStopAddr = Integer.parseInt(attr.getAttributes().getNamedItem("BuyStopAddr").getNodeValue());
                                jobInfo.buyStopAddrInfo = attr.getAttributes().getNamedItem("BuyStopAddrInfo").getNodeValue();
                            } catch (Exception e) {
                                jobInfo.buyStopAddr = 0;
                            }
                        }

                        if (attr.getNodeName().equals("Comment")) {
                            jobInfo.comment = attr.getTextContent();
                        }
                        if (attr.getNodeName().equals("PatternCheck")) {
                            jobInfo.patternCheck = attr.getTextContent();
                        }
                        if (attr.getNodeName().equals("Auction")) {
                            jobInfo.auctionEnabled = Integer.parseInt(attr.getAttributes().getNamedItem("enable").getNodeValue());
                            jobInfo.auctionStep = Float.parseFloat(attr.getAttributes().getNamedItem("Step").getNodeValue());
                            jobInfo.auctionMinMoney = Float.parseFloat(attr.getAttributes().getNamedItem("MinMoney").getNodeValue());
                            jobInfo.auctionMoney = Float.parseFloat(attr.getAttributes().getNamedItem("Auction_money").getNodeValue());
                        }

                        if (attr.getNodeName().equals("Chat")) {
                            jobInfo.chatEnabled = Integer.parseInt(attr.getAttributes().getNamedItem("enable").getNodeValue());
                        }

                        if (attr.getNodeName().equals("Subvention")) {
                            jobInfo.subventionMoney = Double.parseDouble(attr.getAttributes().getNamedItem("money").getNodeValue());
                            jobInfo.subventionColor = Integer.parseInt(attr.getAttributes().getNamedItem("color").getNodeValue());
                        }


                        if (attr.getNodeName().equals("add_money_client")) {
                            jobInfo.addMoneyClient = Double.parseDouble(attr.getAttributes().getNamedItem("money").getNodeValue());
                            jobInfo.addMoneyClientColor = Integer.parseInt(attr.getAttributes().getNamedItem("color").getNodeValue());
                        }

                        if (attr.getNodeName().equals("DistOrder")) {
                            jobInfo.distOrder = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("check_print")) {
                            jobInfo.checkPrint = Integer.parseInt(attr.getAttributes().getNamedItem("print").getNodeValue());
                            jobInfo.checkTimeWait = Integer.parseInt(attr.getAttributes().getNamedItem("time_wait").getNodeValue());

                        }

                        if (attr.getNodeName().equals("Tariff_ID")) {
                            jobInfo.tariffId = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("TypePay_ID")) {
                            jobInfo.typePayId = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("MixTypePay")) {
                            jobInfo.moneyPayId1 = Double.parseDouble(attr.getAttributes().getNamedItem("Money_PayID1").getNodeValue());
                            jobInfo.moneyPayId2 = Double.parseDouble(attr.getAttributes().getNamedItem("Money_PayID2").getNodeValue());
                            jobInfo.typePayId1 = Integer.parseInt(attr.getAttributes().getNamedItem("TypePayID1").getNodeValue());
                            jobInfo.typePayId2 = Integer.parseInt(attr.getAttributes().getNamedItem("TypePayID2").getNodeValue());
                        }

                        if (attr.getNodeName().equals("LatStart")) {
                            jobInfo.latStart = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("Is_sign_user")) {
                            jobInfo.isSignUser = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("Is_sign_user_header")) {
                            jobInfo.isSignUserHeader = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("ClientPayViaMobileAppl")) {
                            jobInfo.clientPayViaMobileAppl = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("HideLastTimePodachi")) {
                            jobInfo.hideLastTimePodachi = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("WhoPayCard")) {
                            jobInfo.whoPayCard = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("WaitPayCard")) {
                            jobInfo.waitPayCard = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("TextTrf")) {
                            jobInfo.textTrf = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("PhoneClient")) {
                            jobInfo.phoneClient = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("PhoneDisp")) {
                            jobInfo.phoneDisp = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("PlanNumFlights")) {
                            jobInfo.planNumFlights = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("ShowTaxometr")) {
                            jobInfo.showTaxometr = Integer.parseInt(attr.getTextContent());
                        }
                        if (attr.getNodeName().equals("LongStart")) {
                            jobInfo.longStart = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("name_client")) {
                            jobInfo.nameClient = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("good_order")) {
                            jobInfo.goodOrder = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("bad_order")) {
                            jobInfo.badOrder = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("url")) {
                            jobInfo.url = attr.getTextContent();
                        }

                        if (attr.getNodeName().equals("LatStop")) {
                            jobInfo.latStop = Double.parseDouble(attr.getTextContent());
                        }
                        if (attr.getNodeName().equals("LongStop")) {
                            jobInfo.longStop = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("End_adrs")) {
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);
                                try {
                                    AddressPoint adr = new AddressPoint();
                                    adr.id = Integer.parseInt(attr2.getAttributes().getNamedItem("id").getNodeValue());
                                    adr.ord = Integer.parseInt(attr2.getAttributes().getNamedItem("ord").getNodeValue());

                                    adr.isControlAdr = Integer.parseInt(attr2.getAttributes().getNamedItem("is_control_adr").getNodeValue());
                                    adr.timeAlert = Integer.parseInt(attr2.getAttributes().getNamedItem("time_alert").getNodeValue());
                                    adr.stopEnd = Integer.parseInt(attr2.getAttributes().getNamedItem("stop_end").getNodeValue());
                                    adr.homeId = Integer.parseInt(attr2.getAttributes().getNamedItem("home_id").getNodeValue());

                                    adr.lat = Double.parseDouble(attr2.getAttributes().getNamedItem("lat").getNodeValue());
                                    adr.lng = Double.parseDouble(attr2.getAttributes().getNamedItem("long").getNodeValue());
                                    adr.radiusControl = Double.parseDouble(attr2.getAttributes().getNamedItem("radius_control").getNodeValue());

                                    adr.region = attr2.getAttributes().getNamedItem("region").getNodeValue();
                                    adr.adminRegion = attr2.getAttributes().getNamedItem("admin_region").getNodeValue();
                                    adr.street = attr2.getAttributes().getNamedItem("street").getNodeValue();
                                    adr.home = attr2.getAttributes().getNamedItem("home").getNodeValue();
                                    adr.fullAddress = attr2.getAttributes().getNamedItem("full_adr").getNodeValue();
                                    adr.text = attr2.getTextContent();
                                    jobInfo.stops.add(adr);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load End_adrs: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("EQP_Active")) {
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);
                                try {
                                    TariffInfo tariffInfo = new TariffInfo();
                                    tariffInfo.id = Integer.parseInt(attr2.getAttributes().getNamedItem("ID").getNodeValue());
                                    tariffInfo.name = attr2.getAttributes().getNamedItem("Name").getNodeValue();
                                    tariffInfo.money = Double.parseDouble(attr2.getAttributes().getNamedItem("Money").getNodeValue());
                                    tariffInfo.tableInfo = attr2.getAttributes().getNamedItem("TableInfo").getNodeValue();
                                    tariffInfo.active = 1;
                                    tariffInfo.count = 1;
                                    tariffInfo.isTableClientInfo = Integer.parseInt(attr2.getAttributes().getNamedItem("is_TableClientInfo").getNodeValue());
                                    jobInfo.equipment.add(tariffInfo);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load EQP_Active: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("Accounts")) {
                            jobInfo.accounts.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    AccountInfo accountInfo = new AccountInfo();
                                    accountInfo.typePayId = Integer.parseInt(attr2.getAttributes().getNamedItem("TypePay_ID").getNodeValue());
                                    accountInfo.balance = Double.parseDouble(attr2.getAttributes().getNamedItem("Balance").getNodeValue());
                                    accountInfo.limitBalance = Double.parseDouble(attr2.getAttributes().getNamedItem("LimitBalance").getNodeValue());
                                    accountInfo.comment = attr2.getAttributes().getNamedItem("Comment").getNodeValue();
                                    accountInfo.id = attr2.getAttributes().getNamedItem("ID").getNodeValue();
                                    jobInfo.accounts.add(accountInfo);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load Accounts: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("OrderCalcAddButtonList")) {
                            jobInfo.calcButtons.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    LabelInfo labelInfo = new LabelInfo();
                                    labelInfo.name = attr2.getAttributes().getNamedItem("Name").getNodeValue();
                                    labelInfo.iconName = attr2.getAttributes().getNamedItem("IconName").getNodeValue();
                                    labelInfo.text = attr2.getTextContent();

                                    jobInfo.calcButtons.add(labelInfo);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load OrderCalcAddButtonList: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("Events")) {
                            eventList.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    OrderRecord orderRecord = new OrderRecord();
                                    orderRecord.name = attr2.getAttributes().getNamedItem("Name").getNodeValue();
                                    orderRecord.nameIcon = attr2.getAttributes().getNamedItem("NameIcon").getNodeValue();
                                    orderRecord.resultCode = Integer.parseInt(attr2.getAttributes().getNamedItem("ResultCode").getNodeValue());
                                    try {
                                        orderRecord.value = Integer.parseInt(attr2.getAttributes().getNamedItem("Val").getNodeValue());
                                    } catch (Exception ex) {
                                    }

                                    eventList.add(orderRecord);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load Events: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("ControlStatus")) {
                            jobInfo.controlStatuses.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    TariffData tariffData = new TariffData();

                                    tariffData.status = Integer.parseInt(attr2.getAttributes().getNamedItem("s").getNodeValue());
                                    tariffData.lat = Double.parseDouble(attr2.getAttributes().getNamedItem("lat").getNodeValue());
                                    tariffData.lng = Double.parseDouble(attr2.getAttributes().getNamedItem("lng").getNodeValue());
                                    tariffData.radius = Double.parseDouble(attr2.getAttributes().getNamedItem("r").getNodeValue());
                                    tariffData.controlExit = Integer.parseInt(attr2.getAttributes().getNamedItem("ContolExit").getNodeValue());


                                    jobInfo.controlStatuses.add(tariffData);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load ControlStatus: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("ISMTS")) {
                            jobInfo.statusTransitions.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                Node attr2 = attr.getChildNodes().item(i);

                                try {
                                    MenuNode menuNode = new MenuNode();

                                    menuNode.id = Integer.parseInt(attr2.getAttributes().getNamedItem("ID").getNodeValue());
                                    menuNode.statusId = Integer.parseInt(attr2.getAttributes().getNamedItem("StatusID").getNodeValue());
                                    menuNode.toStatusId = Integer.parseInt(attr2.getAttributes().getNamedItem("ToStatusID").getNodeValue());
                                    menuNode.buttonPos = Integer.parseInt(attr2.getAttributes().getNamedItem("ButtonPos").getNodeValue());
                                    menuNode.text = attr.getChildNodes().item(i).getTextContent();

                                    for (int j = 0; j < attr2.getChildNodes().getLength(); j++) {
                                        MenuNode menuNodeChild = new MenuNode();

                                        menuNodeChild.id = Integer.parseInt(attr2.getChildNodes().item(j).getAttributes().getNamedItem("ID").getNodeValue());
                                        menuNodeChild.statusId = Integer.parseInt(attr2.getChildNodes().item(j).getAttributes().getNamedItem("StatusID").getNodeValue());
                                        menuNodeChild.toStatusId = Integer.parseInt(attr2.getChildNodes().item(j).getAttributes().getNamedItem("ToStatusID").getNodeValue());
                                        menuNodeChild.buttonPos = Integer.parseInt(attr2.getChildNodes().item(j).getAttributes().getNamedItem("ButtonPos").getNodeValue());
                                        menuNodeChild.text = attr2.getChildNodes().item(j).getTextContent();

                                        menuNode.children.add(menuNodeChild);
                                    }

                                    jobInfo.statusTransitions.add(menuNode);
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load ISMTS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("DSC_Active")) {
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                attr.getChildNodes().item(i);
                            }
                        }

                        if (attr.getNodeName().equals("DCBS")) {
                            jobInfo.dcbsList.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.dcbsList.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load DCBS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("HTPBS")) {
                            jobInfo.htpbsList.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.htpbsList.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load HTPBS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("HMPTS")) {
                            jobInfo.hmptsList.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.hmptsList.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load HMPTS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("HEATS")) {
                            jobInfo.heatsList.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.heatsList.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load HEATS: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("SPCMT")) {
                            jobInfo.spcmtList.clear();
                            for (int i = 0; i < attr.getChildNodes().getLength(); i++) {
                                try {
                                    Node attr2 = attr.getChildNodes().item(i);
                                    jobInfo.spcmtList.add(Integer.parseInt(attr2.getTextContent()));
                                } catch (Exception e) {
                                    Log.e("iTaxi_", "Ошибка load SPCMT: " + e.getMessage());
                                }
                            }
                        }

                        if (attr.getNodeName().equals("TimePodachi")) {
                            try {
                                jobInfo.timePodachi = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(attr.getTextContent()).getTime();

                                jobInfo.timePodachiBase = jobInfo.timePodachi;
                                jobInfo.timePodachiLast = jobInfo.timePodachi;
                            } catch (DOMException e) {
                                Log.e("iTaxi_", "Error TimePodachi:" + e.getMessage());
                            } catch (ParseException e) {
                                Log.e("iTaxi_", "Error2 TimePodachi:" + e.getMessage());
                            }
                        }

                        if (attr.getNodeName().equals("Is_NearOrder")) {
                            jobInfo.isNearOrder = Integer.parseInt(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("MinMoney")) {
                            jobInfo.minMoney = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("PreCalcMoney")) {
                            jobInfo.preCalcMoney = Double.parseDouble(attr.getTextContent());
                            jobInfo.preCalcMoneyBase = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("FixMoney")) {
                            jobInfo.fixMoney = 1;
                            jobInfo.minMoney = Double.parseDouble(attr.getTextContent());
                        }

                        if (attr.getNodeName().equals("Status")) {
                            jobInfo.status = Integer.parseInt(attr.getTextContent());
                            if (jobInfo.status == 9) {
                                jobInfo.isDialed = true;
                                jobInfo.timeDial = System.currentTimeMillis();
                                jobInfo.status = 3;
                            } else {
                                jobInfo.isDialed = false;
                            }
                            counter = -1;
                        }

                        if (attr.getNodeName().equals("TimeDial")) {
                            try {
                                jobInfo.timeDial = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(attr.getTextContent()).getTime();

                                jobInfo.isDialed = true;
                            } catch (DOMException e) {
                                Log.e("iTaxi_", "Error TimeDial:" + e.getMessage());
                            } catch (ParseException e) {
                                Log.e("iTaxi_", "Error2 TimeDial:" + e.getMessage());
                            }
                        }

                        if (attr.getNodeName().equals("conf")) {
                            Bundle args = new Bundle();

                            args.putString("TxtMsg", attr.getTextContent());
                            args.putString("ID", jobInfo.orderId);
                            args.putInt("WaitTime", Integer.parseInt(attr.getAttributes().getNamedItem("time").getNodeValue()));

                            showDialog(35, args);
                        }
                    } catch (Exception e) {
                        Log.e("iTaxi_", "InfoOrder: " + tag + " " + e.getMessage());
                    }
                }


                counter = -1;

                driverState.upsertJob(jobInfo);

                bringToFront();
                refreshStatus();

                Log.d("iTaxi_", "InfoOrder is loaded");

                int shfIndex = driverState.getOrderTagInt("<SHF ", jobInfo.orderId);
                if (shfIndex > 0) {
                    Bundle args = new Bundle();

                    args.putString("Label", "");
                    args.putString("ID", jobInfo.orderId);
                    args.putInt("Command", shfIndex);
                    showDialog(7, args);
                }

                Log.d("iTaxi_", "InfoOrder is loaded2");

                if (eventList.size() > 0) {
                    showDialog(23);
                }

                Log.d("iTaxi_", "InfoOrder is loaded3");

            }

            if (command.equals("SmenaParam")) {
                itemIndex = 0;
                int reason = Integer.parseInt(rootElement.getAttributes().getNamedItem("TypeStartSmena").getNodeValue());
                try {
                    Integer.parseInt(rootElement.getAttributes().getNamedItem("SetMil").getNodeValue());
                } catch (Exception e) {

                }

                try {
                    Integer.parseInt(rootElement.getAttributes().getNamedItem("GetMil").getNodeValue());
                } catch (Exception e) {

                }
                LabelEntry smenaInfo = null;
                try {
                    driverState.history.clear();

                    while (itemIndex < rootNodes.getLength()) {
                        Node attr = rootNodes.item(itemIndex);
                        if (attr.getNodeName().equals("Smena")) {
                            smenaInfo = new LabelEntry();
                            smenaInfo.code = Integer.parseInt(attr.getAttributes().getNamedItem("ID").getNodeValue());
                            Integer.parseInt(attr.getAttributes().getNamedItem("Active").getNodeValue());

                            smenaInfo.label = attr.getAttributes().getNamedItem("InfoCar").getNodeValue().replace("\\n", "\n");

                            driverState.history.add(smenaInfo);
                        }
                        itemIndex++;
                    }

                    if (reason == 1) {
                        startEnterSmenForm("1", "", "1", "0");
                    }


                    if (reason == 2) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Label", smenaInfo.label);
                        bundle.putInt("ID", smenaInfo.code);
                        bundle.putInt("Command", 1);

                        showDialog(14, bundle);
                    }

                    if (reason == 3) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Label", smenaInfo.label);
                        bundle.putInt("ID", 0);
                        bundle.putInt("Command", 1);

                        showDialog(11, bundle);
                    }

                    if (reason == 4) {
                        Bundle bundle = new Bundle();
                        bundle.putString("Label", smenaInfo.label);
                        bundle.putInt("ID", 0);
                        bundle.putInt("Command", 1);

                        showDialog(12, bundle);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e, android.support.v4.media.b_2.a("Ошибка RunXML>: "), "iTaxi_");
                }

                return;
            }

            if (command.equals("set_order_status")) {
                itemIndex = 0;
                String orderId = "0";
                String message = "";
                String errorTitle = "";
                int statusInt = 0;
                int returnCode = 0;
                int timeoutSeconds = 0;

                while (itemIndex < rootNodes.getLength()) {
                    Node attr = rootNodes.item(itemIndex);
                    if (attr.getNodeName().equals("order_id")) {
                        orderId = attr.getTextContent();
                    }

                    if (attr.getNodeName().equals("status")) {
                        nodeValue = attr.getTextContent();
                        statusInt = Integer.parseInt(nodeValue);
                    }

                    if (attr.getNodeName().equals("ret_code")) {
                        nodeValue = attr.getTextContent();
                        returnCode = Integer.parseInt(nodeValue);
                    }

                    if (attr.getNodeName().equals("ShowTime")) {
                        nodeValue = attr.getTextContent();
                        timeoutSeconds = Integer.parseInt(nodeValue);
                    }

                    if (attr.getNodeName().equals("SoundTime")) {
                        nodeValue = attr.getTextContent();
                        Integer.parseInt(nodeValue);
                    }

                    if (attr.getNodeName().equals("TXTMessage")) {
                        message = attr.getTextContent();
                    }

                    if (attr.getNodeName().equals("Title")) {
                        errorTitle = attr.getTextContent();
                    }

                    itemIndex++;
                }

                if (!message.equals("")) {
                    counter = 0;
                    showTitledErrorMessage(message, errorTitle, timeoutSeconds * 1000);
                }

                driverState.setOrderTimeout(orderId, -10);
                if (returnCode == 1) {
                    driverState.updateOrderState(orderId, statusInt);

                    counter = -1;
                }

                return;
            }

            if (command.equals("confirm_offer_order")) {
                try {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    itemIndex = 0;

                    NodeList rootNodes4 = rootElement.getChildNodes();
                    OrderPoint orderPoint = null;
                    while (itemIndex < rootNodes4.getLength()) {
                        Node attr = rootNodes4.item(itemIndex);

                        if (attr.getNodeName().equals("Order")) {
                            OrderPoint order = new OrderPoint();
                            orderPoint = order;
                            orderPoint.orderId = attr.getAttributes().getNamedItem("ID").getNodeValue();
                            orderPoint.orderInfo = attr.getAttributes().getNamedItem("OrderInfo").getNodeValue();

                            try {
                                orderPoint.comment = attr.getAttributes().getNamedItem("Comment").getNodeValue();
                            } catch (Exception e) {
                            }

                            orderPoint.nearestTime = Integer.parseInt(attr.getAttributes().getNamedItem("NearestTime").getNodeValue());

                            try {
                                orderPoint.timePodachi = dateFormatter.parse(attr.getAttributes().getNamedItem("TimePodachi").getNodeValue()).getTime();
                            } catch (DOMException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            orderPoint.lat = Float.parseFloat(attr.getAttributes().getNamedItem("Lat").getNodeValue());
                            orderPoint.lng = Float.parseFloat(attr.getAttributes().getNamedItem("Long").getNodeValue());
                            orderPoint.locationTime = 0L;

                            try {
                                orderPoint.shortInfoParam1 = attr.getAttributes().getNamedItem("short_info_param1").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.shortInfoParam2 = attr.getAttributes().getNamedItem("short_info_param2").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.shortInfoParam3 = attr.getAttributes().getNamedItem("short_info_param3").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.nameClient = attr.getAttributes().getNamedItem("name_client").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.url = attr.getAttributes().getNamedItem("url").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.goodOrder = attr.getAttributes().getNamedItem("good_order").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.badOrder = attr.getAttributes().getNamedItem("bad_order").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.endOrder = attr.getAttributes().getNamedItem("end_order").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                attr.getAttributes().getNamedItem("sys_name_pay").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.backcolorParam1 = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_param1").getNodeValue());
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.backcolorParam2 = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_param2").getNodeValue());
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.backcolorParam3 = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_param3").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.backcolorDopComment1 = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_dop_comment1").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.backcolorDopComment2 = Integer.parseInt(attr.getAttributes().getNamedItem("backcolor_dop_comment2").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.addDopComment1 = attr.getAttributes().getNamedItem("add_dop_comment1").getNodeValue();
                            } catch (Exception e) {
                            }
                            try {
                                orderPoint.addDopComment2 = attr.getAttributes().getNamedItem("add_dop_comment2").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.bkgColor = Integer.parseInt(attr.getAttributes().getNamedItem("bkg_color").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.multiAddr = Integer.parseInt(attr.getAttributes().getNamedItem("multi_addr").getNodeValue());
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.isDisable = Integer.parseInt(attr.getAttributes().getNamedItem("is_disable").getNodeValue());
                            } catch (Exception e) {
                                orderPoint.isDisable = 1;
                            }

                            try {
                                orderPoint.addDopComment2_1 = attr.getAttributes().getNamedItem("add_dop_comment2_1").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.addDopComment2_2 = attr.getAttributes().getNamedItem("add_dop_comment2_2").getNodeValue();
                            } catch (Exception e) {
                            }

                            try {
                                orderPoint.moneyOffer = attr.getAttributes().getNamedItem("money_offer").getNodeValue();
                            } catch (Exception e) {
                            }

                        }
                        itemIndex++;
                    }

                    if (orderPoint != null) {
                        Bundle args = new Bundle();
                        args.putString("OrderID", orderPoint.orderId);
                        args.putLong("TimePodachi", orderPoint.timePodachi);
                        args.putInt("NearestTime", orderPoint.nearestTime);
                        args.putInt("TypePay", 0);
                        args.putString("ShortTypePay", "");
                        args.putString("TimeInfo", orderPoint.timeInfo);
                        args.putString("Status", orderPoint.status);
                        args.putString("InfoOrder", orderPoint.orderInfo);
                        args.putString("Comment", orderPoint.comment);
                        args.putString("short_info_param1", orderPoint.shortInfoParam1);
                        args.putInt("backcolor_param1", orderPoint.backcolorParam1);
                        args.putString("short_info_param2", orderPoint.shortInfoParam2);
                        args.putInt("backcolor_param2", orderPoint.backcolorParam2);
                        args.putString("short_info_param3", orderPoint.shortInfoParam3);
                        args.putInt("backcolor_param3", orderPoint.backcolorParam3);

                        args.putInt("multi_addr", orderPoint.multiAddr);
                        args.putString("money_offer", orderPoint.moneyOffer);
                        args.putString("add_dop_comment1", orderPoint.addDopComment1);
                        args.putString("add_dop_comment2", orderPoint.addDopComment2);
                        args.putString("add_dop_comment2_1", orderPoint.addDopComment2_1);
                        args.putString("add_dop_comment2_2", orderPoint.addDopComment2_2);
                        args.putString("TimeInfo", orderPoint.timeInfo);
                        args.putString("end_order", orderPoint.endOrder);
                        showDialog(46, args);

                        driverState.playNewOrderSound();
                    }
                } catch (Exception e) {
                    Log.e("iTaxi_", "Ошибка confirm_offer_order: " + e.getMessage());
                }
                return;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, android.support.v4.media.b_2.a("Ошибка RunXML>: "), "iTaxi_");
        }
    }

}
