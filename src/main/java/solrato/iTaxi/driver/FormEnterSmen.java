/*
 * Drives the driver's shift-entry screen: a PIN fragment first, and on request a zones fragment in
 * the same container. onCreate binds to SolratoService and, once connected, hands it a reply
 * messenger. sendRequest posts Bundles through serviceMessenger, and ResponseHandler parses the
 * XML carried in returned packets. A txt_msg reply shows its text, then switches to zones or
 * closes the form; a list_zones reply refills zones and refreshes the list. Requests made before
 * the connection exists are dropped, and onDestroy releases both messengers and the connection
 * through the service.
 */
package solrato.iTaxi.driver;

import android.util.Base64;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;

import app.lifecycle.ByteCodec;

import app.taxi.ZoneAdapter;
import app.taxi.EmptyStub;
import app.taxi.RouteInfo;
import app.taxi.LocaleContextWrapper;
import app.taxi.TimeUtil;
import app.taxi.ActivatePinFragment;
import app.taxi.ShiftZonesFragment;
import app.taxi.AppConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;



import solrato.iTaxi.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.taxi.ExceptionLogger;

public class FormEnterSmen extends AppCompatActivity {
    /**
     * Wraps ResponseHandler, which is created on the main thread during construction, so service
     * replies are handled there and may touch views directly.
     */
    public final Messenger incomingMessenger = new Messenger(new ResponseHandler());
    /**
     * Null until onServiceConnected runs; sendRequest checks it and sends nothing while it is
     * null.
     */
    public Messenger serviceMessenger = null;
    /**
     * Holds RouteInfo entries built from list_zones replies; it is cleared at the start of each
     * such reply, so it reflects only the latest list.
     */
    public ArrayList<Object> zones = new ArrayList<>();
    /**
     * When true, a list_zones reply with at least one nonzero NumQueue closes the form.
     */
    public Boolean finishOnQueue = Boolean.FALSE;
    public EmptyStub appState = new EmptyStub();
    /**
     * Reads the reply text out of packet bytes in ResponseHandler; it is created with URL-safe,
     * unpadded Base64 flags.
     */
    public ByteCodec byteCodec = new ByteCodec(this, Base64.URL_SAFE | Base64.NO_PADDING);

    /**
     * Called from both onCreateOptionsMenu and onPrepareOptionsMenu, so each preparation starts
     * from an empty menu with group dividers enabled.
     */
    public final void setupMenu(Menu menu) {
        menu.clear();
        MenuCompat.setGroupDividerEnabled(menu, true);
        PreferenceManager.getDefaultSharedPreferences(this).getString("lang", "ru");
        Fragment fragmentByTag = getFragmentManager().findFragmentByTag("EnterPassword");
        if (fragmentByTag == null || !fragmentByTag.isVisible()) {
            Fragment fragmentByTag2 = getFragmentManager().findFragmentByTag("EnterZone");
            if (fragmentByTag2 != null) {
                fragmentByTag2.isVisible();
            }
        }
    }

    /**
     * Any map fragment is removed first, from both the support and the framework fragment manager;
     * a failure there is only logged, so the switch still happens. n == 1 shows the PIN fragment
     * tagged "EnterPassword", n == 2 the zones fragment tagged "EnterZone", and any other n only
     * removes the map.
     */
    public synchronized void showFragment(int n) {
        FragmentManager fragmentManager = getFragmentManager();
        try {
            // remove a map fragment left in the container, if any
            if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.map)).commit();
            }
            if (getFragmentManager().findFragmentById(R.id.map) != null) {
                fragmentManager.beginTransaction().remove(getFragmentManager().findFragmentById(R.id.map)).commit();
            }
        } catch (Exception e) {
            Log.e("iTaxi_FormSmen", "ERR View Form map: " + e.getMessage());
        }
        if (n == 1) {
            Log.d("iTaxi_FormSmen", "SetViewForm Fragment !!!");
            ActivatePinFragment activatePinFragment = new ActivatePinFragment();
            fragmentManager.beginTransaction().replace(R.id.container, activatePinFragment, "EnterPassword").commit();
        }
        if (n == 2) {
            ShiftZonesFragment zonesFragment2 = new ShiftZonesFragment();
            fragmentManager.beginTransaction().replace(R.id.container, zonesFragment2, "EnterZone").commit();
        }
    }

    /**
     * Picks the body by AppConfig.format: "json" gives the JSON command, "xml" the XML element,
     * and any other value an empty string, which is still sent. The reply lands in the list_zones
     * branch of ResponseHandler.
     */
    public void requestZoneList() {
        String xmlRequest = AppConfig.format.equals("xml") ? "<mdv ver=\"1\" command=\"list_zones\" />" : "";
        String request = AppConfig.format.equals("json") ? "{ \"cmd\":\"list_zones\" }" : xmlRequest;
        Boolean value = Boolean.TRUE;
        // TRUE fills both callBackInfo and controlTimeSend, the deadline comes from
        // TimeUtil.deadlineMillis(15), and the request is not marked as the last packet.
        sendRequest(request, value, value, TimeUtil.deadlineMillis(15), Boolean.FALSE);
    }

    /**
     * Wraps the base context with LocaleContextWrapper so resources load in the locale it applies.
     */
    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(context));
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity on back, whichever fragment is showing.
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The no-title feature has to be requested before setContentView, because window features
        // cannot change once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.main_form_activate);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The PIN fragment appears before any service link exists, so it shows even when binding
        // fails.
        showFragment(1);
        try {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    FormEnterSmen.this.serviceMessenger = new Messenger(binder);
                    try {
                        // hand our reply messenger to the service
                        Message message = new Message();
                        message.what = 65530;
                        FormEnterSmen form = FormEnterSmen.this;
                        message.replyTo = form.incomingMessenger;
                        form.serviceMessenger.send(message);
                    } catch (RemoteException e) {
                        Log.e("iTaxi_FormSmen",
                                new StringBuilder().append("Err Create1: ").append(e.getMessage()).toString());
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {}
            };
            // With flags 0 the bind does not create the service itself; startService runs only
            // when bindService returns true, and onServiceConnected follows once the service is
            // running.
            if (bindService(new Intent(this, SolratoService.class).setPackage(getPackageName()), connection, 0)) {
                startService(new Intent(this, SolratoService.class).setPackage(getPackageName()));
            }
        } catch (Exception e) {
            // A failure here is only logged; the form stays on the PIN fragment with no service
            // link, so sendRequest sends nothing.
            ExceptionLogger.appendAndLog(e, new StringBuilder().append("Err Create: "), "iTaxi_FormSmen");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupMenu(menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // Any new intent that carries extras resets the screen to the PIN fragment; intents
            // without extras change nothing.
            if (intent.getExtras() != null) {
                showFragment(1);
            }
        } catch (Exception e) {
            Log.e("iTaxi_FormSmen", "OnNewIntent !!!");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Opens a tel: URI with ACTION_VIEW, leaving the system to pick the dialer.
        if (menuItem.getItemId() == R.id.call_taxi) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(String.format("tel:+70000000000"))));
        }
        // Makes the system prepare the menu again, which runs setupMenu.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Packs the body and its flags into a Bundle on a message and posts it to serviceMessenger.
     * The result is 0 on every path: sent, not connected, or failed.
     */
    public int sendRequest(String request, Boolean callBackInfo, Boolean controlTimeSend, long maxWaitTime,
            Boolean isLastSendPackets) {
        if (serviceMessenger == null) {
            return 0;
        }
        Message message = new Message();
        message.what = 1;
        message.arg1 = 21;
        message.arg2 = 0;
        Bundle data = new Bundle();
        // The body goes under the key "XML" whichever format requestZoneList chose.
        data.putString("XML", request);
        data.putBoolean("CallBackInfo", callBackInfo);
        data.putBoolean("ControlTimeSend", controlTimeSend);
        data.putLong("MaxWaitTime", maxWaitTime);
        data.putBoolean("IS_Last_Send_Packets", isLastSendPackets);
        message.setData(data);
        try {
            try {
                // A RemoteException here, such as when the service process has died, is printed
                // and the message is lost.
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Acts only on messages with arg1 == 4, whose arg2 is a packet type and whose Bundle holds the
     * packet under "BinData". The root attribute "command" of the parsed XML selects txt_msg or
     * list_zones; any other command is parsed and ignored.
     */
    public class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            if (message.arg1 == 4) {
                Bundle data = message.getData();
                FormEnterSmen form = FormEnterSmen.this;
                int packetType = message.arg2;
                byte[] binData = data.getByteArray("BinData");
                // only these packet types carry a reply for this form
                if (packetType != 56) {
                    if (packetType != -2147483592) {
                        if (packetType != 57) {
                            return;
                        }
                    }
                }
                // the reply text follows a 39-byte packet header
                String reply = form.byteCodec.readString(binData, 39, binData.length - 39);
                Log.d("iTaxi_FormSmen", "Start \u041f\u0440\u0438\u0435\u043c XML \u043e\u0442\u0432\u0435\u0442\u0430");
                // An empty reply is skipped without parsing.
                if (!reply.equals("")) {
                    try {
                        InputSource source = new InputSource();
                        source.setCharacterStream(new StringReader(reply));
                        Document document;
                        try {
                            // A parse failure prints its stack trace and drops the reply, leaving
                            // the screen as it is.
                            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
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
                        Boolean hasStatus = Boolean.FALSE;
                        String command = documentElement.getAttribute("command");
                        boolean isTextMessage = command.equals("txt_msg");
                        int i = 0;
                        // Scans the children for the text and two markers, show_zones and
                        // StatusTaP_ID. For example, a reply with TXTMessage and StatusTaP_ID but
                        // no show_zones gives toZones false, so the form finishes after the text
                        // is shown.
                        if (isTextMessage) {
                            String messageText = null;
                            i = 0;
                            Boolean showZones = hasStatus;
                            for (; i < childNodes.getLength(); i++) {
                                Node node = childNodes.item(i);
                                if (node.getNodeName().equals("show_zones")) {
                                    showZones = Boolean.TRUE;
                                }
                                if (node.getNodeName().equals("ShowTime")) {
                                    Integer.parseInt(node.getTextContent());
                                }
                                if (node.getNodeName().equals("SoundTime")) {
                                    Integer.parseInt(node.getTextContent());
                                }
                                if (node.getNodeName().equals("TXTMessage")) {
                                    messageText = node.getTextContent();
                                }
                                if (node.getNodeName().equals("StatusTaP_ID")) {
                                    hasStatus = Boolean.TRUE;
                                }
                            }
                            Log.d("iTaxi_FormSmen",
                                    "\u041e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u043c \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435");
                            TextView view = (TextView) form.findViewById(R.id.dialog_message_textView1);
                            if (view != null) {
                                view.setText(Html.fromHtml(messageText));
                                // LinkMovementMethod makes links in the HTML text tappable.
                                view.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                            // the text stays on screen for two seconds before the form moves on
                            final boolean toZones = hasStatus && showZones;
                            // The delay is 2000 ms only when the text view was found; otherwise it
                            // is 0 and the switch or finish runs as soon as the handler's queue
                            // reaches it.
                            postDelayed(() -> {
                                if (toZones) {
                                    form.showFragment(2);
                                } else {
                                    form.finish();
                                }
                            }, view != null ? 2000L : 0L);
                        }
                        // i is still 0 here, because the txt_msg branch runs only for a different
                        // command. Each Zone child maps ID to startTime, NumQueue to status,
                        // ActivCar to endTime, item1 and item2 to the addresses, and Z_Name to
                        // comment.
                        if (command.equals("list_zones")) {
                            form.zones.clear();
                            Boolean hasQueue = Boolean.FALSE;
                            for (; i < childNodes.getLength(); i++) {
                                Node node = childNodes.item(i);
                                if (node.getNodeName().equals("Zone")) {
                                    RouteInfo zone = new RouteInfo();
                                    zone.startTime = Integer.parseInt(node.getAttributes().getNamedItem("ID").getNodeValue());
                                    try {
                                        // A missing or non-numeric NumQueue is ignored, leaving
                                        // status at RouteInfo's initial value.
                                        zone.status = Integer.parseInt(node.getAttributes().getNamedItem("NumQueue")
                                                .getNodeValue());
                                    } catch (Exception e) {}
                                    try {
                                        Integer.parseInt(node.getAttributes().getNamedItem("Orders").getNodeValue());
                                    } catch (Exception e) {}
                                    // A missing ID, ActivCar, item1, item2 or Z_Name, or a
                                    // non-numeric ID or ActivCar, throws to the outer catch: zones
                                    // keeps the entries added so far and the adapter is not
                                    // notified.
                                    zone.endTime = Integer.parseInt(node.getAttributes().getNamedItem("ActivCar")
                                            .getNodeValue());
                                    zone.fromAddress = node.getAttributes().getNamedItem("item1").getNodeValue();
                                    zone.toAddress = node.getAttributes().getNamedItem("item2").getNodeValue();
                                    zone.comment = node.getAttributes().getNamedItem("Z_Name").getNodeValue();
                                    if (zone.status != 0) {
                                        hasQueue = Boolean.TRUE;
                                    }
                                    form.zones.add(zone);
                                }
                            }
                            ((ZoneAdapter) ((ListView) form.findViewById(R.id.ListViewOrders)).getAdapter())
                                    .notifyDataSetChanged();
                            // Runs after the list view is refreshed; a list where every NumQueue
                            // is 0 keeps the form open.
                            if (hasQueue && form.finishOnQueue) {
                                form.finish();
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure while handling the reply, such as a missing list view,
                        // is logged here and the reply is dropped.
                        ExceptionLogger.appendAndLog(e, new StringBuilder().append("\u041e\u0448\u0438\u0431\u043a\u0430:"),
                                "iTaxi_FormSmen");
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate and passed to SolratoService.release in onDestroy; it stays null if
     * onCreate failed before creating it.
     */
    public ServiceConnection connection = null;

    @Override
    public void onDestroy() {
        // the service drops this screen's messenger, and the connection is released
        SolratoService.release(this, serviceMessenger, incomingMessenger, connection);
        super.onDestroy();
    }
}
