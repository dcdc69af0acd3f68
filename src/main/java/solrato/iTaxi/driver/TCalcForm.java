/*
 * Runs the end-of-order payment screen. It shows the order sum, lets it be typed on a keypad in
 * the editable modes, and splits it between two pay types through two text fields and a seek bar
 * that keep each other in step. It binds to SolratoService and talks to it through Messengers:
 * outgoing XML or JSON packets leave through sendPacketToServer, and replies and order updates
 * come back to ServerMessageHandler, which reloads the order from OrderManager, shows result
 * dialogs and may mark the order closed. Most choices (receipt form, extra services, pay type,
 * payment method) are managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
 * The screen ends with result code 2, and Pay is true in the result only when closeOrder builds
 * it.
 */
package solrato.iTaxi.driver;

import android.util.Base64;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import solrato.iTaxi.R;

import app.lifecycle.ByteCodec;

import app.taxi.AppConfig;
import app.taxi.EmptyStub;
import app.taxi.CodeMessage;
import app.taxi.ConfigEntry;
import app.taxi.OrderDatabase;
import app.taxi.LabelInfo;
import app.taxi.LocaleContextWrapper;
import app.taxi.ManagementConfig;
import app.taxi.OrderData;
import app.taxi.OrderInfo;
import app.taxi.PrintReceiptThread;
import app.taxi.ServiceItem;
import app.taxi.TariffInfo;
import app.taxi.TimeUtil;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TCalcForm extends AppCompatActivity {
    /**
     * Started whenever wait dialog 5 is built or shown. After timeoutSeconds it cancels that
     * dialog on the timer's own thread and clears itself. onBackPressed cancels it early.
     */
    public Timer closeTimer = null;
    /**
     * In seconds. The timers multiply it by 1000, so 30 gives a 30000 ms schedule delay.
     */
    public int timeoutSeconds = 30; // 30 sec
    /**
     * The sum as text and the only source for parseAmount. Keypad input, validateMoney's cap and
     * the main display's text watcher all write here, and the keypad treats "0" as empty.
     */
    public String amountText = "0";
    /**
     * The order cost, taken from the intent's "Money" or from the receipt. In edit mode 3 the Pay
     * button refuses any typed sum below it and puts it back.
     */
    public double orderMoney = 0;
    /**
     * Upper bound for the typed sum. onCreate replaces this default with the intent's
     * "MaxLimitPay", and getDouble yields 0 when that extra is absent.
     */
    public double maxLimitPay = 100000;
    /**
     * Sum-entry mode. Keypad edits take effect only in 1 and 3, mode 3 also makes orderMoney a
     * floor, and mode 2 locks the split fields. Set from "TypeEditMoney" and later from
     * getTariffIndex.
     */
    public int editMode = 0;
    /**
     * -1 means unset for both. closeOrder and the external-app path add "BSO_ID=" and
     * "TypePay_ID=" entries to marginDetailInfo only for values other than -1.
     */
    public int bsoId = -1, typePayId = -1;
    public String tariffId = "0";
    /**
     * Preset amounts of the two parts of a split pay type. configScreen writes them into the two
     * fields unless the sum is below the first part.
     */
    public double moneyPayId1 = 0, moneyPayId2 = 0;
    /**
     * Pipe-separated detail record that goes back with the result and out in every packet;
     * closeOrder prepends entries to it.
     */
    public String marginDetailInfo = "";
    public String patternCheck = "";
    /**
     * Both are taken from the application object in onCreate. Everything else reads orders, pay
     * types and receipt data through database, so they must be set before configScreen or any
     * dialog runs.
     */
    public ManagementConfig dataHelper = null;
    public OrderManager database = null;
    public String orderId = "0";
    private Bundle b = new Bundle();
    /**
     * Empty result intent, handed back when onCreate finishes at once for an incoming action.
     */
    public Intent res = new Intent();
    /**
     * Sent as replyTo when the service connects, so replies and order updates arrive in
     * ServerMessageHandler. That handler is created with the activity, so it runs on the main
     * thread.
     */
    public final Messenger mMessenger = new Messenger(new ServerMessageHandler());
    /**
     * Null until onServiceConnected. sendPacketToServer and setFlagCurr only log or return while
     * it is null, so packets sent before the bind completes are dropped.
     */
    public Messenger mService = null;
    /**
     * Taken from the bt1 and bt2 nodes of a before_close_order_n1 reply. onPrepareDialog shows
     * dialog 17's repeat and change-pay-type buttons only when the matching value is 1.
     */
    public int button1State = 0, button2State = 0;

    /**
     * Заказ закрыт если closeFlag=1
     */
    public int closeFlag = 0;
    /**
     * Read from the "iTaxi" preferences. Any value but 0 blanks and disables the first bottom
     * button, so its cost-detail action (id 13) cannot be reached.
     */
    public int hideInfoButton = 0;

    /**
     * 1 - можно отправлять пакет на сервер
     */
    public int readyFlag = 1;

    /**
     * Reloads the sum, edit mode and both detail texts from the order's receipt and repaints only
     * the main display. Callers that also need the split fields redrawn call configScreen after
     * it.
     */
    public final void refreshMoneyOrder() {
        Log.d("iTaxi_CalcForm", "Start RefreshMoneyOrder");
        // Receipt fields carry other data here: distance holds the sum, code the margin details
        // and address the cost details, matching how the 4000 update stores them.
        OrderData details = database.buildReceipt(orderId);
        editMode = database.getTariffIndex(orderId);
        orderMoney = details.distance;
        amountText = Double.toString(orderMoney);
        marginDetailInfo = details.code;
        detailOrderCostInfo = details.address;
        refreshMainDisplay();
    }

    /**
     * Wraps a prepared XML or JSON text in a what=1, arg1=21 message with the callback and
     * time-control flags and a MaxWaitTime that each caller derives from TimeUtil. Send failures
     * are only logged and the return value is always 0, so callers cannot learn whether the packet
     * left.
     */
    public final int sendPacketToServer(String XML, Boolean callBackInfo, Boolean controlTimeSend, long MaxWaitTime, Boolean IS_Last_Send_Packets) {

        String Ret = "";
        if (mService == null) {
            Ret = "Error SendPacketToServer mService is null";

        } else {
            Log.d("iTaxi_CalcForm", "Start SendPacketToServer");

            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = 21;
            msg.arg2 = 0;
            Bundle b = new Bundle();
            b.putString("XML", XML);
            b.putBoolean("CallBackInfo", callBackInfo);
            b.putBoolean("ControlTimeSend", controlTimeSend);
            b.putLong("MaxWaitTime", MaxWaitTime);
            b.putBoolean("IS_Last_Send_Packets", IS_Last_Send_Packets);

            msg.setData(b);
            try {
                try {
                    mService.send(msg);
                } catch (RemoteException remote) {
                    Log.d("iTaxi_CalcForm", "SendMsg RemoteException Ошибка:" + remote.getMessage());
                    remote.printStackTrace();
                }
            } catch (Exception e) {
                Log.d("iTaxi_CalcForm", "SendMsg Exception Ошибка:" + e.getMessage());
                e.printStackTrace();
            }
            Ret = "SendPacketToServer: " + XML;

        }
        Log.d("iTaxi_CalcForm", Ret);

        return 0;
    }

    /**
     * Passes returnNet to the service as arg2 of an arg1=2002 message. It is sent with 0 on resume
     * and on connection, and with 1 on pause. Does nothing before the service is bound.
     */
    public final void setFlagCurr(int returnNet) {
        if (mService == null) {
            return;
        }

        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 2002;
        msg.arg2 = returnNet;

        try {
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.w("iTaxi_CalcForm", "SetFlagCurr Ошибка:" + e.getMessage());
        }

    }

    /**
     * Runs on updateHandler one second after typePayClickListener has sent a type_pay packet.
     * After a further 500 ms pause it reloads the order, takes the pay type and split amounts from
     * the current order, redraws the screen, hides the progress bar and reopens readyFlag. Any
     * exception is swallowed, which leaves the bar visible and readyFlag as it was.
     */
    public Handler.Callback updateCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // The sleep blocks the handler's thread, the main thread here, for half a second
                // before the order is read.
                Thread.sleep(500);

                OrderData details = database.buildReceipt(orderId);
                orderMoney = details.distance;
                amountText = Double.toString(orderMoney);
                // The tariff index and split amounts come from database.currentOrder rather than
                // from orderId, so both must refer to the same order for the screen to agree with
                // itself.
                editMode = database.getTariffIndex(database.currentOrder.details.orderId);
                detailOrderCostInfo = details.address;
                marginDetailInfo = details.code;
                // The receipt's count field carries the pay type id.
                typePayId = details.count; // Меняем тип оплаты

                moneyPayId1 = database.currentOrder.details.totalDistance; // Меняем
                moneyPayId2 = database.currentOrder.details.totalTime; // сумму

                configScreen();

                ProgressBar progressBar = (ProgressBar) findViewById(R.id.update_progressBar);
                if ((progressBar != null) && (progressBar.getVisibility() == View.VISIBLE)) {

                    progressBar.setVisibility(View.INVISIBLE);
                }
                readyFlag = 1; // Можно отправлять пакет на сервер

            } catch (Exception e) {
                ;
            }

            return false;
        }
    };
    /**
     * Created on the thread that builds the activity, so its callback runs on the main thread and
     * may touch views.
     */
    public Handler updateHandler = new Handler(updateCallback);

    /**
     * Receives everything the service sends back. arg1 4 carries a raw packet whose XML command is
     * dispatched below; arg1 4000 carries a full order update that is stored and may be answered
     * with SendInfoEndOrder.
     */
    public class ServerMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String XmlDate = "";
            if (msg.arg1 == 4) {
                Bundle b1 = msg.getData();
                int mb_status = msg.arg2;
                Bundle b;

                // Packet bytes from the service. For the listed status codes the XML text is read
                // from offset 39 to the end of the array.
                byte[] _imgdata = b1.getByteArray("BinData");

                // Типы пакетов, в которых приходит XML
                if ((mb_status == 56) || (mb_status == -2147483592) || (mb_status == 57)) {
                    XmlDate = byteCodec.readString(_imgdata, 39, _imgdata.length - 39);
                    Log.d("iTaxi_CalcForm", "Start Передача XML запроса/ответа");

                    // Empty text skips parsing, so such a packet ends here without any dialog.
                    if (!XmlDate.equals("")) {
                        try {
                            InputSource is = new InputSource();
                            is.setCharacterStream(new StringReader(XmlDate));

                            Document doc;
                            try {
                                // DOCTYPE declarations are refused where the parser supports that
                                // feature, and entity references are left unexpanded. A parser
                                // without the feature still parses.
                                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                try {
                                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                } catch (ParserConfigurationException e1) {
                                    // парсер не поддерживает этот признак
                                }
                                factory.setExpandEntityReferences(false);
                                // A parse or configuration error ends handling after printing the
                                // stack trace, and any open wait dialog is left as it is.
                                doc = factory.newDocumentBuilder().parse(is);
                            } catch (SAXException e1) {
                                e1.printStackTrace();
                                return;
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                return;
                            } catch (ParserConfigurationException e1) {
                                e1.printStackTrace();
                                return;
                            }
                            Element element = doc.getDocumentElement();
                            NodeList list = element.getChildNodes();
                            // The root's command attribute selects one of three branches. Each
                            // branch scans only the root's direct children by node name, and a
                            // repeated name keeps its last value.
                            String cmd = element.getAttribute("command");
                            Log.d("iTaxi_CalcForm", "XML запрос/ответ " + cmd);

                            String url = "", txtmessage = "", OrderID = "0", title = "";
                            if (cmd.equals("webmoney_get_url")) {
                                Log.d("iTaxi_CalcForm", "Start decode webmoney_get_url");
                                for (int i = 0; i < list.getLength(); i++) {
                                    Node val = list.item(i);
                                    if (val.getNodeName().equals("URL"))
                                        url = val.getTextContent();
                                    if (val.getNodeName().equals("TXTMessage"))
                                        txtmessage = val.getTextContent();
                                    if (val.getNodeName().equals("Title"))
                                        title = val.getTextContent();
                                }
                                // An empty URL puts TXTMessage and Title into dialog 16, whose OK
                                // button ends the screen unpaid. A non-empty URL opens in a
                                // viewer, and the wait dialog is not cancelled on that path.
                                if (url.equals("")) {
                                    b = new Bundle();
                                    b.putString("Message", txtmessage);
                                    b.putString("Title", title);

                                    if (waitDialog != null) {
                                        waitDialog.cancel();
                                    }

                                    showDialog(16, b);
                                } else {
                                    Uri url1 = Uri.parse(url);
                                    startActivity(new Intent(Intent.ACTION_VIEW, url1));
                                }

                            }
                            // A payment reply removes the named order from both local stores, then
                            // shows its message in dialog 16, whose OK ends the screen with Pay
                            // false.
                            if (cmd.equals("payment")) {
                                Log.d("iTaxi_CalcForm", "Start decode payment");
                                for (int i = 0; i < list.getLength(); i++) {
                                    Node val = list.item(i);
                                    if (val.getNodeName().equals("OrderID"))
                                        OrderID = val.getTextContent();
                                    if (val.getNodeName().equals("TXTMessage"))
                                        txtmessage = val.getTextContent();
                                    if (val.getNodeName().equals("Title"))
                                        title = val.getTextContent();
                                }

                                // OrderID comes from the reply, not from orderId, and stays "0"
                                // when the node is missing.
                                database.removeOrder(OrderID);

                                database.deleteCanceledOrder(OrderID);
                                b = new Bundle();
                                b.putString("Message", txtmessage);
                                b.putString("Title", title);

                                if (waitDialog != null) {
                                    waitDialog.cancel();
                                }

                                showDialog(16, b);
                            }
                            // Reply to sendBeforeCloseOrder. A non-numeric is_close_order, tp, bt1
                            // or bt2 throws NumberFormatException, which the outer catch only
                            // logs, so the wait dialog is not cancelled and dialog 17 is not
                            // shown.
                            if (cmd.equals("before_close_order_n1")) {
                                Log.d("iTaxi_CalcForm", "Start decode Before_close_order_n1");
                                int isCloseOrder = 0;
                                // tp defaults to 1, so a reply without it moves an order whose
                                // shown pay type is not 1 to pay type 1 in the branch below.
                                int TP = 1;
                                for (int i = 0; i < list.getLength(); i++) {
                                    Node val = list.item(i);
                                    if (val.getNodeName().equals("OrderID"))
                                        OrderID = val.getTextContent();
                                    if (val.getNodeName().equals("TXTMessage"))
                                        txtmessage = val.getTextContent();
                                    if (val.getNodeName().equals("Title"))
                                        title = val.getTextContent();
                                    if (val.getNodeName().equals("is_close_order")) {
                                        isCloseOrder = Integer.parseInt(val.getTextContent());
                                    }
                                    if (val.getNodeName().equals("tp"))
                                        TP = Integer.parseInt(val.getTextContent());
                                    if (val.getNodeName().equals("bt1"))
                                        button1State = Integer.parseInt(val.getTextContent());
                                    if (val.getNodeName().equals("bt2"))
                                        button2State = Integer.parseInt(val.getTextContent());
                                }

                                if (waitDialog != null) {
                                    waitDialog.cancel();
                                }

                                // is_close_order 1 closes and removes the order locally, 2
                                // refreshes only the sum and the screen, and 3 refreshes the sum
                                // and marks the order closed but keeps it stored. closeFlag lets
                                // dialog 17's cancel button end the screen.
                                if (isCloseOrder == 1) {
                                    closeFlag = 1;
                                    database.removeOrder(OrderID);
                                    database.deleteCanceledOrder(OrderID);
                                }

                                // A pay type from the server that differs from the shown one is
                                // saved, then the sum and screen are rebuilt. With is_close_order
                                // 2 and a changed tp the refresh runs twice, repeating the same
                                // reads.
                                if (TP != typePayId) {
                                    database.setOrderState(orderId, TP);
                                    typePayId = TP; // Меняем тип оплаты
                                    refreshMoneyOrder();// Меняем сумму
                                    configScreen(); // и визуализацию остальных данных по заказу
                                }
                                ;

                                if (isCloseOrder == 2) {
                                    refreshMoneyOrder();// Меняем сумму
                                    configScreen(); // и визуализацию остальных данных по заказу
                                }
                                ;
                                if (isCloseOrder == 3) {
                                    refreshMoneyOrder();// Меняем сумму
                                    closeFlag = 1;
                                }
                                ;

                                // Dialog 17 is shown for every decoded reply of this command,
                                // whatever is_close_order says; onPrepareDialog refreshes its
                                // texts and buttons.
                                b = new Bundle();
                                b.putString("Message", txtmessage);
                                b.putString("Title", title);
                                showDialog(17, b);
                            }

                        } catch (Exception e) {
                            Log.d("iTaxi_CalcForm", "DecodeServerData Ошибка:" + e.getMessage());
                        }
                    }
                    ;

                }
            }

            // Order update from the service. The bundle is copied into OrderData by reusing its
            // fields (price holds DistanceOrder1, distance holds Money, token holds TariffName,
            // count holds TypePay_ID, and so on), then applied under Order_ID.
            if (msg.arg1 == 4000) {

                Bundle b = msg.getData();
                OrderData order = new OrderData();
                order.address = b.getString("DetailOrderCostInfo");
                order.price = b.getDouble("DistanceOrder1");
                order.code = b.getString("MarginDetailInfo");
                order.distance = b.getDouble("Money");
                order.driverName = b.getString("PatternCheck");
                order.state = b.getString("Tariff_ID");
                order.token = b.getString("TariffName");
                order.comment = b.getString("TypePay");
                order.count = b.getInt("TypePay_ID");
                order.seats = b.getInt("TimeStop");
                order.latitude = b.getDouble("DistanceEnd");
                order.longitude = b.getDouble("Speed");
                String OrderId = b.getString("Order_ID");

                database.applyOrderSettings(order, OrderId);
                Log.d("iTaxi_CalcForm", "Обновление инфы по заказу ID=" + b.getString("Order_ID") + " Money:" + b.getDouble("Money"));

                // Answers an update with one info_end_order packet while readyFlag is 1.
                // SendInfoEndOrder then sets it to 0, so later updates go unanswered until a
                // pay-type or payment step sets it back.
                if (readyFlag == 1) {
                    SendInfoEndOrder();
                }
            }
        }
    }

    /**
     * Sends the current payment state as update_request/info_end_order. The order id and the
     * intent's Money and DistanceOrder come from the launch intent, the typed sum from
     * parseAmount, and the pay type and split data from the cached order. The XML form also
     * carries both pay ids and amounts; the JSON form does not.
     */
    private void SendInfoEndOrder() {
        Log.d("iTaxi_CalcForm", "Start SendInfoEndOrder");

        OrderInfo actorder = (OrderInfo) database.findOrderRef(this.getIntent().getExtras().getString("ID"));
        // Отправить пакет с описанием оплаты
        String Ret = "";
        // AppConfig.format picks the encoding. For any other value Ret stays empty, and the empty
        // text is still passed to sendPacketToServer.
        if (AppConfig.format.equals("xml")) {
            Ret = "<mdv ver=\"1\" command=\"update_request\"  type=\"info_end_order\">";
            Ret = Ret + "<OrderID>" + this.getIntent().getExtras().getString("ID") + "</OrderID>";
            Ret = Ret + "<Money>" + parseAmount() + "</Money>";
            Ret = Ret + "<MoneyTaxo>"
                    + this.getIntent().getExtras().getDouble("Money")
                    + "</MoneyTaxo>";
            Ret = Ret + "<DistanceOrder>"
                    + this.getIntent().getExtras().getDouble("DistanceOrder")
                    + "</DistanceOrder>";

            Ret = Ret + "<MarginDetailInfo>" + marginDetailInfo
                    + "</MarginDetailInfo>";
            Ret = Ret + "<detailordercostinfo>" + detailOrderCostInfo + "</detailordercostinfo>";

            Ret = Ret + "<Tariff_ID>" + tariffId + "</Tariff_ID>";
            Ret = Ret + "<Type_Pay>" + actorder.details.clientId + "</Type_Pay>";

            Ret = Ret + "<PayID1>" + actorder.details.passengerCount + "</PayID1>";
            Ret = Ret + "<PayID2>" + actorder.details.childCount + "</PayID2>";
            Ret = Ret + "<Money_PayID1>" + actorder.details.totalDistance + "</Money_PayID1>";
            Ret = Ret + "<Money_PayID2>" + actorder.details.totalTime + "</Money_PayID2>";

            Ret = Ret + "</mdv>";
        }
        if (AppConfig.format.equals("json")) {

            Ret = "{ \"cmd\":\"update_request\", \"type\":\"info_end_order\", ";

            Ret = Ret + " \"Money\":\"" + parseAmount() + "\", ";
            Ret = Ret + " \"MoneyTaxo\":\"" + this.getIntent().getExtras().getDouble("Money") + "\", ";
            Ret = Ret + " \"OrderID\":\"" + this.getIntent().getExtras().getString("ID") + "\", ";
            Ret = Ret + " \"DistanceOrder\":\"" + this.getIntent().getExtras().getDouble("DistanceOrder") + "\", ";
            Ret = Ret + " \"MarginDetailInfo\":\"" + marginDetailInfo + "\", ";
            Ret = Ret + " \"detailordercostinfo\":\"" + detailOrderCostInfo + "\", ";
            Ret = Ret + " \"Tariff_ID\":\"" + tariffId + "\", ";
            Ret = Ret + " \"Type_Pay\":\"" + actorder.details.clientId + "\" ";
            Ret = Ret + "}";
        }

        // Deadline of 30 seconds from TimeUtil.now(), with the callback and time-control flags
        // set.
        sendPacketToServer(Ret, true, true, 30000 + TimeUtil.now(), false);

        Log.d("iTaxi_CalcForm", "END SendInfoEndOrder XML => " + Ret);
        readyFlag = 0;
    }

    /**
     * Sends the before_close_order_n1 packet with the same fields as SendInfoEndOrder, then shows
     * wait dialog 5. The reply lands in ServerMessageHandler, which cancels the dialog and opens
     * dialog 17.
     */
    public final void sendBeforeCloseOrder() {
        Log.d("iTaxi_CalcForm", "Start SendBeforeCloseOrder");

        // Отправить пакет с описанием оплаты
        OrderInfo actorder = (OrderInfo) database.findOrderRef(this.getIntent().getExtras().getString("ID"));

        String Ret = "";
        if (AppConfig.format.equals("xml")) {

            Ret = "<mdv ver=\"1\" command=\"before_close_order_n1\" >";
            Ret = Ret + "<Money>" + parseAmount() + "</Money>";
            Ret = Ret + "<MoneyTaxo>"
                    + this.getIntent().getExtras().getDouble("Money")
                    + "</MoneyTaxo>";
            Ret = Ret + "<OrderID>"
                    + this.getIntent().getExtras().getString("ID")
                    + "</OrderID>";

            Ret = Ret + "<DistanceOrder>"
                    + this.getIntent().getExtras().getDouble("DistanceOrder")
                    + "</DistanceOrder>";
            Ret = Ret + "<MarginDetailInfo>" + marginDetailInfo
                    + "</MarginDetailInfo>";

            Ret = Ret + "<detailordercostinfo>" + detailOrderCostInfo + "</detailordercostinfo>";

            Ret = Ret + "<Tariff_ID>" + tariffId + "</Tariff_ID>";
            Ret = Ret + "<Type_Pay>" + actorder.details.clientId + "</Type_Pay>";

            Ret = Ret + "<PayID1>" + actorder.details.passengerCount + "</PayID1>";
            Ret = Ret + "<PayID2>" + actorder.details.childCount + "</PayID2>";
            Ret = Ret + "<Money_PayID1>" + actorder.details.totalDistance + "</Money_PayID1>";
            Ret = Ret + "<Money_PayID2>" + actorder.details.totalTime + "</Money_PayID2>";
            Ret = Ret + "</mdv>";
        }
        if (AppConfig.format.equals("json")) {

            Ret = "{ \"cmd\":\"before_close_order_n1\", ";
            Ret = Ret + " \"Money\":\"" + parseAmount() + "\", ";
            Ret = Ret + " \"MoneyTaxo\":\"" + this.getIntent().getExtras().getDouble("Money") + "\", ";
            Ret = Ret + " \"OrderID\":\"" + this.getIntent().getExtras().getString("ID") + "\", ";
            Ret = Ret + " \"DistanceOrder\":\"" + this.getIntent().getExtras().getDouble("DistanceOrder") + "\", ";
            Ret = Ret + " \"MarginDetailInfo\":\"" + marginDetailInfo + "\", ";
            Ret = Ret + " \"detailordercostinfo\":\"" + detailOrderCostInfo + "\", ";
            Ret = Ret + " \"Tariff_ID\":\"" + tariffId + "\", ";
            Ret = Ret + " \"Type_Pay\":\"" + actorder.details.clientId + "\" ";
            Ret = Ret + "}";
        }
        // A 15-second deadline, half that of info_end_order.
        sendPacketToServer(Ret, true, true, TimeUtil.deadlineMillis(15), false);
        // The user cannot dismiss dialog 5; the reply or its timeout timer closes it.
        showDialog(5, null);
    }

    /**
     * Opens the web page of one of the order's services. The button's buttonId is the service's
     * index, assigned in onCreate.
     */
    public void onOpenUrl(View view) {

        iButtonN1 img = (iButtonN1) view;
        OrderInfo ord = (OrderInfo) database.findOrderRef(this.getIntent().getExtras().getString("ID"));
        // The service's hint is used verbatim as the URL prefix, so it must end where a query
        // parameter can follow. For a hint ending in "?" the result reads hint +
        // "key3=<lastValue>&Order=<orderId>".
        String url_req = ord.details.services.get(img.buttonId).hint + "key3=" + AppConfig.lastValue + "&Order=" + ord.details.orderId;

        Log.e("iTaxi_CalcForm", "Start open URL: " + url_req);

        Uri url = Uri.parse(url_req);
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    /**
     * Builds the toolbar. The title comes from the receipt's token field, and item ids 1, 3 and 4
     * are handled in onOptionsItemSelected. Receipt-form choice is always added, pay-type change
     * only when the order's group offers payments, and printing only when an external printer mode
     * is set. An exception while adding items returns false, so no menu shows.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(database.buildReceipt(orderId).token);
        }
        try {
            MenuItem item = menu.add(0, 1, 0, R.string.BSO);
            item.setIcon(R.drawable.bso);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            // Смена типа оплаты доступна, если у группы заказа есть варианты
            boolean showTypePay = false;
            // Only the entry matching orderId is checked. If its group cannot be found, the search
            // ends and the pay-type item stays hidden.
            for (int i = 0; i < database.orders.size(); i++) {
                OrderInfo order = database.orders.get(i);
                if (!order.details.orderId.equals(orderId))
                    continue;
                OrderManager.Tariff group = database.findGroupById(order.details.orderNote);
                if (group == null)
                    break;
                if (group.payments.size() > 0) {
                    showTypePay = true;
                    break;
                }
            }
            if (showTypePay) {
                MenuItem typePayItem = menu.add(0, 3, 2, R.string.TypePay);
                typePayItem.setIcon(R.drawable.changepay);
                typePayItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            if (dataHelper.extPrinterMode > 0) {
                MenuItem printItem = menu.add(0, 4, 3, R.string.PrintCheck);
                printItem.setIcon(R.drawable.printcheck);
                printItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            return true;
        } catch (Exception e) {
            Log.w("iTaxi_CalcForm", "Err Print: " + e.getMessage());
            return false;
        }
    }

    /**
     * Ids 1 to 3 open the matching dialogs, 4 starts the printer connection, and the home arrow
     * closes the screen without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            showDialog(1);
        }
        if (item.getItemId() == 2) {
            showDialog(2);
        }
        if (item.getItemId() == 3) {
            showDialog(3);
        }
        if (item.getItemId() == 4) {
            connectBluetoothPrinter();
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void openUserSignActivity() {
        Intent intent = new Intent(this, TUserSign.class);
        try {
            intent.putExtra("Order_ID", orderId);
            intent.putExtra("TXTMoney", ((OrderInfo) database.findOrderRef(orderId)).details.statusText.replace("@Money@", "" + parseAmount()));
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка :" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        startActivityForResult(intent, 3);
    }

    /**
     * Handles the three bottom buttons by buttonId. 13 shows the cost details and keeps this
     * screen open, and 14 runs the payment checks. 15 and any other id end the screen with result
     * 2: Pay is false for 15, and no Pay flag is set otherwise.
     */
    public void MenuAllClick(View view) {
        iButtonN1 img = (iButtonN1) view;
        if (img.buttonId == 13) {
            Intent intent = new Intent(this, TOrderDetailInfo.class);
            intent.putExtra("DetailOrderCostInfo", detailOrderCostInfo);
            startActivity(intent);
            return;
        }

        Intent res = new Intent();
        Bundle b = new Bundle();

        if (img.buttonId == 14) {
            Log.d("iTaxi_CalcForm", "Click button Оплатить");
            OrderInfo actorder = (OrderInfo) database.findOrderRef(this.getIntent().getExtras().getString("ID"));

            OrderManager.TypePay clt = database.findOptionById(actorder.details.clientId);

            // Orders with level code 2 in mode 2 are settled through the server round trip of
            // sendBeforeCloseOrder instead of the local checks below.
            if ((actorder.details.levelCode == 2) && (actorder.details.mode == 2)) {
                sendBeforeCloseOrder();
                return;
            }

            /*
             *  Если сумма заказа фиксированная, нельзя установить меньше минимальной суммы по заказу,
             *  сумма может изменяться в большую сторону.
             */
            if ((editMode == 3) && (parseAmount() < orderMoney)) {

                // Example: with orderMoney 300 and a typed 250, the warning shows 300.0 in place
                // of @P1 and the sum is set back to "300.0".
                Snackbar.make(view, this.getString(R.string.alarm_min_order_cost).replace("@P1", orderMoney + ""), Snackbar.LENGTH_LONG).show();

                amountText = Double.toString(orderMoney);
                validateMoney();
                return;
            }

            // Pay type 3 leads to dialog 6's list of payment methods; every other type closes the
            // order directly. In both branches a status of 1 first requires a signature, and
            // onActivityResult resumes the same choice when the signature screen returns OK.
            if (typePayId == 3) { // оплата наличкой

                if (database.getStatusOf(orderId) == 1) { // требуется верификация
                    openUserSignActivity(); // форма для ввода подписи
                    return;
                }
                showDialog(6);
                return;
            } else {
                if (database.getStatusOf(orderId) == 1) { // требуется верификация
                    openUserSignActivity(); // форма для ввода подписи
                    return;
                }
                closeOrder();
                return; // closeOrder set the paid result; the empty one below would replace it
            }
        }
        if (img.buttonId == 15) {
            b.putBoolean("Pay", false);
        }
        res.putExtras(b);
        setResult(2, res);
        finish();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        Context context = LocaleContextWrapper.wrapWithLocale(newBase);
        super.attachBaseContext(context);
    }

    /**
     * Request 2 is the Bluetooth enable prompt from connectBluetoothPrinter, which is retried on
     * success. Request 3 is the signature screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    connectBluetoothPrinter();
                } else
                    Toast.makeText(this, "Message Error BlueTooth", Toast.LENGTH_LONG).show();
                break;

            case 3: // сюда возвращается код подписи водителя
                if (resultCode != RESULT_OK)
                    break;

                if (typePayId == 3) { // оплата наличкой
                    showDialog(6);
                } else {
                    closeOrder();
                }
                break;
        }//switch
    }

    /**
     * Normalises the sum after every change. Unparseable text becomes "0", a sum above maxLimitPay
     * is capped, the display is repainted, and the seek bar and first pay field are brought in
     * line with the new sum.
     */
    public final void validateMoney() {
        try {
            Double.parseDouble(amountText);
        } catch (Exception e) {
            amountText = "0";
        }
        double money_1 = parseAmount();
        // a sum over the maximum is capped; the cap itself stays as typed, so that the keypad can lower it
        if (money_1 > maxLimitPay)
            amountText = Double.toString(maxLimitPay);
        refreshMainDisplay();
        // the pay fields follow the typed sum: a single pay type takes all of it; of a split the first part stays and
        // its watcher gives the rest to the second (closeOrder sends the fields)
        EditText pay1 = (EditText) findViewById(R.id.Pay_ID1);
        // Bar units are hundredths, so a sum of 120.5 gives a maximum of 12050.
        SeekBar bar = (SeekBar) findViewById(R.id.seekBar_money);
        OrderManager.TypePay clt = database.findOptionById(typePayId);
        if (pay1 != null && bar != null && clt != null) {
            // The listener is detached while the maximum changes, so a progress clamp caused by a
            // smaller maximum cannot rewrite the pay fields.
            bar.setOnSeekBarChangeListener(null);
            bar.setMax((int) (parseAmount() * 100));
            bar.setOnSeekBarChangeListener(seekBarListener);
            // A base pay type puts the whole sum into the first field. For a split, the first
            // field is set again to its own text with commas turned into dots; that fires
            // pay_id1_textWatcher, which recomputes the second field as the remainder.
            pay1.setText(clt.isBase == 1 ? parseAmount() + "" : pay1.getText().toString().replace(',', '.'));
        }
    }

    /**
     * Keypad handler: buttonId 0 to 9 are digits, 11 is the decimal point, 12 is backspace and -1
     * is an inactive key. Only edit modes 1 and 3 change the text, but validateMoney runs for
     * every key.
     */
    public void onAllClick(View view) {
        iButtonN1 img = (iButtonN1) view;
        int x = img.buttonId;
        if (x == -1) {
            return;
        }
        /*
         * Type_Edit_Money = 0 - by default Расценка по умолчанию = 1 - Свободная
         * расценка = 2 - Программируемая расценка = 3 - Фиксированная цена
         */
        if ((editMode == 1) || (editMode == 3)) {
            // The first digit replaces the preset sum instead of appending to it; for example
            // "250.0" and a press of 3 give "3". Pressing 11 or 12 first keeps the preset but
            // still ends first-input mode.
            if (x >= 0 && x <= 9 && firstInput) {
                amountText = "";
            }
            firstInput = false;
            // A lone "0" is cleared before a digit, so typing 5 gives "5" rather than "05".
            if ((x != 11) && (x != 12))
                if (amountText.equals("0")) {
                    amountText = ""; // Сброс
                }

            if ((x != 11) && (x != 12)) {
                if (!amountText.equals("0")) {
                    int pos = amountText.indexOf(".");
                    // At most two digits after the point. For "12.34" the length 5 minus the point
                    // position 2 is 3, so further digits are ignored.
                    if ((pos != -1) && ((amountText.length() - pos) > 2))
                        return;
                    ;
                    amountText += new Integer(x).toString();
                } else {
                    amountText = new Integer(x).toString();
                }
            } else {
                // A point is added only when the text has neither "." nor ",". Backspace removes
                // the last character, and text emptied this way becomes "0" below.
                if ((x == 11) && (amountText.replace(",", ".").indexOf(".") == -1)) {
                    amountText += ".";
                }
                if ((x == 12) && (amountText.length() > 0)) {
                    amountText = amountText.substring(0, amountText.length() - 1);
                }
            }
        }
        if (amountText.equals(""))
            amountText = "0";
        validateMoney();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("iTaxi_CalcForm", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        setFlagCurr(0);
        super.onResume();
    }

    @Override
    public void onPause() {

        setFlagCurr(1);
        super.onPause();

    }

    /**
     * Keeps the second pay field equal to the sum minus the first, truncated to two decimals. For
     * a sum of 100, typing 30 gives 70.00; typing 130 resets the first field to 100.00 and the
     * second to 0. An empty first field, or either field disabled, stops the update.
     */
    public TextWatcher pay_id1_textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            EditText pay_id1 = ((EditText) findViewById(R.id.Pay_ID1));
            if (pay_id1.getText().toString().equals(""))
                return;
            if (pay_id1.isEnabled() == false)
                return;
            EditText pay_id2 = ((EditText) findViewById(R.id.Pay_ID2));
            if (pay_id2.isEnabled() == false)
                return;

            double x = parseAmount() - Double.parseDouble(pay_id1.getText().toString());
            if (x >= 0) {
                // Each watcher is removed before its field is written and added back afterwards,
                // so the two watchers do not keep triggering each other.
                pay_id2.removeTextChangedListener(pay_id2_textWatcher);
                pay_id2.setText("" + new BigDecimal(x).setScale(2, BigDecimal.ROUND_FLOOR).toString());
            } else {
                // Блокируем все изменения вводимых значений
                pay_id1.removeTextChangedListener(pay_id1_textWatcher);
                pay_id1.setText("" + new BigDecimal(parseAmount()).setScale(2, BigDecimal.ROUND_FLOOR).toString());
                pay_id1.addTextChangedListener(pay_id1_textWatcher);
                pay_id2.removeTextChangedListener(pay_id2_textWatcher);

                pay_id2.setText(0 + "");
            }

            pay_id2.addTextChangedListener(pay_id2_textWatcher);

            // Чтоб не ошибаться при вычислениях, умножаем на 100
            int i1 = (int) (Double.parseDouble(pay_id1.getText().toString()) * 100);
            // The bar follows the first field in hundredths. Its listener is detached while it
            // moves, so it does not write the fields again.
            SeekBar moneyBar = (SeekBar) findViewById(R.id.seekBar_money);
            moneyBar.setOnSeekBarChangeListener(null);
            moneyBar.setProgress(i1);
            moneyBar.setOnSeekBarChangeListener(seekBarListener);
        }
    };
    /**
     * Mirror of pay_id1_textWatcher for edits of the second field: the first field becomes the
     * remainder, and the bar still tracks the first field.
     */
    public TextWatcher pay_id2_textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            EditText pay_id2 = ((EditText) findViewById(R.id.Pay_ID2));
            if (pay_id2.getText().toString().equals(""))
                return;
            if (pay_id2.isEnabled() == false)
                return;
            EditText pay_id1 = ((EditText) findViewById(R.id.Pay_ID1));
            if (pay_id1.isEnabled() == false)
                return;

            double x = parseAmount() - Double.parseDouble(pay_id2.getText().toString());
            if (x >= 0) {
                pay_id1.removeTextChangedListener(pay_id1_textWatcher);
                pay_id1.setText("" + new BigDecimal(x).setScale(2, BigDecimal.ROUND_FLOOR).toString());
            } else {
                // Блокируем все изменения вводимых значений
                pay_id2.removeTextChangedListener(pay_id2_textWatcher);
                pay_id2.setText("" + new BigDecimal(parseAmount()).setScale(2, BigDecimal.ROUND_FLOOR).toString());
                pay_id2.addTextChangedListener(pay_id2_textWatcher);
                pay_id1.removeTextChangedListener(pay_id1_textWatcher);

                pay_id1.setText(0 + "");
            }

            pay_id1.addTextChangedListener(pay_id1_textWatcher);

            // Сдвиг ползунка; чтоб не ошибаться при вычислениях, умножаем на 100
            int i1 = (int) (Double.parseDouble(pay_id1.getText().toString()) * 100);
            SeekBar moneyBar = (SeekBar) findViewById(R.id.seekBar_money);
            moneyBar.setOnSeekBarChangeListener(null);
            moneyBar.setProgress(i1);
            moneyBar.setOnSeekBarChangeListener(seekBarListener);
        }
    };

    /**
     * Lays out the split area for the current pay type and wires the listeners. A base type shows
     * one label and locks the fields and the bar, with the whole sum in the first field. A split
     * type labels both parts from payId1 and payId2 and fills preset amounts, locked only in edit
     * mode 2. Any exception, such as an unknown pay type, is logged and ends the setup early, so
     * later steps such as attaching the watchers are skipped.
     */
    public final void configScreen() {

        try {
            TextView label1 = (TextView) findViewById(R.id.Pay_ID1_Name);
            TextView label2 = (TextView) findViewById(R.id.Pay_ID2_Name);

            EditText pay_id1 = ((EditText) findViewById(R.id.Pay_ID1));
            EditText pay_id2 = ((EditText) findViewById(R.id.Pay_ID2));

            /*
             *  Ищем тип оплаты, типы оплаты формируются на основании разрешенных типов оплаты
             */
            OrderManager.TypePay clt = database.findOptionById(typePayId);

            SeekBar money = (SeekBar) findViewById(R.id.seekBar_money);

            TextView mj1 = (TextView) findViewById(R.id.Pay_ID_Info1);
            TextView mj2 = (TextView) findViewById(R.id.Pay_ID_Info2);

            // The pay-field block is skipped when the layout has no first label; the seek-bar part
            // below still runs.
            if (label1 != null) {
                mj1.setText("");
                mj2.setText("");
                if (clt.isBase == 1) {
                    label1.setText(clt.label.toUpperCase());

                    label2.setText("");
                    pay_id1.setText(parseAmount() + "");
                    pay_id2.setText(0 + "");
                    pay_id1.setEnabled(false);
                    pay_id2.setEnabled(false);
                    money.setEnabled(false);

                    mj1.setText("");
                    mj2.setText("");

                } else {

                    if (editMode == 2) {
                        pay_id1.setEnabled(false);
                        pay_id2.setEnabled(false);
                        money.setEnabled(false);
                    }

                    OrderManager.TypePay base1pay = database.findOptionById(clt.payId1);
                    OrderManager.TypePay base2pay = database.findOptionById(clt.payId2);

                    label1.setText(base1pay.label.toUpperCase());
                    label1.setTag(clt.payId1);
                    label2.setTag(clt.payId2);
                    label2.setText(base2pay.label.toUpperCase());

                    if (clt.valueTypePayId1 == 0) // Деньги указываются в абсолютных величинах
                    {
                        // Absolute split: a sum below the first preset puts everything into the
                        // first field. For example, presets 100 and 50 with a sum of 80 give 80.0
                        // and 0.
                        if (parseAmount() < moneyPayId1) {
                            pay_id1.setText("" + parseAmount());
                            pay_id2.setText(0 + "");
                            mj2.setText("");
                        } else {
                            pay_id1.setText("" + AppConfig.formatMoney(moneyPayId1));
                            pay_id2.setText("" + AppConfig.formatMoney(moneyPayId2));
                        }
                        mj1.setText("фиксированная - " + (moneyPayId1));
                    }
                    // Percentage split shows the stored preset amounts as they are, and labels the
                    // first part with the surcharge percentage.
                    if (clt.valueTypePayId1 == 1) // Деньги указываются в процентных величинах
                    {
                        pay_id1.setText("" + AppConfig.formatMoney(moneyPayId1));
                        pay_id2.setText("" + AppConfig.formatMoney(moneyPayId2));
                        mj1.setText("процентная - " + clt.surcharge + "%");
                    }
                }
            }
            if (money != null) {
                // Maximum and progress are in hundredths: a sum of 250.0 with 100.0 in the first
                // field gives 25000 and 10000.
                money.setMax((int) (parseAmount() * 100));
                // Чтоб не ошибаться при вычислениях, умножаем на 100
                int i1 = (int) (Double.parseDouble(pay_id1.getText().toString().replace(',', '.')) * 100);
                money.setProgress(i1);
                money.setOnSeekBarChangeListener(this.seekBarListener);
            }

            TextView calcEdit = (TextView) findViewById(R.id.MainCalcEdit);
            // Tariff index 2 makes the main display read-only. The colour is saved and restored
            // because disabling the view changes it.
            if ((database.getTariffIndex(orderId) == 2) && (calcEdit != null)) {
                int icolor = calcEdit.getCurrentTextColor();
                calcEdit.setEnabled(false);
                calcEdit.setTextColor(icolor);// если менять параметр
                // enabled то цвет сбрасывается
            }

            // Copies the display text back into amountText, which keeps it in step with the
            // setText in refreshMainDisplay.
            calcEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // the limit's label is no sum: the sum over the limit stays
                    if (!s.toString().equals(getString(R.string.Limit)))
                        amountText = s.toString();
                }
            });

            // Moves focus to the main layout once the fields are filled.
            findViewById(R.id.mainLayout).requestFocus();

            // each watcher once, however often the screen is set up again
            pay_id1.removeTextChangedListener(pay_id1_textWatcher);
            pay_id1.addTextChangedListener(pay_id1_textWatcher);

            pay_id2.removeTextChangedListener(pay_id2_textWatcher);
            pay_id2.addTextChangedListener(pay_id2_textWatcher);

        } catch (Exception e) {
            Log.w("iTaxi_CalcForm", "Err ConfigScreen: " + e.getMessage());
        }

    }

    /**
     * Reads amountText with a comma accepted as the decimal separator, so "12,5" gives 12.5. Text
     * that does not parse yields 0 rather than an error.
     */
    public double parseAmount() {
        double money_1 = 0D;
        try {
            money_1 = Double.parseDouble(amountText.replace(',', '.'));
        } catch (Exception e) {
            ;
        }
        ;
        return money_1;
    }

    public final void refreshMainDisplay() {
        TextView e = (TextView) findViewById(R.id.MainCalcEdit);
        // at the cap itself the capped sum shows: configScreen's watcher copies this text back into amountText
        e.setText(parseAmount() <= maxLimitPay ? amountText : getResources().getString(R.string.Limit));
    }

    /**
     * Builds the paid result and ends the screen. Ids and DistanceOrder are copied from the launch
     * intent, and the typed sum goes in as Money. The two pay parts come from the split fields;
     * when those fields are absent, the whole sum goes to part one with pay ids 0.
     */
    public final void closeOrder() { // Закрываем заказ и передаем все параметры

        Log.d("iTaxi_CalcForm", "Start CloseOrder");
        Bundle b = new Bundle();
        Intent res = new Intent();
        b.putBoolean("Pay", true);
        b.putString("ID", this.getIntent().getExtras().getString("ID"));
        b.putInt("Tag", this.getIntent().getExtras().getInt("Tag"));
        b.putDouble("DistanceOrder", this.getIntent().getExtras().getDouble("DistanceOrder"));

        // Entries are prepended in this order, so bsoId 7, typePayId 3 and "X" give
        // "TypePay_ID=3|BSO_ID=7|X".
        if (bsoId != -1)
            marginDetailInfo = "BSO_ID=" + bsoId + "|" + marginDetailInfo;

        if (typePayId != -1)
            marginDetailInfo = "TypePay_ID=" + typePayId + "|" + marginDetailInfo;

        b.putString("MarginDetailInfo", marginDetailInfo);
        b.putString("DetailOrderCostInfo", detailOrderCostInfo);

        b.putString("Tariff_ID", this.getIntent().getExtras().getString("Tariff_ID"));
        b.putDouble("MoneyTaxo", this.getIntent().getExtras().getDouble("Money"));
        b.putDouble("Money", parseAmount());

        EditText pay1 = (EditText) findViewById(R.id.Pay_ID1);
        EditText pay2 = (EditText) findViewById(R.id.Pay_ID2);

        // The pay ids sent with the amounts belong to the pay type shown now, which dialog 3,
        // dialog 8 or a server reply may have changed.
        OrderManager.TypePay mainTP = database.findOptionById(typePayId);

        if (pay1 != null) {
            b.putInt("PayID1", mainTP.payId1);
            b.putInt("PayID2", mainTP.payId2);
            // an emptied field pays nothing
            b.putDouble("Money_PayID1", pay1.length() == 0 ? 0 : Double.parseDouble(pay1.getText().toString().replace(',', '.')));
            b.putDouble("Money_PayID2", pay2.length() == 0 ? 0 : Double.parseDouble(pay2.getText().toString().replace(',', '.')));

        } else { // если поля со вводом денег скрыты
            b.putDouble("Money_PayID1", parseAmount());
            b.putDouble("Money_PayID2", 0);
            b.putInt("PayID1", 0);
            b.putInt("PayID2", 0);
        }

        res.putExtras(b);
        setResult(2, res);
        finish();
    }

    /**
     * Moving the bar splits the sum: progress is the first part in hundredths. With a sum of 250.0
     * and progress 10000 the fields read 100.0 and 150.0. Writing the first field also fires its
     * watcher, which recomputes the second field and sets the bar again with this listener
     * detached.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int i1 = (int) (parseAmount() * 100); // Чтоб не ошибаться при
            // вычислениях умножаем на 100
            EditText pay_id1 = ((EditText) findViewById(R.id.Pay_ID1));
            EditText pay_id2 = ((EditText) findViewById(R.id.Pay_ID2));
            pay_id1.setText(progress / 100.0 + "");
            pay_id2.setText((i1 - progress) / 100.0 + "");
        }
    };

    /**
     * Managed dialogs are built here once per id and reused by showDialog, so the lists filled in
     * this method reflect the data at first display. onPrepareDialog updates the dialogs that need
     * fresh content.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Dialog 6 lists payment methods with codes that paymentClickListener acts on. Code 0
        // closes the order directly and is offered only when the order's pay type does not use a
        // card reader. Code 1 appears only when the package queried by getPackageInfo is
        // installed, and code 2 is always present.
        if (id == 6) {

            builder.setTitle(R.string.PayCard);
            PackageManager pm = this.getPackageManager();

            paymentOptions.clear();
            {
                // Тип оплаты текущего заказа
                int orderTypePay = 0;
                boolean orderFound = false;
                for (int i = 0; i < database.orders.size(); i++) {
                    OrderInfo order = database.orders.get(i);
                    if (order.details.orderId.equals(orderId)) {
                        orderTypePay = order.details.clientId;
                        orderFound = true;
                        break;
                    }
                }

                // Использует ли этот тип оплаты картридер
                int useCardReader = 0;
                if (orderFound) {
                    for (int i = 0; i < database.payTypes.size(); i++) {
                        OrderManager.TypePay element = (OrderManager.TypePay) database.payTypes.get(i);

                        if (element.id == orderTypePay) {
                            useCardReader = element.useCardReader;
                            break;
                        }
                    }
                }

                // useCardReader also stays 0 when the order or its pay type is not found, so code
                // 0 is offered then too.
                if (useCardReader == 0) {
                    CodeMessage obj = new CodeMessage(0, this.getResources().getString(R.string.CardPayOld));
                    paymentOptions.add(obj);
                }

            }
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo("com.lifepay.ui", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (packageInfo != null) {
                CodeMessage obj = new CodeMessage(1, "LifePay");
                paymentOptions.add(obj);
            }

            {
                CodeMessage obj = new CodeMessage(2, "Webmoney/MasterCard/VisaCard");
                paymentOptions.add(obj);
            }

            String[] items = new String[paymentOptions.size()];
            for (int i = 0; i < paymentOptions.size(); i++)
                items[i] = ((CodeMessage) paymentOptions.get(i)).message;

            // Item 0 starts checked; the positive button reads the checked position, not the item
            // click.
            builder.setSingleChoiceItems(items, 0, paymentClickListener);
            builder.setPositiveButton(R.string.ButtonYes, paymentClickListener);

            return builder.create();

        }
        // Non-cancelable wait for the before-close reply. The timer cancels it after
        // timeoutSeconds if no reply does so first.
        if (id == 5) {
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(this.getResources().getString(R.string.WaitPayClient));
            waitDialog.setCancelable(false);
            closeTimer = new Timer();
            closeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (waitDialog != null)
                        waitDialog.cancel();
                    waitDialog = null;
                    closeTimer.cancel();
                    closeTimer = null;
                }
            }, timeoutSeconds * 1000);

            return waitDialog;
        }

        // Wait dialog for payment-URL requests. It is cancelled when a reply brings a message to
        // show.
        if (id == 7) {

            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(this.getResources().getString(R.string.ReceiptPayOpt));
            return waitDialog;
        }

        // Plain message dialog. Message and Title are read from args as HTML, so it must be shown
        // with such a bundle. OK ends the screen with result 2 and Pay false.
        if (id == 16) {
            LayoutInflater li = getLayoutInflater(); // По умолчанию строитель макета диалога
            View layout = li.inflate(R.layout.dialog_text_message, null);

            TextView message = (TextView) layout.findViewById(R.id.dialog_message_textView);

            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setView(layout);

            message.setText(Html.fromHtml(args.getString("Message")));
            builder2.setTitle(Html.fromHtml(args.getString("Title")));
            builder2.setPositiveButton(R.string.ButtonYes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    Bundle b = new Bundle();
                    Intent res = new Intent();
                    b.putBoolean("Pay", false);
                    res.putExtras(b);
                    setResult(2, res);
                    finish();

                }
            });
            return builder2.create();
        }

        // Outcome dialog for before_close_order_n1. Repeat resends the packet, change-type-pay
        // opens dialog 3, and cancel ends the screen only when closeFlag is 1.
        if (id == 17) {
            LayoutInflater li = getLayoutInflater(); // По умолчанию строитель макета диалога
            View layout = li.inflate(R.layout.dialog_text_message, null);

            TextView message = (TextView) layout.findViewById(R.id.dialog_message_textView);

            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setView(layout);

            message.setText(Html.fromHtml(args.getString("Message")));
            builder2.setTitle(Html.fromHtml(args.getString("Title")));

            builder2.setNegativeButton(R.string.repeat, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    sendBeforeCloseOrder();

                }
            });
            builder2.setPositiveButton(R.string.change_type_pay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    showDialog(3);
                }
            });
            builder2.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                    if (closeFlag == 1) {
                        Bundle b = new Bundle();
                        Intent res = new Intent();
                        b.putBoolean("Pay", false);
                        res.putExtras(b);
                        setResult(2, res);
                        finish();
                    }
                }
            });

            return builder2.create();
        }

        // Receipt-form choice: position 0 is "definitely not", and position i+1 is bsoList entry
        // i. bsoClickListener relies on that offset.
        if (id == 1) {
            builder.setTitle(R.string.BSO);
            String[] items = new String[database.bsoList.size() + 1];
            items[0] = this.getResources().getString(R.string.definitely_not);
            for (int i = 0; i < database.bsoList.size(); i++)
                items[i + 1] = ((ConfigEntry) database.bsoList.get(i)).text;

            builder.setSingleChoiceItems(items, 0, bsoClickListener);
            builder.setPositiveButton(R.string.ButtonYes, bsoClickListener);

            return builder.create();
        }

        // Extra services filled from the order by applyRouteStates. A non-zero rate is appended
        // with the currency, and an entry with count 1 starts checked.
        if (id == 2) {
            builder.setTitle(R.string.additional_services);
            additionalServices.clear();
            database.applyRouteStates(additionalServices, orderId);
            String[] items = new String[additionalServices.size()];
            boolean[] states = new boolean[additionalServices.size()];

            for (int i = 0; i < additionalServices.size(); i++) {

                TariffInfo serv = (TariffInfo) additionalServices.get(i);
                items[i] = serv.title;
                if (serv.rate != 0)
                    items[i] = items[i] + " " + serv.rate + " " + getResources().getString(R.string.currency);
                if (serv.count == 1)
                    states[i] = true;
                else
                    states[i] = false;
            }
            builder.setMultiChoiceItems(items, states, serviceChoiceListener);
            builder.setPositiveButton(R.string.ButtonYes, serviceConfirmListener);
            return builder.create();
        }

        // Pay-type choice. The entry whose serviceCost is 1 starts checked (the last one if there
        // are several), and position 0 when there are none.
        if (id == 3) {
            builder.setTitle(R.string.TypePay);
            typePayList.clear();
            database.fillGroupItems(typePayList, orderId);
            String[] items = new String[typePayList.size()];
            int current = 0;
            for (int i = 0; i < typePayList.size(); i++) {
                items[i] = ((ServiceItem) typePayList.get(i)).serviceName;

                if (((ServiceItem) typePayList.get(i)).serviceCost == 1)
                    current = i;
            }

            builder.setSingleChoiceItems(items, current, typePayClickListener);
            builder.setPositiveButton(R.string.ButtonYes, typePayClickListener);

            return builder.create();
        }

        // Yes leaves the screen as it is; No closes the order.
        if (id == 4) {
            builder.setTitle(R.string.conf_pay_card);
            builder.setMessage(R.string.use_a_reader_for_payment);
            builder.setPositiveButton(R.string.ButtonYes, cardConfirmListener);
            builder.setNegativeButton(R.string.ButtonNo, cardConfirmListener);
            return builder.create();
        }

        // Cash switches the order to pay type 3; card pay requests a payment URL from the server.
        if (id == 8) {
            builder.setTitle(R.string.Attention);
            builder.setMessage(R.string.NotPayCardMessage);
            builder.setPositiveButton(R.string.Cash, cashClickListener);
            builder.setNegativeButton(R.string.CardPay, cashClickListener);
            return builder.create();
        }
        return null;
    }

    /**
     * Shared by wait dialogs 5 and 7 and set to null by the timeout timer. Reply handling cancels
     * whichever one is open.
     */
    public ProgressDialog waitDialog = null;

    /**
     * Use this method to prepare your dialogs before your activity is shown to
     * the user. It will be called every time you activated a dialog.
     *
     * @param id     The ID of the dialog box.
     * @param dialog Object to dialog box for initialization.
     * @param args   Data transmitted.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (id == 5) {
            waitDialog = (ProgressDialog) dialog; // a dialog shown again: the timeout or the reply closes it
            closeTimer = new Timer();
            closeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (waitDialog != null)
                        waitDialog.cancel();
                    waitDialog = null;
                    if (closeTimer != null)
                        closeTimer.cancel();
                    closeTimer = null;
                }
            }, timeoutSeconds * 1000);
        }

        // Dialog 17 is reused, so its title and message are set again from the newest reply, and
        // button1State and button2State decide which buttons show. Invisible buttons still keep
        // their place in the layout.
        if (id == 17) {
            AlertDialog alert = (AlertDialog) dialog;
            alert.setTitle(Html.fromHtml(args.getString("Title")));

            TextView message = (TextView) alert.findViewById(R.id.dialog_message_textView);
            message.setText(Html.fromHtml(args.getString("Message")));

            Button neg_button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);

            if (button1State == 1) {
                neg_button.setVisibility(View.VISIBLE);
            } else {
                neg_button.setVisibility(View.INVISIBLE);
            }

            Button neut_button = alert.getButton(DialogInterface.BUTTON_POSITIVE);

            if (button2State == 1) {
                neut_button.setVisibility(View.VISIBLE);
            } else {
                neut_button.setVisibility(View.INVISIBLE);
            }

            alert.getButton(DialogInterface.BUTTON_NEUTRAL);
        }
    }

    /**
     * Stops a pending wait timeout so it does not fire after the screen is left.
     */
    @Override
    public void onBackPressed() {
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
        super.onBackPressed();
    }

    /**
     * Sets up the screen from the launch intent. The window feature is requested and the theme set
     * before setContentView, where they take effect. An incoming action ends the screen at once.
     * Otherwise a three-minute timer is armed, buttons and sums are filled, the service is bound
     * and configScreen runs. A failure while reading the sums returns before the bind, so this
     * screen can then send no packets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar

        super.onCreate(savedInstanceState);
        try {
            hideInfoButton = getSharedPreferences("iTaxi", MODE_MULTI_PROCESS).getInt("HideInfoCalcButton", 0);
        } catch (Exception en) {
            Log.d("iTaxi_CalcForm", "Create CalcForm0");
        }

        ;
        TMainClassApp mca = (TMainClassApp) this.getApplication();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // "1" selects the black theme and "2" the white one; other numbers keep the default.
        int theme = Integer.parseInt(sp.getString("UseInthernalTheme", "0"));
        if (theme == 1)
            setTheme(R.style.BlackTheme);
        if (theme == 2)
            setTheme(R.style.WhiteTheme);

        Log.d("iTaxi_CalcForm", "Create CalcForm1");
        setContentView(R.layout.calcform_n1);

        Toolbar myToolBar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolBar);

        dataHelper = mca.reader;
        database = mca.dataCache;
        Intent result = this.getIntent();
        if (result != null) {
            try {
                Log.d("iTaxi_CalcForm", "Create CalcForm StartOrder: " + this.getIntent().getExtras().getString("ID"));
            } catch (Exception e) {
                Log.d("iTaxi_CalcForm", "Error CalcForm Order read");
            }
            ;

            String data = result.getAction();
            Uri uriData = result.getData();

            Log.d("iTaxi_CalcForm", "In action:" + data + " URI:" + uriData);

            // A launch that carries an action is handled as card data. The launch URI, with every
            // "|" removed (the record's separator), is appended as card entries to the
            // MarginDetailInfo preference; Pay_Order_Card is set, and the screen finishes with
            // result 2.
            if (data != null) {

                String card = uriData.toString().replace("|", "");
                String txtResult = "CARD=LifePay|PCARD=" + card;
                SharedPreferences.Editor editor = sp.edit();
                // "Errors" stands in front when no record was saved, giving for example
                // "Errors|CARD=...".
                String orderData = sp.getString("MarginDetailInfo", "Errors") + "|" + txtResult;
                editor.putString("MarginDetailInfo", orderData);
                editor.putBoolean("Pay_Order_Card", true);
                editor.commit();

                setResult(2, res);
                finish();
                return;
            }
        }
        // Closes the screen after 3 * 60 * 1000 = 180000 ms, whatever state it is in, without
        // setting a result.
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    finish();
                } catch (Exception e) {
                    Log.d("iTaxi_CalcForm", "Err CloseForm: " + e.getMessage());
                }
            }


        }, 3 * 60 * 1000);

        iButtonN1 button = null;

        // buttonId values 13, 14 and 15 are the ones MenuAllClick dispatches on.
        button = (iButtonN1) findViewById(R.id.ButtonMenu1);
        if (button != null) {
            if (hideInfoButton == 0) {
                button.setIconAndText(R.drawable.a25bm, getResources().getString(R.string.ButtonInfo));
                button.buttonId = 13;
            } else {
                button.setIconAndText(0, "");
                button.buttonId = 0;
                button.setEnabled(false);
            }
            ;
        }

        button = (iButtonN1) findViewById(R.id.ButtonMenu2);
        if (button != null) {
            button.setIconAndText(R.drawable.a7b, getResources().getString(R.string.ButtonPay));
            button.buttonId = 14;
        }

        button = (iButtonN1) findViewById(R.id.ButtonMenu3);
        if (button != null) {
            button.setIconAndText(R.drawable.a1bm, getResources().getString(R.string.ButtonBack));
            button.buttonId = 15;
        }

        ((iButtonN1) findViewById(R.id.ButtonMenu1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuAllClick(v);
            }
        });

        ((iButtonN1) findViewById(R.id.ButtonMenu2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuAllClick(v);
            }
        });

        ((iButtonN1) findViewById(R.id.ButtonMenu3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuAllClick(v);
            }
        });

        Log.d("iTaxi_CalcForm", "Конструктор TCalc старт5");
        try {
            // The shown sum and the minimum both start from the intent's Money; for example 250.0
            // gives "250.0".
            amountText = Double.toString(orderMoney = this.getIntent().getExtras().getDouble("Money"));

            maxLimitPay = this.getIntent().getExtras().getDouble("MaxLimitPay");
            editMode = this.getIntent().getExtras().getInt("TypeEditMoney"); // Тип ввода суммы
            detailOrderCostInfo = this.getIntent().getExtras().getString("DetailOrderCostInfo");
            orderId = this.getIntent().getExtras().getString("ID");
            marginDetailInfo = this.getIntent().getExtras().getString("MarginDetailInfo");
            typePayId = this.getIntent().getExtras().getInt("TypePay_ID");

            tariffId = this.getIntent().getExtras().getString("Tariff_ID");
            Log.d("iTaxi_CalcForm", "Конструктор TCalc sets1");

            patternCheck = database.buildReceipt(orderId).driverName;
            Log.d("iTaxi_CalcForm", "Конструктор TCalc sets2");
            refreshMainDisplay();

            moneyPayId1 = this.getIntent().getExtras().getDouble("Money_PayID1");
            moneyPayId2 = this.getIntent().getExtras().getDouble("Money_PayID2");
            Log.d("iTaxi_CalcForm", "Конструктор TCalc sets3");
        } catch (Exception e) {
            Log.w("iTaxi_CalcForm", "Конструктор:" + e.getMessage());
            // Returning here skips binding to the service, the service buttons and configScreen.
            return;
        }
        try {
            mConnection = new ServiceConnection() {

                // Вызывается когда соединение с сервисом установлено
                // Получаем экземпляр IBinder
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Registers mMessenger with a what=65530 message that carries replyTo, then
                    // calls setFlagCurr(0).
                    mService = new Messenger(service);
                    try {
                        /*
                         * Мы получили ссылку от сервиса, теперь можем обмениваться
                         * данными
                         */
                        Message msg = new Message();
                        msg.what = 65530;
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                        setFlagCurr(0);
                    } catch (RemoteException e) {
                        String s = "Err sConn1: " + e.getMessage();
                        Log.e("iTaxi_CalcForm", s);
                    }
                }

                // Вызывается когда соединение с сервисом потеряно
                @Override
                public void onServiceDisconnected(ComponentName className) {
                }
            };

            // подсоединяемся к сервису с помощью интента
            boolean bound = bindService(new Intent(this, SolratoService.class).setPackage(this.getPackageName()), mConnection, 0);
            // bindService is called with flags 0, which does not create the service, so a
            // successful bind is followed by startService. The connection callback arrives once
            // the service runs.
            if (bound) {
                startService(new Intent(this, SolratoService.class).setPackage(this.getPackageName()));
            }

            button = null;
            // The first three order services get the three URL buttons, with index i becoming
            // buttonId. From the fourth service on, button still refers to the third view, so the
            // last service ends up on it.
            OrderInfo actorder = (OrderInfo) database.findOrderRef(this.getIntent().getExtras().getString("ID"));
            for (int i = 0; i < actorder.details.services.size(); i++) {

                LabelInfo labelUI = actorder.details.services.get(i);
                if (i == 0)
                    button = (iButtonN1) findViewById(R.id.UrlButtonMenu1);
                if (i == 1)
                    button = (iButtonN1) findViewById(R.id.UrlButtonMenu2);
                if (i == 2)
                    button = (iButtonN1) findViewById(R.id.UrlButtonMenu3);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                    // The icon is looked up as a drawable by the name in value; an unknown name
                    // resolves to 0.
                    button.setIconAndText(this.getResources().getIdentifier(labelUI.value, "drawable", this.getPackageName()), labelUI.label);
                    button.buttonId = i;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            onOpenUrl(v);
                        }
                    });

                }

            }

        } catch (Exception e) {
            Log.w("iTaxi_CalcForm", "Err sConn2: " + e.getMessage());
        }

        // Runs only after the intent values are read, because it needs typePayId, the sums and the
        // database.
        configScreen();

    }

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothSocket bluetoothSocket;
    public BluetoothDevice printerDevice;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord for the printer socket.
     */
    public UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public ProgressDialog connectDialog;
    /**
     * Created on the main thread, it receives the connect thread's outcome in arg2. 1 means
     * connected, and printing starts on a PrintReceiptThread; 2 means a connection error; 3
     * redraws the screen. The progress dialog is dismissed first in every case.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            connectDialog.dismiss();
            if (msg.arg2 == 1) {
                Toast.makeText(TCalcForm.this, "Печать чека", Toast.LENGTH_LONG).show();
                new PrintReceiptThread(TCalcForm.this).start();
            }
            if (msg.arg2 == 2) {
                Toast.makeText(TCalcForm.this, "Ошибка связи", Toast.LENGTH_LONG).show();
            }
            if (msg.arg2 == 3) {
                configScreen();
            }
        }
    };

    /**
     * Connects to the printer saved under PrintDeviceAddress. If Bluetooth is off, it asks the
     * user to turn it on, and onActivityResult calls this again on success. Otherwise it shows a
     * non-cancelable progress dialog and connects on a new thread, since connect blocks, then
     * posts the outcome to resultHandler.
     */
    public final void connectBluetoothPrinter() {

        String tarAddress = PreferenceManager.getDefaultSharedPreferences(TCalcForm.this).getString("PrintDeviceAddress", "0");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // no printer chosen yet: nothing to connect to
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(tarAddress)) {
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 2);
            } else {
                printerDevice = bluetoothAdapter.getRemoteDevice(tarAddress);
                connectDialog = ProgressDialog.show(TCalcForm.this, this.getResources().getString(R.string.Connecting) + "...", printerDevice.getName() + " : " + printerDevice.getAddress(),
                        true, false);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            bluetoothSocket = printerDevice.createRfcommSocketToServiceRecord(sppUuid);
                            // Discovery is stopped before connecting because it slows RFCOMM
                            // connections.
                            bluetoothAdapter.cancelDiscovery();
                            bluetoothSocket.connect();
                            Message msg = new Message();
                            msg.arg1 = 0;
                            msg.arg2 = 1;
                            TCalcForm.this.resultHandler.sendMessage(msg);

                        } catch (IOException e) {
                            Log.d("iTaxi", "CouldNotConnectToSocket", e);
                            try {
                                // A failed connect closes the socket before reporting code 2.
                                bluetoothSocket.close();
                                Log.d("iTaxi_CalcForm", "SocketClosed");
                            } catch (IOException ioe) {
                                Log.d("iTaxi_CalcForm", "CouldNotCloseSocket");
                            }
                            Message msg = new Message();
                            msg.arg1 = 0;
                            msg.arg2 = 2;
                            TCalcForm.this.resultHandler.sendMessage(msg);
                        }
                    }
                }.start();

            }
        }

    }

// ////////////////////////////////Блок вспомогательных полей и структур////////////////////////

    public EmptyStub protocolConstants = new EmptyStub();
    /**
     * Decoder for incoming packet bytes, built with URL-safe, unpadded Base64 flags;
     * ServerMessageHandler reads the XML text through it.
     */
    public ByteCodec byteCodec = new ByteCodec(this, Base64.URL_SAFE | Base64.NO_PADDING);
    /**
     * Cost-detail text sent in packets and the result, shown by the info screen and reloaded from
     * the receipt's address field.
     */
    public String detailOrderCostInfo = "";
    /**
     * True until the first keypad press, so that the first digit replaces the preset sum.
     */
    public Boolean firstInput = true;

    /**
     * Backing lists for dialogs 2, 3 and 6. The listeners index them by the dialog's positions, so
     * each list must stay as it was when its dialog was built.
     */
    public ArrayList<Object> additionalServices = new ArrayList<Object>();
    public ArrayList<Object> typePayList = new ArrayList<Object>();

    public ArrayList<Object> paymentOptions = new ArrayList<Object>();

    /**
     * Buttons of dialog 8. Positive switches the order to pay type 3 and reloads the sum without
     * sending anything to the server. Any other button sends a webmoney_get_url request with the
     * order data and shows wait dialog 7.
     */
    public DialogInterface.OnClickListener cashClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ListView lv = ((AlertDialog) dialog).getListView();
            dialog.cancel();
            if (which == Dialog.BUTTON_POSITIVE) {
                database.setOrderState(
                        orderId, 3);
                typePayId = 3;
                refreshMoneyOrder();
                Toast.makeText(TCalcForm.this, R.string.ChangeTypePayToCash,
                        Toast.LENGTH_SHORT).show();

                readyFlag = 1; // Можно отправлять пакет на сервер

            } else {
                OrderInfo actorder = (OrderInfo) database.findOrderRef(TCalcForm.this.getIntent().getExtras().getString("ID"));
                // Отправить пакет с описанием оплаты
                String Ret = "";
                if (AppConfig.format.equals("xml")) {

                    Ret = "<mdv ver=\"1\" command=\"webmoney_get_url\" >";
                    Ret = Ret + "<Money>" + parseAmount() + "</Money>";
                    Ret = Ret + "<MoneyTaxo>" + TCalcForm.this.getIntent().getExtras().getDouble("Money") + "</MoneyTaxo>";
                    Ret = Ret + "<OrderID>" + TCalcForm.this.getIntent().getExtras().getString("ID") + "</OrderID>";
                    Ret = Ret + "<DistanceOrder>" + TCalcForm.this.getIntent().getExtras().getDouble("DistanceOrder") + "</DistanceOrder>";
                    Ret = Ret + "<MarginDetailInfo>" + marginDetailInfo + "</MarginDetailInfo>";
                    Ret = Ret + "<Tariff_ID>" + tariffId + "</Tariff_ID>";

                    Ret = Ret + "<detailordercostinfo>" + detailOrderCostInfo + "</detailordercostinfo>";

                    Ret = Ret + "<Type_Pay>" + actorder.details.clientId + "</Type_Pay>";
                    Ret = Ret + "</mdv>";

                }
                if (AppConfig.format.equals("json")) {

                    Ret = "{ \"cmd\":\"webmoney_get_url\", ";
                    Ret = Ret + "\"Money\":\"" + parseAmount() + "\", ";
                    Ret = Ret + "\"MoneyTaxo\":\"" + TCalcForm.this.getIntent().getExtras().getDouble("Money") + "\", ";
                    Ret = Ret + "\"OrderID\":\"" + TCalcForm.this.getIntent().getExtras().getString("ID") + "\", ";

                    Ret = Ret + "\"DistanceOrder\":\"" + TCalcForm.this.getIntent().getExtras().getDouble("DistanceOrder") + "\", ";
                    Ret = Ret + "\"MarginDetailInfo\":\"" + marginDetailInfo + "\", ";
                    Ret = Ret + "\"Tariff_ID\":\"" + tariffId + "\", ";

                    Ret = Ret + "\"detailordercostinfo\":\"" + detailOrderCostInfo + "\", ";

                    Ret = Ret + "\"Type_Pay\":\"" + actorder.details.clientId + "\" ";
                    Ret = Ret + "}";

                }

                sendPacketToServer(Ret, true, true, TimeUtil.deadlineMillis(15), false);
                showDialog(7, null);
            }
        }
    };

    /**
     * Applies the receipt-form choice on the positive button. Position 0 clears bsoId. Any other
     * position takes the entry at position minus one, stores its number and deletes it from both
     * the Bso table and bsoList, so it is offered no more. Item clicks themselves only log.
     */
    public DialogInterface.OnClickListener bsoClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ListView lv = ((AlertDialog) dialog).getListView();
            if (which == Dialog.BUTTON_POSITIVE) {

                if (lv.getCheckedItemPosition() == 0) {
                    bsoId = -1;
                } else {

                    ConfigEntry bso = (ConfigEntry) database.bsoList.get(lv.getCheckedItemPosition() - 1);
                    bsoId = bso.number;

                    // Удаляем выбранный БСО из базы и из списка
                    int bsoNumber = bso.number;
                    OrderDatabase bsoDb = database.database;
                    long rowId = bsoNumber;
                    try {
                        bsoDb.database = bsoDb.dbHelper.getWritableDatabase();
                        // The row is matched by an _id equal to the entry's number.
                        String sql = "DELETE FROM Bso WHERE _id=" + rowId + ";";
                        bsoDb.database.execSQL(sql);
                        bsoDb.database.close();
                    } catch (SQLiteException e) {
                        Log.e("iTaxi_DB", "Ошибка удаления BSO " + e.getMessage());
                    }
                    for (int i = 0; i < database.bsoList.size(); i++) {
                        if (((ConfigEntry) database.bsoList.get(i)).number.intValue() == bsoNumber) {
                            database.bsoList.remove(i);
                            break;
                        }
                    }

                }
            } else {
                Log.d("iTaxi", "which = " + which);
            }
        }
    };
    /**
     * Acts on dialog 6's positive button according to the chosen option's code. Code 0 closes the
     * order, code 1 hands payment to the external app, and code 2 asks the server for a payment
     * URL and waits in dialog 7.
     */
    public DialogInterface.OnClickListener paymentClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ListView lv = ((AlertDialog) dialog).getListView();
            if (which == Dialog.BUTTON_POSITIVE) {

                CodeMessage serv = (CodeMessage) paymentOptions.get(lv.getCheckedItemPosition());

                if (serv.code == 0) {
                    closeOrder();
                }
                if (serv.code == 1) {

                    PackageManager pm = TCalcForm.this.getPackageManager();

                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = pm.getPackageInfo("com.lifepay.ui", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (packageInfo != null) {
                        Uri url1;

                        String randomOrderID = "Оплата такси";

                        String amountText = "&amount=" + parseAmount() + "&currency=643&app_id=LIFEPAY_APP_ID";

                        // The amount and fixed query parameters are appended to a custom-scheme
                        // URI that the viewer intent below opens.
                        url1 = Uri.parse("lifepay://?description=" + randomOrderID + amountText);

                        // Result fields are saved to the default preferences instead of a result
                        // intent. Here marginDetailInfo gets its entries appended rather than
                        // prepended, so bsoId 7, typePayId 3 and "X" give
                        // "X|BSO_ID=7|TypePay_ID=3".
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TCalcForm.this);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("Pay", true);
                        editor.putString("ID", TCalcForm.this.getIntent().getExtras().getString("ID"));
                        editor.putInt("Tag", TCalcForm.this.getIntent().getExtras().getInt("Tag"));

                        editor.putFloat("DistanceOrder", (float) TCalcForm.this.getIntent().getExtras().getDouble("DistanceOrder"));

                        if (bsoId != -1)
                            marginDetailInfo = marginDetailInfo + "|BSO_ID=" + bsoId;

                        if (typePayId != -1)
                            marginDetailInfo = marginDetailInfo + "|" + "TypePay_ID=" + typePayId;

                        editor.putString("MarginDetailInfo", marginDetailInfo);
                        editor.putString("DetailOrderCostInfo", detailOrderCostInfo);

                        editor.putFloat("MoneyTaxo", (float) TCalcForm.this.getIntent().getExtras().getDouble("Money"));
                        editor.putFloat("Money", (float) parseAmount());

                        editor.putString("Tariff_ID", TCalcForm.this.getIntent().getExtras().getString("Tariff_ID"));
                        editor.commit();

                        Intent intent = new Intent(Intent.ACTION_VIEW, url1);
                        startActivity(intent);

                        readyFlag = 1; // Можно отправлять пакет на сервер

                    }
                }
                if (serv.code == 2) {
                    OrderInfo actorder = (OrderInfo) database.findOrderRef(TCalcForm.this.getIntent().getExtras().getString("ID"));
                    // Отправить пакет с описанием оплаты
                    String Ret = "";
                    if (AppConfig.format.equals("xml")) {

                        Ret = "<mdv ver=\"1\" command=\"webmoney_get_url\" >";
                        Ret = Ret + "<Money>" + parseAmount() + "</Money>";
                        Ret = Ret + "<MoneyTaxo>" + TCalcForm.this.getIntent().getExtras().getDouble("Money") + "</MoneyTaxo>";
                        Ret = Ret + "<OrderID>" + TCalcForm.this.getIntent().getExtras().getString("ID") + "</OrderID>";

                        Ret = Ret + "<DistanceOrder>" + TCalcForm.this.getIntent().getExtras().getDouble("DistanceOrder") + "</DistanceOrder>";

                        Ret = Ret + "<MarginDetailInfo>" + marginDetailInfo + "</MarginDetailInfo>";
                        Ret = Ret + "<Tariff_ID>" + tariffId + "</Tariff_ID>";
                        Ret = Ret + "<detailordercostinfo>" + detailOrderCostInfo + "</detailordercostinfo>";

                        Ret = Ret + "<Type_Pay>" + actorder.details.clientId + "</Type_Pay>";
                        Ret = Ret + "</mdv>";

                    }
                    if (AppConfig.format.equals("json")) {

                        Ret = "{ \"cmd\":\"webmoney_get_url\", ";
                        Ret = Ret + "\"Money\":\"" + parseAmount() + "\", ";
                        Ret = Ret + "\"MoneyTaxo\":\"" + TCalcForm.this.getIntent().getExtras().getDouble("Money") + "\", ";
                        Ret = Ret + "\"OrderID\":\"" + TCalcForm.this.getIntent().getExtras().getString("ID") + "\", ";

                        Ret = Ret + "\"DistanceOrder\":\"" + TCalcForm.this.getIntent().getExtras().getDouble("DistanceOrder") + "\", ";
                        Ret = Ret + "\"MarginDetailInfo\":\"" + marginDetailInfo + "\", ";
                        Ret = Ret + "\"Tariff_ID\":\"" + tariffId + "\", ";
                        Ret = Ret + "\"detailordercostinfo\":\"" + detailOrderCostInfo + "\", ";

                        Ret = Ret + "\"Type_Pay\":\"" + actorder.details.clientId + "\" ";

                        Ret = Ret + "}";

                    }

                    // Deadline of 15 seconds from TimeUtil.now().
                    sendPacketToServer(Ret, true, true, TimeUtil.now() + 15 * 1000, false);
                    showDialog(7, null);

                }

            }
        }
    };

    /**
     * Services whose index is 1 cannot be unchecked: a click on one checks it again.
     */
    public DialogInterface.OnMultiChoiceClickListener serviceChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {

            TariffInfo varSer = (TariffInfo) additionalServices.get(which);
            if (varSer.index == 1) {
                ((AlertDialog) dialog).getListView().setItemChecked(which, true);
            }

            Log.d("iTaxi", "which = " + which + ", isChecked = " + isChecked);
        }
    };

    /**
     * Rebuilds the order's extra services from the checked positions. All are cleared first, then
     * each checked service with index 0 is added back and the sum is reloaded. Services with index
     * 1 are never passed to updateOrderParam.
     */
    public DialogInterface.OnClickListener serviceConfirmListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            database.clearEquipment(orderId);
            SparseBooleanArray checkedItems = ((AlertDialog) dialog).getListView().getCheckedItemPositions();

            for (int i = 0; i < checkedItems.size(); i++) {
                int key = checkedItems.keyAt(i);

                if ((checkedItems.get(key) == true) && (((TariffInfo) additionalServices.get(key)).index == 0))
                    database.updateOrderParam(orderId, ((TariffInfo) additionalServices.get(key)));

            }
            /* Обновления экрана после установки параметров */
            refreshMoneyOrder();
        }
    };

    /**
     * Switches the pay type on the positive button. It saves the type locally, reloads the sum,
     * sends type_pay to the server, shows the progress bar and schedules updateCallback one second
     * later to redraw with the new split. A click with nothing checked does nothing.
     */
    public DialogInterface.OnClickListener typePayClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ListView lv = ((AlertDialog) dialog).getListView();
            if (which == Dialog.BUTTON_POSITIVE) {
                if (lv.getCheckedItemPosition() != -1) {
                    ServiceItem serv = (ServiceItem) typePayList.get(lv.getCheckedItemPosition());
                    database.setOrderState(orderId, serv.serviceId);
                    typePayId = serv.serviceId;

                    refreshMoneyOrder();

                    String Ret = "";
                    // The order id comes from database.currentOrder. The XML form carries
                    // fromcalc="1"; the JSON form has no such field.
                    if (AppConfig.format.equals("xml"))
                        Ret = "<mdv ver=\"1\" command=\"update_request\" type=\"type_pay\" orderid=\"" + database.currentOrder.details.orderId + "\" tp=\"" + serv.serviceId + "\" fromcalc=\""
                                + 1 + "\" >";

                    if (AppConfig.format.equals("xml"))
                        Ret = Ret + "</mdv>";

                    if (AppConfig.format.equals("json")) {
                        Ret = "{ \"cmd\":\"update_request\", \"type\":\"type_pay\", ";

                        Ret = Ret + "\"orderid\":\"" + database.currentOrder.details.orderId + "\", ";
                        Ret = Ret + "\"tp\":\"" + serv.serviceId + "\" ";

                        Ret = Ret + "}";
                    }

                    sendPacketToServer(Ret, true, true, TimeUtil.deadlineMillis(15), false);

                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.update_progressBar);
                    if ((progressBar != null) && (progressBar.getVisibility() == View.INVISIBLE)) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    updateHandler.sendEmptyMessageDelayed(1, 1000);

                    readyFlag = 1; // Можно отправлять пакет на сервер

                }
            } else {
                Log.d("iTaxi_CalcForm", "which = " + which);
            }
        }
    };

    /**
     * The positive button leaves the screen open; the other button closes the order.
     */
    public DialogInterface.OnClickListener cardConfirmListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == Dialog.BUTTON_POSITIVE) {
            } else {
                closeOrder();
            }
        }
    };

    /**
     * Created in onCreate; it stays null if onCreate returned before binding. onDestroy hands it
     * to SolratoService.release.
     */
    public ServiceConnection mConnection = null;

    @Override
    public void onDestroy() {
        // the service drops this screen's messenger, and the connection is released
        SolratoService.release(this, mService, mMessenger, mConnection);
        super.onDestroy();
    }
}
