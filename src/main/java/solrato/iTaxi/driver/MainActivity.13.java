package solrato.iTaxi.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import callback.ActivityCallback;
import app.lifecycle.ByteCodec;
import d.i_2;
import logging.ErrorLogger;
import solrato.iTaxi.R;
import app.taxi.ApiRequestTask;
import app.taxi.AppConfig;
import taxi.BoardTariff;
import app.taxi.EquipmentAdapter;
import app.taxi.ItemGroup;
import app.taxi.MainMenuAdapter;
import app.taxi.OrderData;
import app.taxi.OrderDatabase;
import app.taxi.TariffAdapter;
import app.taxi.TimeUtil2;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class MainActivity extends i_2 implements ActivityCallback, com.google.android.gms.common.api.c_2.a_2, com.google.android.gms.common.api.c_2.b_2 {
    public String message = "";
    public int counter = 0;
    public ByteCodec packetBuilder = new ByteCodec(this, 9);
    public OrderManager driverState = null;
    public OrderDatabase dbHelper = null;
    public ArrayList<Object> cachedItems = new ArrayList<>();
    public ArrayList<Object> pendingItems = new ArrayList<>();
    public Messenger serviceMessenger = null;
    public ArrayList<Object> eventList = new ArrayList<>();
    public ArrayList<Object> extraList = new ArrayList<>();
    public int currentIndex = 0;
    public MainMenuAdapter listAdapter = null;
    public EquipmentAdapter equipAdapter = null;
    public ArrayList<ItemGroup> listItems = new ArrayList<>();
    public long lastUpdateTime = 0L;
    public View primaryView = null;
    public View secondaryView = null;
    public int clickCount = 0;
    public int driverStatus = -1;
    public int apiMode = AppConfig.protocol;
    public Boolean activeFlag;
    public Handler uiHandler;
    public Handler workHandler;
    public AlertDialog alertDialog;
    public Handler retryHandler;
    public int retryCount;
    public ProgressDialog progressDialog;
    public Handler dialogHandler;
    public int dialogCount;
    public AdapterView.OnItemClickListener itemClickListener;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public NumberPicker secondPicker;
    public SeekBar volumeBar;
    public TextView statusText;
    public ArrayList<BoardTariff> tariffList;

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the status before redrawing, so refreshScreen runs after setDriverStatus has
        // applied the saved value.
        this.counter = savedInstanceState.getInt("TypeVisible");
        this.driverStatus = savedInstanceState.getInt("DriverStatus");
        Log.d("iTaxi_", "Restore TV:" + this.counter);
        setDriverStatus(this.driverStatus);
        refreshScreen(false);
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (id == 1 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 3 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 4 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 5 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 7 && args != null) {
            ((ProgressDialog)dialog).setProgress(0);
            ((ProgressDialog)dialog).setMax(args.getInt("Command"));
        }
        if (id == 8) {
            ((ProgressDialog)dialog).setProgress(0);
        }
        if (id == 37) {
            ((ProgressDialog)dialog).setProgress(0);
        }
        if (id == 9) {
            ((ProgressDialog)dialog).setProgress(0);
        }
        if (id == 13 && args != null) {
            ((AlertDialog)dialog).setMessage(getResources().getString(R.string.Enter_a_password));
        }
        if (id == 14 && args != null) {
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
        }
        if (id == 16 && args != null) {
            int chat_order_id = 0;
            ((AlertDialog)dialog).setMessage(Html.fromHtml(args.getString("Message")));
            ((AlertDialog)dialog).setTitle(!args.getString("Title").equals("") ? Html.fromHtml(args.getString("Title")) : "...");
            try {
                chat_order_id = args.getInt("chat_order_new_msg");
            }
            catch (Exception e) {
                chat_order_id = 0;
            }
            // -2 is DialogInterface.BUTTON_NEGATIVE. It is kept only when the message carries a
            // non-zero chat order id, so a plain message offers no way into a chat.
            Button bt1 = ((AlertDialog)dialog).getButton(-2);
            if (chat_order_id == 0) {
                if (bt1 != null) {bt1.setVisibility(View.INVISIBLE);}
            } else {
                if (bt1 != null) {bt1.setVisibility(View.VISIBLE);}
            }
        }
        if (id == 21) {
            this.listAdapter.notifyDataSetChanged();
        }
        if (id == 24) {
            // Cleared before refilling, so reopening the dialog does not add the route states a
            // second time.
            this.extraList.clear();
            this.driverState.applyRouteStates(this.extraList, this.driverState.currentOrder.info.id);
            this.equipAdapter.notifyDataSetChanged();
        }
        if (id == 25) {
            OrderData order = this.driverState.buildReceipt(this.driverState.currentOrder.info.id);
            ((AlertDialog)dialog).setTitle(order.token);
            ((AlertDialog)dialog).setMessage((!order.label.equals("") ? order.address + "\r" + order.label : order.address).replace("\r", "\n"));
            ((AlertDialog)dialog).setButton2(order.comment.toUpperCase(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // removeDialog drops the managed instance, so a later showDialog(25) builds it
                    // anew and its button is attached again.
                    MainActivity.this.removeDialog(25);
                    MainActivity.this.showDialog(36);
                }
            });
        }
        if (id == 28) {
            final String[] arrtime = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
            String[] arrmin = new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
            NumberPicker day = (NumberPicker)dialog.getWindow().findViewById(R.id.DayBookingTime);
            day.setMinValue(0);
            day.setMaxValue(6);
            // No locale is given, so weekday and month names follow the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMMM");
            Date day2 = new Date();
            // Today followed by the next six days
            String[] tempStrings = new String[7];
            tempStrings[0] = "\u0421\u0435\u0433\u043e\u0434\u043d\u044f";
            // Date normalises overflowing days, so Jan 31 + 1 gives Feb 1 and the labels roll
            // across month ends.
            day2.setDate(day2.getDate() + 1);
            tempStrings[1] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[2] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[3] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[4] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[5] = sdf.format(day2);
            day2.setDate(day2.getDate() + 1);
            tempStrings[6] = sdf.format(day2);
            day.setDisplayedValues(tempStrings);
            day.setWrapSelectorWheel(false);
            // 393216 is ViewGroup.FOCUS_BLOCK_DESCENDANTS. It keeps the picker's inner text field
            // from taking focus and opening the keyboard.
            day.setDescendantFocusability(393216);
            NumberPicker hour = (NumberPicker)dialog.getWindow().findViewById(R.id.HourBookingTime);
            hour.setMinValue(0);
            hour.setMaxValue(23);
            hour.setDisplayedValues(arrtime);
            hour.setWrapSelectorWheel(false);
            hour.setDescendantFocusability(393216);
            NumberPicker minute = (NumberPicker)dialog.getWindow().findViewById(R.id.MinuteBookingTime);
            minute.setMinValue(0);
            minute.setMaxValue(11);
            minute.setDisplayedValues(arrmin);
            minute.setWrapSelectorWheel(false);
            minute.setDescendantFocusability(393216);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A fixed English locale keeps the stored timestamp parseable whatever the device
            // language is.
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            // Falls back to now when nothing was stored, so a first opening preselects today and
            // the current time.
            String ss = ft.format(new Date());
            ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            Date date = null;
            try {
                date = ft.parse(prefs.getString("Robot4_t", ss));
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            // Count the days from today up to the stored booking day
            Date d = new Date();
            int idx = 0;
            // Weekdays repeat every 7 days, so the loop ends within six steps and idx stays in
            // 0..6, the same range as the day picker.
            while (d.getDay() != date.getDay()) {
                d.setDate(d.getDate() + 1);
                ++idx;
            }
            this.hourPicker.setValue(idx);
            this.minutePicker.setValue(date.getHours());
            // The minute picker moves in 5-minute steps. 37 minutes gives 37 / 5 = 7, which
            // selects "35".
            this.secondPicker.setValue(date.getMinutes() / 5);
            // The stored length is also scaled by 5. A value of 30 puts the bar at 6.
            this.volumeBar.setProgress(prefs.getInt("Robot4_len", 0) / 5);
        }
        if (id == 31 && args != null) {
            String msg = this.getString(R.string.route_on_map_to_adr).replace("@P1", args.getString("Stop"));
            ((AlertDialog)dialog).setMessage(msg);
        }
        if (id == 32 && args != null) {
            String msg = this.getString(R.string.conf_to_adr).replace("@P1", args.getString("Stop"));
            ((AlertDialog)dialog).setMessage(msg);
        }
        if (id == 35 && args != null) {
            ((ProgressDialog)dialog).setProgress(0);
            ((ProgressDialog)dialog).setMax(args.getInt("WaitTime"));
            ((ProgressDialog)dialog).setMessage(args.getString("TxtMsg"));
        }
        if (id == 41 && args != null) {
            ((ProgressDialog)dialog).setProgress(0);
            ((ProgressDialog)dialog).setMax(args.getInt("WaitTime"));
            ((ProgressDialog)dialog).setMessage(args.getString("TxtMsg"));
        }
        if (id == 43) {
            // Any open progress dialog is closed first so it does not stay on top of this list.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            alertDialog = (AlertDialog)dialog;
            RecyclerView listView = (RecyclerView) alertDialog.findViewById(R.id.list_check);
            // Pending ticks are dropped before a new countdown starts, so showing the dialog again
            // does not run two timers at once. The count starts at show_time (1 if absent) and
            // ticks once a second.
            retryHandler.removeMessages(0);
            retryCount = args.getInt("show_time", 1);
            retryHandler.sendEmptyMessageDelayed(0, 1000);
            listView.getAdapter().notifyDataSetChanged();
        }
        if (id == 44) {
            // Same countdown pattern as dialog 43: clear old ticks, then start again from
            // show_time.
            dialogHandler.removeMessages(0);
            dialogCount = args.getInt("show_time", 1);
            dialogHandler.sendEmptyMessageDelayed(0, 1000);
        }
        if (id == 42) {
            String cap = getResources().getString(R.string.FeedBackText_caption).replace("@P1", args.getString("numzakaz", "0"));
            dialog.setTitle(cap);
        }
        if (id == 10) {
            // When loadBoardTariffs returns false, the list is rebuilt from the flagged stages of
            // the current driver state.
            if (!loadBoardTariffs()) {
                this.tariffList.clear();
                this.driverState.collectFlaggedStages(this.tariffList);
            }
            TariffAdapter tAdapter = (TariffAdapter) ((ListView)dialog.getWindow().findViewById(R.id.board_tarrifs_listView)).getAdapter();
            tAdapter.notifyDataSetChanged();
        }
        if (id == 45) {
            String cap = getResources().getString(R.string.DispMsgOrderText_caption).replace("@P1", args.getString("numzakaz", "0"));
            dialog.setTitle(cap);
        }
        if (id == 47 && args != null) {
            ((TextView)((AlertDialog)dialog).findViewById(R.id.new_label)).setText(Html.fromHtml(args.getString("Title")));
            ((TextView)((AlertDialog)dialog).findViewById(R.id.new_txt)).setText(Html.fromHtml(args.getString("Message")));
            // Keeps the shown message's id for later handling of this dialog.
            this.message = args.getString("ID");
        }
    }
    
    public void updateUserInfo() {
        if (this.secondaryView != null) {
            SharedPreferences prefs = null;
            String order_info = "";
            try {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The list is cleared before loading, so repeated calls do not pile up groups.
                this.listItems.clear();
                if (this.dbHelper != null) {
                    this.dbHelper.loadItemGroups(this.listItems);
                }
                // There is no break, so when several groups have count 1 the last one's title is
                // shown.
                for (int ii = 0; ii < this.listItems.size(); ++ii) {
                    if ((this.listItems.get(ii)).count != 1) continue;
                    order_info = (this.listItems.get(ii)).title;
                }
            }
            catch (Exception e) {
                // Errors while loading groups are logged and the view still updates with whatever
                // was gathered.
                ErrorLogger.logException(e, new StringBuilder("UpdateUserInfo:"), "iTaxi_");
            }
            try {
                TextView Param1 = (TextView)this.secondaryView.findViewById(R.id.MainInfoParam1);
                TextView Param2 = (TextView)this.secondaryView.findViewById(R.id.MainInfoParam2);
                TextView Param3 = (TextView)this.secondaryView.findViewById(R.id.MainInfoParam3);
                ImageButton transfer_money = (ImageButton)this.secondaryView.findViewById(R.id.TransferMoney);
                TextView order_info_tv = (TextView)this.secondaryView.findViewById(R.id.org_info);
                TextView namecompany = (TextView)this.secondaryView.findViewById(R.id.company);
                // The default "1" shows the transfer button unless the setting turns it off.
                String res = prefs.getString("TransferMoney_enabled", "1");
                if (Objects.equals(res, "1")) {
                    transfer_money.setVisibility(View.VISIBLE);
                } else {
                    transfer_money.setVisibility(View.INVISIBLE);
                }
                Param1.setText(Html.fromHtml(prefs.getString("MainInfoParam1", "")));
                Param2.setText(Html.fromHtml(prefs.getString("MainInfoParam2", "")));
                Param3.setText(Html.fromHtml(prefs.getString("MainInfoParam3", "")));
                order_info_tv.setText(order_info);
                namecompany.setText(prefs.getString("Company", ""));
                this.listAdapter.notifyDataSetChanged();
                byte[] raw = null;
                String photo_txt = prefs.getString("PhotoDriver", "");
                Bitmap bitmap = null;
                // With no stored photo, the bundled profile image is shown. Otherwise the stored
                // text is decoded to image bytes.
                if (photo_txt.equals("")) {
                    bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.profile);
                    ImageView reply = (ImageView)this.secondaryView.findViewById(R.id.foto_driver);
                    // A missing image view ends the method. The photo is the last step, so nothing
                    // else is skipped.
                    if (reply == null) return;
                    reply.setImageBitmap(bitmap);
                } else {
                    raw = this.packetBuilder.decode(photo_txt);
                    // BitmapFactory returns null for bytes it cannot decode, and setting a null
                    // bitmap leaves the view empty.
                    bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                    ImageView reply = (ImageView)this.secondaryView.findViewById(R.id.foto_driver);
                    if (reply == null) return;
                    reply.setImageBitmap(bitmap);
                }
            }
            catch (Exception e) {
                ErrorLogger.logException(e, new StringBuilder("Ошибка UpdateUserInfo 2: "), "iTaxi_");
            }
        }
    }
    
    public void updateZonesList2() {
        Log.d("iTaxi_", "Update Zones List Protocol: " + this.apiMode);
        // Mode 1 sends the request through an ApiRequestTask. Other modes send a raw command in
        // the configured data format.
        if (this.apiMode == 1) {
            this.setNetStatus(1);
            new ApiRequestTask(this, this.uiHandler).execute(new String[]{"list_zones", ""});
            return;
        }
        String command = "";
        String tmp = "";
        if (AppConfig.dataFormat.equals("xml")) {
            tmp = "<mdv ver=\"1\" command=\"list_zones\" />";
        }
        command = tmp;
        // A "json" format replaces the XML command. An "xml" format keeps the value set above.
        if (AppConfig.dataFormat.equals("json")) {
            command = "{ \"cmd\":\"list_zones\" }";
        }
        this.setNetStatus(1);
        this.sendXmlToServer(command, true, true, TimeUtil2.deadlineMillis(5), false);
    }

    // Returns the first visible fragment among the known screens, or null
    public Fragment getVisibleFragment() {
        // The first visible match in this order wins when more than one tagged fragment is
        // visible.
        Fragment taxo = getFragmentManager().findFragmentByTag("Taxo");
        if (taxo != null && taxo.isVisible()) {
            return taxo;
        }
        Fragment listOrder = getFragmentManager().findFragmentByTag("ListOrder");
        if (listOrder != null && listOrder.isVisible()) {
            return listOrder;
        }
        Fragment listZones = getFragmentManager().findFragmentByTag("ListZones");
        if (listZones != null && listZones.isVisible()) {
            return listZones;
        }
        Fragment fotoControl = getFragmentManager().findFragmentByTag("FotoControl");
        if (fotoControl != null && fotoControl.isVisible()) {
            return fotoControl;
        }
        Fragment messageHistory = getFragmentManager().findFragmentByTag("MessageHistoryLog");
        if (messageHistory != null && messageHistory.isVisible()) {
            return messageHistory;
        }
        Fragment robotConf = getFragmentManager().findFragmentByTag("RobotConf");
        if (robotConf != null && robotConf.isVisible()) {
            return robotConf;
        }
        Fragment chat = getFragmentManager().findFragmentByTag("Chat");
        if (chat != null && chat.isVisible()) {
            return chat;
        }
        return null;
    }

    public String getExternalMapName() {
        // The default "8" has no case of its own, so it falls to the default label, as does any
        // other unlisted number.
        String maplabel = PreferenceManager.getDefaultSharedPreferences(this).getString("UseExtMap", "8");
        Objects.requireNonNull(maplabel);
        String maplabel2;
        // A stored value that is not a number makes parseInt throw NumberFormatException.
        switch (Integer.parseInt(maplabel)) {
            case 0: {
                maplabel2 = this.getResources().getString(R.string.OpenAnyMap);
                break;
            }
            case 1: {
                maplabel2 = this.getResources().getString(R.string.Shturmann);
                break;
            }
            case 2: {
                maplabel2 = this.getResources().getString(R.string.Progorod);
                break;
            }
            case 3: {
                maplabel2 = this.getResources().getString(R.string.YandexNavigator);
                break;
            }
            case 4: {
                maplabel2 = this.getResources().getString(R.string.YandexMap);
                break;
            }
            case 5: {
                maplabel2 = this.getResources().getString(R.string.CityGuideMapTaxi);
                break;
            }
            case 6: {
                maplabel2 = this.getResources().getString(R.string.CityGuideMap);
                break;
            }
            case 7: {
                maplabel2 = this.getResources().getString(R.string.GeoNet);
                break;
            }
            case 9: {
                maplabel2 = this.getResources().getString(R.string.Sygic);
                break;
            }
            case 10: {
                maplabel2 = this.getResources().getString(R.string.Navitel);
                break;
            }
            default: {
                maplabel2 = this.getResources().getString(R.string.bGeo);
            }
        }
        return maplabel2;
    }

    public File getAppFolder() {
        File apppath = null;
        String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED. In any other storage state the method returns
        // null, so callers must handle null.
        if (state.equals("mounted")) {
            File extPath = Environment.getExternalStorageDirectory();
            apppath = new File(extPath, "/Solrato/iTaxi/");
            // The folder is created on first use. The result of mkdirs is not checked.
            if (!apppath.exists()) {
                apppath.mkdirs();
            }
        }
        if (apppath == null) return null;
        return apppath;
    }
}
