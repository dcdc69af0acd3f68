package solrato.iTaxi.driver;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import d.i_2;

import solrato.iTaxi.R;

import app.taxi.AppConfig;
import app.taxi.AppState;
import app.taxi.CabinetFragment;
import app.taxi.OrderDatabase;
import app.taxi.EquipmentAdapter;
import app.taxi.LocaleContextWrapper;
import app.taxi.MessageHistoryFragment;
import app.taxi.OrderListFragment;
import taxi.OrganizationItem;
import app.taxi.RobotConfigFragment;
import app.taxi.StringRecord;
import app.taxi.TariffAdapter;
import app.taxi.TimeoutCalculator;
import app.taxi.TripInfo;
import app.taxi.ZonesFragment;

import logging.ErrorLogger;

import html.HtmlFormatter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Main driver screen: binds to SolratoService, sends packets and messages to it, stores preferences,
// loads tariffs and refreshes the open fragments.
public class MainActivity extends i_2 implements u1.c_2,
        com.google.android.gms.common.api.c_2.a_2,
        com.google.android.gms.common.api.c_2.b_2 {
    public ServiceConnection mConnection;
    public AppState session;
    public ProgressDialog pd2 = null;
    public AlertDialog alertDialog2 = null;
    public int counter = 0;
    public OrderManager s_Order = null;
    public Messenger mService = null;
    /**
     * Passed as replyTo to the service, so its replies reach IncomingHandler on this activity's
     * thread.
     */
    public final Messenger mMessenger = new Messenger(new MainActivity.IncomingHandler());
    public TripInfo gpsData = new TripInfo();
    public int countClickMenu = 0;
    public EquipmentAdapter equipAdapter = null;
    public ArrayList<Object> MenuItems = new ArrayList<>();
    public ArrayList<Object> AlertItems = new ArrayList<>();
    public ArrayList<OrganizationItem> ListItems = new ArrayList<>();
    public OrderDatabase DispatchManager = new OrderDatabase(this);
    public long LastUpdateTime = 0;
    public View editor = null;
    public View myView = null;
    public TMainClassApp _App = null;
    public long LastUpdateTime2 = 0;
    public int countClickOrd = 0;
    public int iStateDriver = -1;
    public int appYestDay = AppConfig.appYesterdayType;
    public Boolean pReturnVolume2;
    public Handler handler;
    public Handler mHandler;
    public AlertDialog alertDialog;
    public DialogInterface.OnClickListener dialogClickListener;
    public AdapterView.OnItemClickListener menuItemClickListener;
    public AdapterView.OnItemClickListener alertItemClickListener;
    public NumberPicker numberPicker;
    public TextView infoTextView;
    public ArrayList<StringRecord> tariffs;
    /**
     * Null until assigned; showEnterShiftForm unboxes it.
     */
    public Boolean isEnterSmenActive;
    public u1.b_2 callbackListener;

    // Returns the id of the visible screen fragment, or -1 if none of them is visible.
    public int getActiveFormId() {
        Fragment taxoFragment = getFragmentManager().findFragmentByTag("Taxo");
        if (taxoFragment != null && taxoFragment.isVisible()) return 1;
        Fragment orderFragment = getFragmentManager().findFragmentByTag("ListOrder");
        if (orderFragment != null && orderFragment.isVisible()) return 4;
        Fragment zonesFragment = getFragmentManager().findFragmentByTag("ListZones");
        if (zonesFragment != null && zonesFragment.isVisible()) return 7;
        Fragment fotoFragment = getFragmentManager().findFragmentByTag("FotoControl");
        if (fotoFragment != null && fotoFragment.isVisible()) return 10;
        Fragment historyFragment = getFragmentManager().findFragmentByTag("MessageHistoryLog");
        if (historyFragment != null && historyFragment.isVisible()) return 11;
        Fragment robotFragment = getFragmentManager().findFragmentByTag("RobotConf");
        if (robotFragment != null && robotFragment.isVisible()) return 12;
        Fragment chatFragment = getFragmentManager().findFragmentByTag("Chat");
        if (chatFragment != null && chatFragment.isVisible()) return 14;
        return -1;
    }

    /**
     * Only the first array entry's "IP" is used. An empty value, bad JSON, an empty array or a
     * missing key all give the loopback address.
     */
    public String getServerIp() {
        // Mode 4 is MODE_MULTI_PROCESS, and this file is separate from the default preferences
        // written by the save methods.
        SharedPreferences pref2 = getSharedPreferences("solrato.iTaxi", 4);
        String servers = pref2.getString("Server_IP", "");
        if (servers.equals("")) return "127.0.0.1";
        JSONArray jsonIn;
        try {
            jsonIn = new JSONArray(servers);
        } catch (JSONException e) {
            Log.e("iTaxi_", "JSON :" + e.getMessage());
            return "127.0.0.1";
        }
        try {
            if (jsonIn.length() > 0) {
                JSONObject jsonInObject = jsonIn.getJSONObject(0);
                String ip = jsonInObject.getString("IP");
                return ip;
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("JSON :"), "iTaxi_");
        }
        return "127.0.0.1";
    }

    public final void bringTaskToFront() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.moveTaskToFront(getTaskId(), 0);
    }

    public void showEnterShiftForm(String command, String pin, String type, String id) {
        // Unboxes a Boolean, so isEnterSmenActive must be set before the first call. The flag is
        // set only here; until it is cleared, later calls just log.
        if (!isEnterSmenActive) {
            isEnterSmenActive = true;
            Intent intent = new Intent(this, FormEnterSmen.class);
            intent.putExtra("command", command);
            intent.putExtra("PIN", pin);
            intent.putExtra("Type", type);
            intent.putExtra("ID", id);
            // Request code 2 identifies this form's result.
            startActivityForResult(intent, 2);
        } else {
            Log.d("iTaxi_", "FormEnterSmen already Active ");
        }
    }

    public void reBindService() {
        Log.d("iTaxi_", "ReBindService");
        try {
            // Cleared first, so sends made while rebinding return 0 instead of using the old
            // messenger.
            mService = null;
            stopService(new Intent(MainActivity.this, SolratoService.class));
        } catch (Exception e) {
            Log.e("iTaxi_", "Error3->" + e.toString());
        }

        try {
            mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    mService = new Messenger(service);
                    try {
                        Log.d("iTaxi_", "Пересоздание");
                        Message msg = new Message();
                        // The reply messenger is registered first, so the service knows where to
                        // answer the packet sent next.
                        msg.what = 65530;
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                        byte[] Value = new byte[0];
                        // session must be set before the service connects. A NullPointerException
                        // here is not caught by the RemoteException handler.
                        Objects.requireNonNull(session);
                        new TimeoutCalculator();
                        // The deadline adds twice the raw zone offset to the current epoch millis.
                        // At UTC+3 the offset is 10,800,000 ms, so the value is 21,600,000 ms (six
                        // hours) past now. At UTC it is exactly now.
                        sendPacketToServer(19, Value, Value.length, true, false, System.currentTimeMillis() + 2 * (TimeZone.getDefault().getRawOffset()), true);

                        // The messenger registered earlier is sent with code 65531 before
                        // _App.messenger is overwritten below. Reordering would hand the service
                        // this activity's messenger instead. _App must be non-null here.
                        if (_App.messenger != null) {
                            Message msg2 = new Message();
                            msg2.what = 65531;
                            msg2.replyTo = _App.messenger;
                            try {
                                if (mService != null)
                                    mService.send(msg2);
                            } catch (RemoteException e) {
                                Log.e("iTaxi_", "ReBind Err1:" + e.getMessage());
                            }
                        }
                        _App.messenger = mMessenger;
                    } catch (RemoteException e) {
                        Log.e("iTaxi_", "ReBind Err2:" + e.getMessage());
                    }

                }

                // mService is kept here. A later failed send in sendReconnect or
                // setCurrFormActiveFlag calls reBindService.
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // Flags 0 do not create the service, so the bind completes only once the start below
            // brings it up. Nothing is started if the bind call returns false.
            if (bindService((new Intent(MainActivity.this, SolratoService.class)).setPackage(getPackageName()), mConnection, 0)) {
                // API 26 and later use startForegroundService; older levels use startService.
                if (Build.VERSION.SDK_INT > 25)
                    startForegroundService(new Intent(MainActivity.this, SolratoService.class).setPackage(getPackageName()));
                else
                    startService(new Intent(MainActivity.this, SolratoService.class).setPackage(getPackageName()));
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("ReBind Err3:"), "iTaxi_");
        }
        Log.d("iTaxi_", "ReBindServiceEND");
    }

    public void sendReconnect() {
        if (mService == null) return;
        Message msg = new Message();
        msg.what = 1;
        // Carries its command in the bundle. A failed send triggers a full rebind, unlike
        // sendPacketToServer.
        msg.arg1 = 4005;
        msg.arg2 = 0;
        Bundle b = new Bundle();
        b.putString("Command", "Reconnect");
        msg.setData(b);
        try {
            mService.send(msg);
        } catch (Exception e) {
            Log.e("iTaxi_", "UpdateStatusOrder2 " + e.getMessage());
            reBindService();
        }
    }

    public void refreshStatus() {
        Boolean callbackFlag = false;
        // Always refreshes with the callback flag false.
        refreshScreen(callbackFlag);
    }

    /**
     * The value is unboxed, so null throws. All save methods write the default preferences
     * asynchronously.
     */
    public final void saveFloatPref(String key, Float value) {
        SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySPrefs.edit();
        editor.putFloat(key, value).apply();
        editor.apply();
    }

    public final void saveIntPref(String key, int value) {
        SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySPrefs.edit();
        editor.putInt(key, value).apply();
        editor.apply();
    }

    public final void saveStringPref(String key, String value) {
        SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Same behaviour as saveStringPref.
     */
    public final void saveStringPreference(String key, String value) {
        SharedPreferences mySPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public int sendPacket(int typePack, byte[] packetData, int PackSize, Boolean set, Boolean controlTimeSend, long maxWaitTime) {
        // Always sends with isLastSendPackets false, and returns 0 whatever happens.
        sendPacketToServer(typePack, packetData, PackSize, set, controlTimeSend, maxWaitTime, false);
        return 0;
    }

    /**
     * Does nothing and returns 0 when unbound; otherwise it always returns 0. A RemoteException is
     * only logged, with no rebind. The three Boolean arguments are unboxed before the try, so null
     * throws out of this method.
     */
    public int sendPacketToServer(int typePack, byte[] packetData, int PackSize, Boolean callBackInfo, Boolean controlTimeSend, long maxWaitTime, Boolean isLastSendPackets) {
        if (mService == null) return 0;
        Message msg = new Message();
        msg.what = 1;
        // arg1 20 carries a binary packet in the bundle; sendXmlToServer uses 21 with an XML
        // string.
        msg.arg1 = 20;
        msg.arg2 = 0;
        Bundle b = new Bundle();
        b.putInt("TypeCommand", typePack);
        b.putByteArray("DataSend", packetData);
        b.putInt("SizeSend", PackSize);
        b.putBoolean("CallBackInfo", callBackInfo);
        b.putBoolean("ControlTimeSend", controlTimeSend);
        b.putLong("MaxWaitTime", maxWaitTime);
        b.putBoolean("IS_Last_Send_Packets", isLastSendPackets);
        msg.setData(b);
        try {
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                Log.e("iTaxi_", "SendPacketToServer1 " + e.getMessage());
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("SendPacketToServer2 "), "iTaxi_");
        }

        return 0;
    }

    public int sendXmlToServer(String xmlData, Boolean callBackInfo, Boolean controlTimeSend, long maxWaitTime, Boolean isLastSendPackets) {
        if (mService == null) return 0;
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 21;
        msg.arg2 = 0;
        Bundle b = new Bundle();
        b.putString("XML", xmlData);
        b.putBoolean("CallBackInfo", callBackInfo);
        b.putBoolean("ControlTimeSend", controlTimeSend);
        b.putLong("MaxWaitTime", maxWaitTime);
        b.putBoolean("IS_Last_Send_Packets", isLastSendPackets);
        msg.setData(b);
        try {
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                Log.e("iTaxi_", "SendPacketToServerXML " + e.getMessage());
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("SendPacketToServerXML1 "), "iTaxi_");
        }
        return 0;
    }

    @Override
    public void a(int cause) {
    }

    public final void setCurrFormActiveFlag(int iForm) {
        if (mService == null) return;
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 2002;
        // The form id, as returned by getActiveFormId, travels in arg2 with no bundle.
        msg.arg2 = iForm;
        try {
            mService.send(msg);
        } catch (Exception e) {
            Log.e("iTaxi_", "SetFlagCurrFormActiveExt :" + e.getMessage());
            reBindService();
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The locale wrapper must be applied before super, so resources resolve through the
        // wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    public final void setNetStatus(int iStat) {
        if (this.editor == null) return;
        ImageView net_stat = (ImageView) this.editor.findViewById(R.id.net_stat);
        if (net_stat == null) return;
        // Values other than 0, 1 and 2 leave the icon unchanged.
        switch (iStat) {
            case 0:
                try {
                    net_stat.setImageResource(R.drawable.ic_a1n);
                } catch (Exception e) {
                    ErrorLogger.log(e, new StringBuilder("SetNetStatus:"), "iTaxi_");
                }
                break;
            case 1:
                try {
                    net_stat.setImageResource(R.drawable.ic_a2n);
                } catch (Exception e) {
                    ErrorLogger.log(e, new StringBuilder("SetNetStatus:"), "iTaxi_");
                }
                break;
            case 2:
                try {
                    net_stat.setImageResource(R.drawable.ic_a3n);
                } catch (Exception e) {
                    ErrorLogger.log(e, new StringBuilder("SetNetStatus:"), "iTaxi_");
                }
                break;
        }
    }

    public final void updateZonesList() {
        // Set before the update, so it holds 7 even if updateZonesList2 throws.
        counter = 7;
        try {
            this.updateZonesList2();
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("Update Zones List :"), "iTaxi_");
        }

        // Throws if s_Order is null, even after updateZonesList2 succeeded.
        Objects.requireNonNull(s_Order);
    }

    @Override
    public void h(u1.b_2 listener) {
        // Replaces any listener set before.
        this.callbackListener = listener;
    }

    public final void stopSolratoService() {
        try {
            this.stopService(new Intent(this, SolratoService.class));
        } catch (Exception e) {
            Log.e("iTaxi_", "Error3->" + e.toString());
        }
    }

    public final void setTimeStatus(String text, int iStat) {
        // -65536 is 0xFFFF0000, opaque red as an ARGB int; only that value wraps the text in bold
        // red.
        if (iStat == -65536) text = HtmlFormatter.wrap("<font color='#FF0000'><b>", text, "</b></font>");

        // Unlike setNetStatus, there is no null check on editor here.
        TextView time_stat = (TextView) this.editor.findViewById(R.id.time_stat);
        if (time_stat != null) {
            time_stat.setText(Html.fromHtml(text));
        }
    }

    public final Boolean loadBoardTariffs() {
        SharedPreferences sharedPref;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String xmlin = sharedPref.getString("get_board_tarrifs", "");
        // An empty stored value returns false and leaves the list untouched. Past this point the
        // list is cleared, and the method returns true unless XML parsing fails. tariffs must
        // already be non-null.
        if (xmlin.equals("")) return false;
        tariffs.clear();
        try {
            tariffs.clear();
            if (xmlin.indexOf("<mdv") != -1) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db2;
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xmlin));
                Document doc;
                try {
                    db2 = dbf.newDocumentBuilder();
                    doc = db2.parse(is);
                } catch (SAXException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    return false;
                }

                Node mdvNode = doc.getDocumentElement();
                NodeList mdvChilds = mdvNode.getChildNodes();

                // Every child of the root needs ID, Name and Comment attributes. An exception
                // stops the loop, keeping the records added so far.
                for (int mdv0 = 0; mdv0 < mdvChilds.getLength(); ++mdv0) {
                    Node n = mdvChilds.item(mdv0);
                    StringRecord r = new StringRecord();
                    r.S0 = n.getAttributes().getNamedItem("ID").getNodeValue();
                    r.S1 = n.getAttributes().getNamedItem("Name").getNodeValue();
                    r.S2 = n.getAttributes().getNamedItem("Comment").getNodeValue();
                    tariffs.add(r);
                }
            } else {
                // A malformed JSON answer is ignored; the list dialog is still refreshed.
                try {
                    JSONObject jsonObj = new JSONObject(xmlin);
                    // result, err_txt and cmd must exist as strings or no item is read; their
                    // values are not used. items is read as a string and parsed again.
                    String cres = (String) jsonObj.get("result");
                    String err_text = (String) jsonObj.get("err_txt");
                    String cmd = (String) jsonObj.get("cmd");

                    JSONArray items = new JSONArray(jsonObj.getString("items"));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject C = items.getJSONObject(i);
                        StringRecord r = new StringRecord();
                        r.S0 = C.getString("ID");
                        r.S1 = C.getString("Name");
                        r.S2 = C.getString("Comment");
                        tariffs.add(r);
                    }
                } catch (Exception ignored) {
                }
            }
            // Only the open tariff dialog is refreshed. Its list view must already hold a
            // TariffAdapter.
            if (alertDialog2 != null) {
                ListView listView = (ListView) alertDialog2.getWindow().findViewById(R.id.board_tarrifs_listView);
                TariffAdapter adapter = (TariffAdapter) listView.getAdapter();

                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("Ошибка:"), "iTaxi_");
        }
        return true;
    }

    public void notifyChatFragment() {
        TaxoFragment tv;
        CabinetFragment ord;
        try {
            Fragment torgFragment = getFragmentManager().findFragmentByTag("Taxo");
            if (torgFragment != null) {
                tv = (TaxoFragment) torgFragment;
            }
            // The "Chat" tag is expected to hold a CabinetFragment.
            Fragment currentFragment = getFragmentManager().findFragmentByTag("Chat");
            if (currentFragment != null) {
                ord = (CabinetFragment) currentFragment;
                ord.refreshCurrentPage();
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("++"), "iTaxi_");
        }
    }

    public void refreshFragments() {
        TaxoFragment tv;
        try {
            // Each tag is cast to its fragment class. Any exception stops the refreshes after it.
            Fragment currentTorgFragment = getFragmentManager().findFragmentByTag("ListOrder");
            if (currentTorgFragment != null) {
                OrderListFragment tb = (OrderListFragment) currentTorgFragment;
                tb.updateTabTitles();
            }
            Fragment torgFragment = getFragmentManager().findFragmentByTag("Taxo");
            if (torgFragment != null) {
                tv = (TaxoFragment) torgFragment;
                tv.refresh();
            }
            torgFragment = getFragmentManager().findFragmentByTag("ListZones");
            if (torgFragment != null) {
                ZonesFragment tb = (ZonesFragment) torgFragment;
                tb.updateHeader();
            }
            torgFragment = getFragmentManager().findFragmentByTag("MessageHistoryLog");
            if (torgFragment != null) {
                MessageHistoryFragment tb = (MessageHistoryFragment) torgFragment;
                tb.refresh();
            }
            torgFragment = getFragmentManager().findFragmentByTag("RobotConf");
            if (torgFragment != null) {
                RobotConfigFragment tb = (RobotConfigFragment) torgFragment;
                tb.refreshTab();
            }
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder("++"), "iTaxi_");
        }
    }

    @Override
    public void o(c1.b_2 result) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
