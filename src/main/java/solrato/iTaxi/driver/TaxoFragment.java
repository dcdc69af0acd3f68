/*
 * Runs the driver's screen for the current order: a three-tab pager (taximeter, chat, order map)
 * above three bottom buttons. updateButtons asks MainActivity.driverState.resolveButton for the
 * left and center slots and stores each result's code in the button's buttonId, which the click
 * handlers read back. A click may change the order state, send a set_order_status or endorder
 * message to the server as XML or JSON (chosen by AppConfig.format), show a numbered dialog, or
 * open a form. When the calculation form (request code 2) returns, onActivityResult sends the
 * final endorder. The activity field is set in onAttach and cast to MainActivity almost
 * everywhere, so the host must be a MainActivity.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.taxi.AppConfig;
import app.taxi.ChatFragment;
import app.taxi.ExceptionLogger;
import app.taxi.MenuNode;
import app.taxi.OrderData;
import app.taxi.OrderDetails;
import app.taxi.OrderInfo;
import app.taxi.OrderMapFragment;
import app.taxi.CancelOrderDialog;
import app.taxi.TimeoutCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


import solrato.iTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class TaxoFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreateView, and stays null until then. Every handler
     * casts it to MainActivity, so any other host throws ClassCastException, which the handlers'
     * catch blocks log.
     */
    public Activity activity = null;
    /**
     * Inflated in onCreateView. All button lookups go through it, so setButton, resetButton and
     * the click handlers only work after the view exists.
     */
    public View rootView = null;
    /**
     * refresh skips the page update while this is null, that is, before onCreateView has run.
     */
    public ViewPager pager;
    /**
     * Filled with the three tab pages in onCreateView. refresh reaches the live pages through the
     * pager's adapter, not through this field.
     */
    public TabsAdapter adapter;

    /**
     * Num 1, 2 and 3 select the left, center and right button; any other value does nothing. A
     * reset leaves buttonId at -1, which the center handler ignores.
     */
    public final void resetButton(int Num) {
        iButtonN1 Button1 = null;
        if (Num == 1)
            Button1 = (iButtonN1) rootView.findViewById(R.id.LeftButton);

        if (Num == 2)
            Button1 = (iButtonN1) rootView.findViewById(R.id.CenterButton);

        if (Num == 3)
            Button1 = (iButtonN1) rootView.findViewById(R.id.RigthButton);

        // Any Num other than 1, 2 or 3 leaves Button1 null, so nothing is changed.
        if (Button1 != null) {
            Button1.setIconAndText(0, "");
            Button1.buttonId = -1;
        }
    }

    /**
     * Uses the same slot numbering as resetButton. The button is marked inactive and redrawn with
     * the new graphic and caption, and buttonId becomes the code its click acts on.
     */
    public final void setButton(int Num, int id_state, int GraphicID, String title)
    {
        iButtonN1 Button1 = null;
        if (Num == 1)
            Button1 = (iButtonN1) rootView.findViewById(R.id.LeftButton);

        if (Num == 2)
            Button1 = (iButtonN1) rootView.findViewById(R.id.CenterButton);

        if (Num == 3)
            Button1 = (iButtonN1) rootView.findViewById(R.id.RigthButton);

        // Lookup failures and unknown slot numbers fall through here silently.
        if (Button1!=null) {
            Button1.iconResId = GraphicID;
            Button1.pressed=false;
            Button1.setText(title);
            // invalidate only schedules a redraw, so the new icon and pressed flag appear on the
            // next frame rather than immediately.
            Button1.invalidate();
            Button1.buttonId=id_state;
        }
    }

    /**
     * Sets the left (slot 1) and center (slot 2) buttons for the current order, with typeIDZakaza
     * passed to resolveButton as the order type. With no current order it only calls refreshStatus
     * and leaves the buttons as they are. The right button is never touched here, so it keeps what
     * onCreateView gave it.
     */
    public final void updateButtons(int typeIDZakaza) {
        String orderID;

        // Holds the code for whichever slot was resolved last. Each slot reads it again right
        // after its own resolveButton call.
        int newTag = 0;
        String buttonStyle = "";
        String buttonTitle = "";

        try {
            if (((MainActivity) this.activity).driverState.currentOrder == null) {
                ((MainActivity) activity).refreshStatus();
                return;
            }
            // A null details object throws here, and the catch below logs it without changing
            // either button.
            orderID = ((MainActivity) this.activity).driverState.currentOrder.details.orderId;

            // resolveButton reports its answer through driverState fields (buttonCode,
            // buttonStyle, buttonCaption) instead of a return value, so those fields must be read
            // before the next call overwrites them. A false result leaves the slot showing
            // whatever it had before.
            if (((MainActivity) this.activity).driverState.resolveButton(orderID, typeIDZakaza, 1)) {
                newTag = ((MainActivity) this.activity).driverState.buttonCode;
                buttonStyle = ((MainActivity) this.activity).driverState.buttonStyle;
                buttonTitle = ((MainActivity) this.activity).driverState.buttonCaption;

                // The style is a drawable resource name that getIdentifier turns into an id. An
                // unknown name gives 0, which is still passed on as the icon. An empty style
                // clears the slot instead, setting buttonId to -1.
                if (!"".equals(buttonStyle))
                    setButton(1, newTag, activity.getResources().getIdentifier(buttonStyle, "drawable", activity.getPackageName()), buttonTitle);
                else {
                    resetButton(1);
                }
            }

            // Same steps for the center slot; it runs second and overwrites the same driverState
            // fields.
            if (((MainActivity) this.activity).driverState.resolveButton(orderID, typeIDZakaza, 2)) {
                newTag = ((MainActivity) this.activity).driverState.buttonCode;
                buttonStyle = ((MainActivity) this.activity).driverState.buttonStyle;
                buttonTitle = ((MainActivity) this.activity).driverState.buttonCaption;
                if (!"".equals(buttonStyle))
                    setButton(2, newTag, activity.getResources().getIdentifier(buttonStyle, "drawable", activity.getPackageName()), buttonTitle);
                else {
                    resetButton(2);
                }
            }
        } catch (Exception ex) {
            // One exception stops both slots from updating. If slot 1 was already set, it stays
            // set.
            ExceptionLogger.appendAndLog(ex, new StringBuilder("Err SetButtonStatus JSON :"), "iTaxi_Taxo");
        }

    }
    /**
     * Left-button handler. A disabled button is ignored, and the state to apply is the button's
     * buttonId.
     */
    public final void handleLeftButton() {
        iButtonN1 button = (iButtonN1)rootView.findViewById(R.id.LeftButton);

        if (!button.isEnabled()) {
            return;
        }

        // The target state is taken before anything else, because the steps below read buttonId
        // again and updateButtons may rewrite it.
        int newStateInt = button.buttonId;
        try {
            // checkControlPoint gets the order id, the target state and the gpsData toLat/toLng
            // pair. A result of 0 or more blocks the change and is passed to the dialog as "Num".
            // A negative result lets the change go ahead.
            int iret = ((MainActivity) this.activity).driverState.checkControlPoint(((MainActivity) this.activity).driverState.currentOrder.details.orderId, newStateInt, ((MainActivity) this.activity).gpsData.toLat, ((MainActivity) this.activity).gpsData.toLng);

            if (iret >= 0) {
                Bundle args = new Bundle();
                args.putString("ID", ((MainActivity)this.activity ).driverState.currentOrder.details.orderId);
                args.putInt("Num", iret);

                // GPS type 1 (a fix) selects dialog 8 (not there yet); any other type, dialog 37 (no fix).
                if (((MainActivity)this.activity ).gpsData.driverId ==1 ||((MainActivity)this.activity ).gpsData.driverId ==1 ) {
                    ((MainActivity) this.activity).showDialog(8, args);
                }
                else {
                    ((MainActivity) this.activity).showDialog(37, args);
                }
                // The order state stays as it was while a control-point dialog is shown.
                return;
            }

            // Target state 1 ends the order and goes to the stop check and payment code below.
            // Every other code is a plain status change.
            if (newStateInt != 1) {
                // 1001 is also skipped by the center handler, so a button holding it does nothing
                // on either side.
                if (button.buttonId == 1001) {
                    return;
                }
                ((MainActivity) this.activity).driverState.updateOrderState(((MainActivity) this.activity).driverState.currentOrder.details.orderId, button.buttonId);

                // For code 1000, the update goes out as binary packet 55 instead of a text
                // message. Integer.parseInt needs a numeric order id; a non-numeric id throws, and
                // the exception is logged at the end of the method after the local state has
                // already changed.
                if (button.buttonId == 1000) {
                    OrderInfo infoZakaza = ((MainActivity)this.activity ).driverState.currentOrder;
                    byte[] data = ((MainActivity) this.activity).driverState.buildTimestampBytes(Integer.parseInt(infoZakaza.details.orderId), 0x0b, 0);
                    ((MainActivity) this.activity).sendPacket(55, data, data.length, true, true, ((MainActivity) this.activity).driverState.getNextRetryTime(((MainActivity) this.activity).driverState.currentOrder.details.orderId));
                    // Passes 1000 as the order type so the buttons are resolved again for the new
                    // state, then markPressed is applied to this button.
                    updateButtons(1000);
                    button.markPressed();
                    return;
                }

                SimpleDateFormat simpleDateFormat;
                String jsonText="";
                // English locale keeps the digits ASCII. Replacing the space with "T" gives a
                // date-T-time local timestamp without a zone. The same pattern is used for every
                // message in this class.
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                long currentTimeStamp = System.currentTimeMillis();


                // Only the exact strings "xml" and "json" produce a message. Both carry the same
                // order id, status and time; the XML form also adds from="NextStatus".
                if (AppConfig.format.equals("xml")) {
                    jsonText= "<mdv ver=\"1\" command=\"set_order_status\" orderid=\"" + ((MainActivity)this.activity ).driverState.currentOrder.details.orderId + "\" status=\"" + button.buttonId + "\" time=\"" +
                            simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "\" from=\"NextStatus\" />";
                }

                if (AppConfig.format.equals("json")) {
                    jsonText = "{ \"cmd\":\"set_order_status\", \"orderid\":\"" + ((MainActivity)this.activity ).driverState.currentOrder.details.orderId+ "\", ";
                    jsonText+= "\"status\":\"" + button.buttonId + "\", ";
                    jsonText+= "\"time\":\"" + simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "\" ";
                    jsonText+="}";
                }

                ((MainActivity) this.activity).sendXmlToServer(jsonText, true, true, new TimeoutCalculator().timeoutAfter(3600), false);
                // markPressed runs after the send call and before refreshStatus.
                button.markPressed();
                ((MainActivity) this.activity).refreshStatus();
                return;
            }

            // Before ending the order, each intermediate stop must have been closed. The loop
            // stops at the first stop with stopEnd 0 that is not the last one, shows dialog 32 for
            // it and returns without ending the order. Example: with three stops where stop 0 is
            // closed and stop 1 is not, the dialog gets Num 2. The final stop is never checked,
            // and an empty stop list goes straight on.
            OrderInfo orderData = ((MainActivity)this.activity ).driverState.currentOrder;
            String messageText = "";
            for (int i = 0; i < orderData.details.stops.size(); i++) {
                if (orderData.details.stops.get(i).stopEnd == 0 && i + 1 != orderData.details.stops.size()) {
                    // show dialog bundle
                    Bundle dialogData = new Bundle();
                    // A homeId of 0 means the stop has no street and house split, so the full
                    // address text is shown instead.
                    if (orderData.details.stops.get(i).homeId == 0)
                        messageText = orderData.details.stops.get(i).fullAdr;
                    else
                        messageText = orderData.details.stops.get(i).street + " " + orderData.details.stops.get(i).home;
                    dialogData.putString("Stop", messageText);

                    dialogData.putInt("Num", i + 1);
                    dialogData.putString("OrderID", orderData.details.orderId);
                    ((MainActivity) this.activity).showDialog(32, dialogData);
                    return;
                }
            }

            // The receipt fields are used as they stand: distance is the money total, count is the
            // pay option id, state is the tariff, and address and code are the cost detail
            // strings.
            OrderData d=((MainActivity)this.activity ).driverState.buildReceipt(((MainActivity)this.activity ).driverState.currentOrder.details.orderId);

            double TotalMoney=d.distance;
            // A tariff index of 0 or less ends the order here with the total as it is. A positive
            // index opens TCalcForm so the driver can enter the amount; MaxLimitPay goes only to
            // that form.
            int TypeEditMoney=((MainActivity)this.activity ).driverState.getTariffIndex(((MainActivity)this.activity ).driverState.currentOrder.details.orderId);
            double MaxLimitPay=((MainActivity)this.activity ).driverState.getDistanceRate(((MainActivity)this.activity ).driverState.currentOrder.details.orderId);

            if (TypeEditMoney<=0) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                long currentTimeStamp = System.currentTimeMillis();


                double Totalmoney_payid1,Totalmoney_payid2;
                int PayID1;
                int PayID2;

                // Looks up the pay option for the receipt's count. isBase equal to 1 means a
                // single payment type with no split, and both pay ids and amounts are sent as 0.
                OrderManager.TypePay pi1=((MainActivity)this.activity ).driverState.findOptionById(d.count);

                if (pi1.isBase!=1) { 		   // смешанная оплата
                    Log.d("iTaxi_Taxo","EndOrder TP = mixed, OrderID: "+ ((MainActivity)this.activity ).driverState.currentOrder.details.orderId);
                    ((MainActivity)this.activity ).driverState.findOptionById(pi1.payId1);
                    ((MainActivity)this.activity ).driverState.findOptionById(pi1.payId2);
                    PayID1=pi1.payId1;
                    PayID2=pi1.payId2;
                    Totalmoney_payid1 = 0d;
                    Totalmoney_payid2 = 0d;
                    // valueTypePayId1 of 0 means surcharge is a fixed amount for the first payer,
                    // taken only when the total reaches it. For example, a total of 500 with
                    // surcharge 200 gives 200 and 300; a total of 150 leaves both at 0.
                    if(pi1.valueTypePayId1==0)
                    {
                        if (!(TotalMoney < pi1.surcharge)) {
                            Totalmoney_payid1 = pi1.surcharge;
                            Totalmoney_payid2 = TotalMoney - pi1.surcharge;
                        }
                    }

                    // valueTypePayId1 of 1 means surcharge is a percentage. For example, a total
                    // of 500 at 20 gives 100 for the first payer and 400 for the second. Any other
                    // value leaves both amounts at 0.
                    if(pi1.valueTypePayId1==1)
                    {
                        Totalmoney_payid1 = (TotalMoney / 100d) *  pi1.surcharge;
                        Totalmoney_payid2 = TotalMoney - Totalmoney_payid1;
                    }
                }
                else {  // Оплата или безнал или нал
                    Log.d("iTaxi_Taxo","EndOrder TP = base ");
                    PayID1=0;
                    PayID2=0;
                    Totalmoney_payid1=0d;
                    Totalmoney_payid2=0d;
                }
                String jsonText="";
                String _OrderID=((MainActivity)this.activity ).driverState.currentOrder.details.orderId;

                // The dist field is always 0.0 on this path, and money and moneytaxo both carry
                // the receipt total. Only the two free-text cost fields go through
                // AppConfig.escapeForFormat; all other values are joined in as they are.
                if (AppConfig.format.equals("xml")) {
                    jsonText="<mdv ver=\"1\" command=\"endorder\" > ";
                    jsonText += "<orderid>" + _OrderID + "</orderid> ";
                    jsonText += "<status>" + newStateInt + "</status> ";
                    jsonText += "<dist>" + 0.0 + "</dist> ";
                    jsonText += "<money>" + TotalMoney + "</money> ";
                    jsonText += "<trf>" + d.state + "</trf> ";
                    jsonText += "<time>" + simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "</time> ";
                    jsonText += "<moneytaxo>" + TotalMoney + "</moneytaxo> ";
                    jsonText += "<payid1>" + PayID1 + "</payid1> ";
                    jsonText += "<payid2>" + PayID2 + "</payid2> ";
                    jsonText += "<money_payid1>" + Totalmoney_payid1 + "</money_payid1> ";
                    jsonText += "<money_payid2>" + Totalmoney_payid2 + "</money_payid2> ";
                    jsonText += "<detailordercostinfo>" + AppConfig.escapeForFormat(d.address) + "</detailordercostinfo> ";
                    jsonText += "<margindetailinfo>" + AppConfig.escapeForFormat(d.code) + "</margindetailinfo> ";
                    jsonText += "</mdv>";
                }

                if (AppConfig.format.equals("json")) {
                    jsonText = "{ \"cmd\":\"endorder\",  \"orderid\":\"" + _OrderID + "\", ";
                    jsonText += " \"status\":\"" + newStateInt + "\", ";
                    jsonText += " \"dist\":\"" + 0.0 + "\", ";
                    jsonText += " \"money\":\"" + TotalMoney + "\", ";
                    jsonText += " \"trf\":\"" + d.state + "\", ";
                    jsonText += " \"time\":\"" + simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "\", ";
                    jsonText += " \"moneytaxo\":\"" + TotalMoney + "\", ";
                    jsonText += " \"payid1\":\"" + PayID1 + "\", ";
                    jsonText += " \"payid2\":\"" + PayID2 + "\", ";
                    jsonText += " \"money_payid1\":\"" + Totalmoney_payid1 + "\", ";
                    jsonText += " \"money_payid2\":\"" + Totalmoney_payid2 + "\", ";
                    jsonText += " \"detailordercostinfo\":\"" + AppConfig.escapeForFormat(d.address) + "\", ";
                    jsonText += " \"margindetailinfo\":\"" + AppConfig.escapeForFormat(d.code) + "\" ";
                    jsonText += "}";
                }

                ((MainActivity) this.activity).sendXmlToServer(jsonText, true, false, new TimeoutCalculator().timeoutAfter(600), false);

                ((MainActivity) this.activity).driverState.updateOrderState(((MainActivity) this.activity).driverState.currentOrder.details.orderId, newStateInt);
                ((MainActivity) this.activity).refreshStatus();

                // Dialog 44 shows the order's showTime. A failure here is only logged; the order
                // stays ended.
                if (((MainActivity) this.activity).driverState.currentOrder.details.showTimeDialog == 1) {
                    try {
                        Bundle args = new Bundle();
                        args.putInt("show_time", ((MainActivity) this.activity).driverState.currentOrder.details.showTime);
                        ((MainActivity) this.activity).showDialog(44, args);
                    } catch (Exception ex)
                    {
                        jsonText = "JSON :" + ex.getMessage();
                        Log.d("iTaxi", jsonText);
                    }
                }

            }
            else {					   // Расчет

                // Started through the fragment, not the activity, so the result comes back to this
                // fragment's onActivityResult under request code 2. The Money_PayID and TypePayID
                // extras carry the order's totalDistance, totalTime, passengerCount and childCount
                // under those keys.
                Intent i=new Intent( this.activity ,  TCalcForm.class);
                i.putExtra("ID", ((MainActivity) this.activity).driverState.currentOrder.details.orderId);
                i.putExtra("TypeEditMoney", TypeEditMoney);
                i.putExtra("MaxLimitPay",MaxLimitPay);
                i.putExtra("TariffPay",d.token);
                i.putExtra("Tariff_ID",d.state);
                i.putExtra("TypePay",d.comment);
                i.putExtra("TypePay_ID",d.count);
                i.putExtra("DistanceOrder",d.price);
                i.putExtra("MarginDetailInfo",d.code);
                i.putExtra("DetailOrderCostInfo",d.address);
                i.putExtra("Money",TotalMoney);
                i.putExtra("Money_PayID1",((MainActivity) this.activity).driverState.currentOrder.details.totalDistance);
                i.putExtra("Money_PayID2",((MainActivity) this.activity).driverState.currentOrder.details.totalTime);
                i.putExtra("TypePayID1", ((MainActivity) this.activity).driverState.currentOrder.details.passengerCount);
                i.putExtra("TypePayID2", ((MainActivity) this.activity).driverState.currentOrder.details.childCount);
                // On this path buttonId equals newStateInt, which is 1, so the form gets Tag 1 and
                // returns it for the final state.
                i.putExtra("Tag", button.buttonId);
                this.startActivityForResult(i, 2);
            }
        } catch (Exception ex) {
            // Any exception, including a missing current order, ends the click with only a log
            // entry.
            ExceptionLogger.appendAndLog(ex, new StringBuilder("Taxo=>"), "iTaxi");
        }

    }
    /**
     * Center-button handler; it is static and reaches everything through the fragment it is given.
     * Codes -1 (cleared slot) and 1001 do nothing. 3000 opens a web form. 110 and 111 open a
     * feedback or reason dialog. 100 and 500 send set_order_status and apply it locally. 1000 does
     * nothing. Any other code opens dialog 2 with the order id and code.
     */
    public static void handleCenterButton(TaxoFragment fragment) {
        iButtonN1 button = (iButtonN1)fragment.rootView.findViewById(R.id.CenterButton);
        Log.d("iTaxi_Taxo","Center:"+button.buttonId);
        try {
            if (button.buttonId != 1001 && button.buttonId != -1)
            {
                if (button.buttonId==3000)
                {
                    // The tagged order text and the order note go to the web form as ParamInfo and
                    // HTML_TXT.
                    String paramInfo = ((MainActivity)fragment.activity).driverState.getOrderTagText("<STBL ",((MainActivity)fragment.activity ).driverState.currentOrder.details.orderId);
                    String content = ((MainActivity)fragment.activity).driverState.getOrderNote(((MainActivity)fragment.activity ).driverState.currentOrder.details.orderId);

                    // The query uses getFirstOrderId, which is not necessarily the current order.
                    // The device id is AppConfig.lastValue passed through byteCodec.encode. The
                    // URL is plain HTTP on port 6532 at the host from getServerIp.
                    String strUrlReport1 = "Command=200&Order_ID=" + ((MainActivity)fragment.activity ).driverState.getFirstOrderId() + "&IDDevice=" + ((MainActivity)fragment.activity ).byteCodec.encode(AppConfig.lastValue.getBytes());
                    Uri uri = Uri.parse("http://" + fragment.getServerIp() + ":6532" + "/?" + strUrlReport1);
                    Intent i = new Intent(fragment.activity, TWebView_form.class);
                    i.putExtra("URLOpen", uri.toString());
                    i.putExtra("ParamInfo", paramInfo);
                    i.putExtra("HTML_TXT", content);
                    // onActivityResult only handles request code 2, so nothing further happens
                    // when this form closes with code 5.
                    fragment.startActivityForResult(i, 5);
                }
                else if ((button.buttonId != 100) && (button.buttonId != 500))
                {
                    if ((button.buttonId==110) || (button.buttonId==111))
                    {
                        // Ввод формы отправки обратной связи
                        OrderDetails details = ((MainActivity)fragment.activity).driverState.currentOrder.details;
                        // Picks the first review node whose state matches the order type and whose
                        // kind is 2. If none matches, node stays null.
                        int typeId = ((MainActivity)fragment.activity).driverState.currentOrder.details.typeId;
                        MenuNode node = null;
                        for (int i = 0; i < details.reviews.size(); i++) {
                            if (details.reviews.get(i).state == typeId && details.reviews.get(i).kind == 2) {
                                node = details.reviews.get(i);
                                break;
                            }
                        }

                        // A matching node with child entries is shown as a choice dialog. A
                        // matching node with no children, or no match at all, falls back to dialog
                        // 38 below.
                        if (node != null && node.children.size() != 0)
                        {
                            CancelOrderDialog r=new CancelOrderDialog();
                            r.context = fragment.activity;
                            r.reasons = node;
                            r.orderId = ((MainActivity)fragment.activity).driverState.currentOrder.details.orderId;
                            r.statusId = button.buttonId;
                            // dialog style and theme
                            r.setStyle(1, R.style.Theme_AppCompat_DayNight_Dialog_Alert);

                            // An earlier "send_anket" dialog still attached is removed first, so
                            // at most one is shown under that tag.
                            androidx.fragment.app.Fragment prevDialog = ((MainActivity)fragment.activity).getSupportFragmentManager().findFragmentByTag("send_anket");
                            if ((prevDialog != null) && (prevDialog.isAdded()))  {
                                ((MainActivity)fragment.activity).getSupportFragmentManager().beginTransaction().remove(prevDialog).commit();
                            }
                            r.show(((MainActivity)fragment.activity).getSupportFragmentManager(), "send_anket");
                            return;
                        }

                        // Dialog 38 receives the order id, the button code and
                        // driverState.commentText as AlarmText.
                        Bundle args = new Bundle();
                        args.putString("ID", ((MainActivity)fragment.activity).driverState.currentOrder.details.orderId);
                        args.putInt("Tag", button.buttonId);
                        args.putString("AlarmText",((MainActivity)fragment.activity).driverState.commentText);
                        fragment.activity.showDialog(38, args);
                        return;
                    }

                    // Code 1000 is excluded, so a center button holding it does nothing.
                    if (button.buttonId != 1000) {
                        Bundle args = new Bundle();
                        args.putString("ID", ((MainActivity)fragment.activity ).driverState.currentOrder.details.orderId);
                        args.putInt("Tag", button.buttonId);
                        fragment.activity.showDialog(2, args);
                    }
                }
                else
                {
                    // This branch is reached only for codes 100 and 500.
                    Log.d("iTaxi","Center:"+button.buttonId);
                    if ((button.buttonId==100) ||(button.buttonId==500)) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        long currentTimeStamp = System.currentTimeMillis();

                        String jsonText="";

                        if (AppConfig.format.equals("xml")) {
                            jsonText= "<mdv ver=\"1\" command=\"set_order_status\" orderid=\"" + ((MainActivity)fragment.activity ).driverState.currentOrder.details.orderId + "\" status=\"" + button.buttonId + "\" time=\"" +
                                    simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "\" from=\"MiddleButtonSetStatus\" />";
                        }

                        if (AppConfig.format.equals("json")) {
                            jsonText = "{ \"cmd\":\"set_order_status\", \"orderid\":\"" + ((MainActivity)fragment.activity ).driverState.currentOrder.details.orderId+ "\", ";
                            jsonText+= "\"status\":\"" + button.buttonId + "\", ";
                            jsonText+= "\"time\":\"" + simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "\" ";
                            jsonText+="}";
                        }

                        ((MainActivity) fragment.activity).sendXmlToServer(jsonText, true, true, 3600 * 1000 + System.currentTimeMillis(), false);
                    }
                    ((MainActivity)fragment.activity ).driverState.updateOrderState(((MainActivity)fragment.activity ).driverState.currentOrder.details.orderId, button.buttonId);
                    ((MainActivity)fragment.activity ).refreshScreen(false);
                }
            }

        }
        catch(Exception ex)
        {
            ExceptionLogger.appendAndLog(ex, new StringBuilder("Taxo=>"), "iTaxi");
        }


    }
        public String getServerIp() {

        SharedPreferences settings = activity.getSharedPreferences("solrato.iTaxi", Context.MODE_MULTI_PROCESS);
        String server_settings=settings.getString("Server_IP","");
        if (server_settings.equals("")) return "127.0.0.1";
        JSONArray Servers=null;
        try {
            Servers = new JSONArray(server_settings);
        }
        catch(JSONException ex)
        {
            Log.d("iTaxi_Taxo","JSON :" + ex.getMessage());
            return "127.0.0.1";
        }


        JSONObject el = null;

        String IP = "127.0.0.1";

        try {
            if (Servers.length() > 0) {
                el = Servers.getJSONObject(0);
                // getString throws JSONException when the key is missing. The catch below logs it,
                // and IP keeps the fallback.
                IP = el.getString("IP");
                return IP;
            }
        } catch (Exception ex)
        {
            ExceptionLogger.appendAndLog(ex, new StringBuilder("JSON :"), "iTaxi_Taxo");
        }


        return IP;
    }


    /**
     * Refreshes the buttons and then the visible tab, each in its own try block, so a failure in
     * one does not skip the other. With no current order the buttons are left alone.
     */
    public void refresh() {
        try {
            OrderInfo cr = ((MainActivity)this.activity ).driverState.currentOrder;
            if (cr != null) {
                updateButtons(cr.details.typeId);
            }
        } catch (Exception ex) {
            ExceptionLogger.appendAndLog(ex, new StringBuilder("Ошибка Update: "), "iTaxi_Taxo");
        }

        try {
            if (pager != null) {

                int CurrentPage = pager.getCurrentItem();
                // fragmentArray holds only pages the adapter has created and not destroyed. A page
                // that is not live gives null and is skipped. The casts below rely on the page
                // order set up in onCreateView.
                androidx.fragment.app.Fragment fragment = ((TabsAdapter) pager.getAdapter()).fragmentArray.get(CurrentPage);

                if (fragment != null) {
                    if (CurrentPage == 0) {
                        ((TaxoOrderFragment) fragment).updateOrderView();
                    }

                    if (CurrentPage == 1) {
                        ((ChatFragment) fragment).updateChat();
                    }

                    if (CurrentPage == 2) {
                        OrderMapFragment mapFragment = (OrderMapFragment) fragment;
                    }

                }
            }
        } catch (Exception ex) {
            ExceptionLogger.appendAndLog(ex, new StringBuilder("Ошибка2: "), "iTaxi_Taxo");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("iTaxi_Taxo", "Закрыли форму resultCode:" + resultCode + " requestCode:" + requestCode);
         if (requestCode==2)
         {
             try {
                 Log.d("iTaxi_Taxo", "Закрыли форму калькулятор data:" +data);
                 // A null result means the form closed without returning data. A card payment is
                 // finished here only if Pay_Order_Card was set in the default preferences, from the
                 // values the form saved there; the card pays the whole sum, as with no split.
                 if (data==null) {
                     Log.d("iTaxi_Taxo", "оплатить заказ2");
                     SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
                     // Flag checked in the default preferences, which hold the ID, Tag, amounts
                     // and tariff read below.
                     if (settings.getBoolean("Pay_Order_Card", false)) {
                         try {
                             ((MainActivity) this.activity).driverState.updateOrderState(settings.getString("ID", "0"), settings.getInt("Tag", 0));
                             ((MainActivity) this.activity).refreshStatus();
                             SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                             long currentTimeStamp = System.currentTimeMillis();


                             String jsonText = "";
                             if (AppConfig.format.equals("xml")) {
                                 jsonText = "<mdv ver=\"1\" command=\"endorder\" > ";
                                 jsonText += "<orderid>" + settings.getString("ID", "0") + "</orderid> ";
                                 jsonText += "<status>" + settings.getInt("Tag", 0) + "</status> ";
                                 jsonText += "<dist>" + settings.getFloat("DistanceOrder", 0f) + "</dist> ";
                                 jsonText += "<money>" + settings.getFloat("Money", 0f) + "</money> ";
                                 jsonText += "<trf>" + settings.getString("Tariff_ID", "0") + "</trf> ";
                                 jsonText += "<time>" + simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "</time> ";
                                 jsonText += "<moneytaxo>" + settings.getFloat("MoneyTaxo", 0f) + "</moneytaxo> ";
                                 jsonText += "<payid1>0</payid1> ";
                                 jsonText += "<payid2>0</payid2> ";
                                 jsonText += "<money_payid1>" + settings.getFloat("Money", 0f) + "</money_payid1> ";
                                 jsonText += "<money_payid2>0.0</money_payid2> ";
                                 jsonText += "<detailordercostinfo>" + AppConfig.escapeForFormat(settings.getString("DetailOrderCostInfo", "")) + "</detailordercostinfo> ";
                                 jsonText += "<margindetailinfo>" + AppConfig.escapeForFormat(settings.getString("MarginDetailInfo", "")) + "</margindetailinfo> ";
                                 jsonText += "</mdv>";
                             }

                             if (AppConfig.format.equals("json")) {
                                 jsonText = "{ \"cmd\":\"endorder\",  \"orderid\":\"" + settings.getString("ID", "0") + "\", ";
                                 jsonText += " \"status\":\"" + settings.getInt("Tag", 0) + "\", ";
                                 jsonText += " \"dist\":\"" + settings.getFloat("DistanceOrder", 0f) + "\", ";
                                 jsonText += " \"money\":\"" + settings.getFloat("Money", 0f) + "\", ";
                                 jsonText += " \"trf\":\"" + settings.getString("Tariff_ID", "0") + "\", ";
                                 jsonText += " \"time\":\"" + simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "\", ";
                                 jsonText += " \"moneytaxo\":\"" + settings.getFloat("MoneyTaxo", 0f) + "\", ";
                                 jsonText += " \"payid1\":\"0\", ";
                                 jsonText += " \"payid2\":\"0\", ";
                                 jsonText += " \"money_payid1\":\"" + settings.getFloat("Money", 0f) + "\", ";
                                 jsonText += " \"money_payid2\":\"0.0\", ";
                                 jsonText += " \"detailordercostinfo\":\"" + AppConfig.escapeForFormat(settings.getString("DetailOrderCostInfo", "")) + "\", ";
                                 jsonText += " \"margindetailinfo\":\"" + AppConfig.escapeForFormat(settings.getString("MarginDetailInfo", "")) + "\" ";
                                 jsonText += "}";
                             }

                             ((MainActivity) this.activity).sendXmlToServer(jsonText, true, false, new TimeoutCalculator().timeoutAfter(15), false);
                             // The flag is cleared only after the send call returns, so an
                             // exception before this point leaves it set.
                             SharedPreferences.Editor editor = settings.edit();
                             editor.putBoolean("Pay_Order_Card", false);
                             editor.apply();
                         } catch (Exception ex) {
                             Log.e("iTaxi_Taxo", "Ошибка " + ex.getMessage());
                         }
                     }

                     // TaximeterMode defaults to 1 when it is unset, and then the whole task is
                     // moved to the background after the order ends. The branch for a non-null
                     // result below does the same.
                     settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
                     if (settings.getInt("TaximeterMode", 1) == 1) ((MainActivity) this.activity).moveTaskToBack(true);
                     return;
                 }

                 Log.d("iTaxi_Taxo", "data не ноль.");
                 // If the form returns with Pay false, nothing is sent and the order state does
                 // not change.
                 if (!data.getExtras().getBoolean("Pay")) {
                     return;
                 }
                 Log.d("iTaxi_Taxo", "оплатить заказ1");
                 ((MainActivity) this.activity).driverState.currentOrder.details.showTime=30;
                 if (((MainActivity) this.activity).driverState.currentOrder.details.showTimeDialog==1) {
                     try {
                         Bundle args = new Bundle();
                         args.putInt("show_time", ((MainActivity) this.activity).driverState.currentOrder.details.showTime);
                         ((MainActivity) this.activity).showDialog(44, args);
                     }
                     catch(Exception ex) {
                         Log.d("iTaxi_Taxo","JSON :" + ex.getMessage());
                     }
                 }

                 ((MainActivity) this.activity).driverState.updateOrderState(data.getExtras().getString("ID"), data.getExtras().getInt("Tag"));
                 ((MainActivity) this.activity).refreshStatus();
                 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                 long currentTimeStamp = System.currentTimeMillis();


                 String jsonText="";
                 // Unlike the end path in handleLeftButton, every value here, including distance,
                 // tariff, pay ids and split amounts, comes from the form's result extras.
                 if (AppConfig.format.equals("xml")) {
                     jsonText="<mdv ver=\"1\" command=\"endorder\" > ";
                     jsonText += "<orderid>" + data.getExtras().getString("ID") + "</orderid> ";
                     jsonText += "<status>" + data.getExtras().getInt("Tag") + "</status> ";
                     jsonText += "<dist>" + data.getExtras().getDouble("DistanceOrder") + "</dist> ";
                     jsonText += "<money>" + data.getExtras().getDouble("Money") + "</money> ";
                     jsonText += "<trf>" + data.getExtras().getString("Tariff_ID") + "</trf> ";
                     jsonText += "<time>" + simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "</time> ";
                     jsonText += "<moneytaxo>" + data.getExtras().getDouble( "MoneyTaxo") + "</moneytaxo> ";
                     jsonText += "<payid1>" + data.getExtras().getInt("PayID1") + "</payid1> ";
                     jsonText += "<payid2>" + data.getExtras().getInt("PayID2") + "</payid2> ";
                     jsonText += "<money_payid1>" + data.getExtras().getDouble("Money_PayID1") + "</money_payid1> ";
                     jsonText += "<money_payid2>" + data.getExtras().getDouble("Money_PayID2") + "</money_payid2> ";
                     jsonText += "<detailordercostinfo>" + AppConfig.escapeForFormat(data.getExtras().getString("DetailOrderCostInfo")) + "</detailordercostinfo> ";
                     jsonText += "<margindetailinfo>" + AppConfig.escapeForFormat(data.getExtras().getString("MarginDetailInfo")) + "</margindetailinfo> ";
                     jsonText += "</mdv>";
                 }

                 if (AppConfig.format.equals("json")) {
                     jsonText = "{ \"cmd\":\"endorder\",  \"orderid\":\"" + data.getExtras().getString("ID") + "\", ";
                     jsonText += " \"status\":\"" + data.getExtras().getInt("Tag") + "\", ";
                     jsonText += " \"dist\":\"" + data.getExtras().getDouble("DistanceOrder") + "\", ";
                     jsonText += " \"money\":\"" + data.getExtras().getDouble("Money") + "\", ";
                     jsonText += " \"trf\":\"" + data.getExtras().getString("Tariff_ID") + "\", ";
                     jsonText += " \"time\":\"" + simpleDateFormat.format(currentTimeStamp).replace(" ", "T") + "\", ";
                     jsonText += " \"moneytaxo\":\"" + data.getExtras().getDouble("MoneyTaxo") + "\", ";
                     jsonText += " \"payid1\":\"" + data.getExtras().getInt("PayID1") + "\", ";
                     jsonText += " \"payid2\":\"" + data.getExtras().getInt("PayID2") + "\", ";
                     jsonText += " \"money_payid1\":\"" + data.getExtras().getDouble("Money_PayID1") + "\", ";
                     jsonText += " \"money_payid2\":\"" + data.getExtras().getDouble("Money_PayID2") + "\", ";
                     jsonText += " \"detailordercostinfo\":\"" + AppConfig.escapeForFormat(data.getExtras().getString("DetailOrderCostInfo")) + "\", ";
                     jsonText += " \"margindetailinfo\":\"" + AppConfig.escapeForFormat(data.getExtras().getString("MarginDetailInfo")) + "\" ";
                     jsonText += "}";
                 }

                 ((MainActivity) this.activity).sendXmlToServer(jsonText, true, false, new TimeoutCalculator().timeoutAfter(30), false);
                 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.activity);
                 if (settings.getInt("TaximeterMode", 1) == 1) ((MainActivity) this.activity).moveTaskToBack(true);
             }
             catch(Exception ex)
             {
                 ExceptionLogger.appendAndLog(ex, new StringBuilder("Taxo=>"), "iTaxi_Taxo");
             }
         }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        {

            // Inflated without attaching it to the container; the framework adds the returned view
            // itself.
            rootView = inflater.inflate(R.layout.driver_cabinet_n1, container, false);
            // The pages are handled by the activity's support fragment manager. Their indices 0 to
            // 2 must match the checks in refresh: taximeter, chat, map.
            adapter = new TabsAdapter((MainActivity) activity, ((MainActivity) activity).getSupportFragmentManager());

            androidx.fragment.app.Fragment driverToP = new TaxoOrderFragment();
            String driverToPTitle = activity.getString(R.string.taximeter);
            adapter.mFragments.add(0, driverToP);
            adapter.mFragmentTitles.add(0, driverToPTitle);

            androidx.fragment.app.Fragment driverView1 = new ChatFragment();
            String driverView1Title = activity.getString(R.string.Chat);
            adapter.mFragments.add(1, driverView1);
            adapter.mFragmentTitles.add(1, driverView1Title);

            androidx.fragment.app.Fragment driverView2 = new OrderMapFragment();
            String driverView2Title = activity.getString(R.string.OrderOnMap);
            adapter.mFragments.add(2, driverView2);
            adapter.mFragmentTitles.add(2, driverView2Title);
            // Set up ViewPager
            pager = (ViewPager) rootView.findViewById(R.id.viewpager);
            pager.setAdapter(adapter);

            TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
            tabLayout.setupWithViewPager(pager);

            // These are defaults until refresh below loads the real states: center 100, left 200,
            // right 200 with the external map name as caption.
            setButton(2, 100, R.drawable.a4b, getResources().getString(R.string.Close));
            setButton(1, 200, R.drawable.a2b, getResources().getString(R.string.Update));

            setButton(3, 200, R.drawable.map_bm, ((MainActivity)activity).getExternalMapName());

            try {
                iButtonN1 BottomRightButton = (iButtonN1) rootView.findViewById(R.id.RigthButton);
                // The right button always calls handleMenuItem(1), whatever its buttonId holds.
                BottomRightButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ((MainActivity)activity).handleMenuItem(1);
                        } catch (Exception ex) {
                            ExceptionLogger.appendAndLog(ex, new StringBuilder("Err RightButton JSON :"), "iTaxi_Taxo");
                        }
                    }
                });


                iButtonN1 CentBu = (iButtonN1) rootView.findViewById(R.id.CenterButton);
                CentBu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            handleCenterButton( TaxoFragment .this);
                        } catch (Exception ex) {
                            ExceptionLogger.appendAndLog(ex, new StringBuilder("Err ChatButton JSON :"), "iTaxi_Taxo");
                        }
                    }
                });


                iButtonN1 BottomLeftButton = (iButtonN1) rootView.findViewById(R.id.LeftButton);
                BottomLeftButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            handleLeftButton();

                        } catch (Exception ex) {
                            ExceptionLogger.appendAndLog(ex, new StringBuilder("Err LeftButton JSON :"), "iTaxi_Taxo");
                        }
                    }
                });

                // Runs after the listeners are attached, so the buttons reflect the current order
                // as soon as the view appears.
                refresh();

            } catch (Exception ex) {
                ExceptionLogger.appendAndLog(ex, new StringBuilder("Err TaxoForm Update: "), "iTaxi_Taxo");
            }
            return rootView;
        }
    }

    /**
     * This Activity-based overload is the one android.app.Fragment calls on attach. It stores the
     * host for all later casts.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

    }

    public void onDestroy() {
        // Removes every child from rootView's current parent, which detaches rootView along with
        // any other views in that container.
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeAllViews();
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Only logs; the fragment stores nothing of its own in the bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
        Log.d("iTaxi_Taxo", "TAXO onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }


    /**
     * Pages come from mFragments, which onCreateView fills in order. fragmentArray keeps, by
     * position, the instance that is currently live, so refresh can reach it while the pager has
     * it created.
     */
    public static class TabsAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public final List<androidx.fragment.app.Fragment> mFragments = new ArrayList<>();
        public final List<String> mFragmentTitles = new ArrayList<>();
        public SparseArray<androidx.fragment.app.Fragment> fragmentArray = new SparseArray<>();
        public TabsAdapter(Context context, androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the base class destroys the page, so refresh cannot
            // reach a page that is being torn down.
            fragmentArray.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a fragment it already holds rather than the mFragments
            // entry, so the returned instance is the one recorded.
            androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) super.instantiateItem(container, position);
            fragmentArray.put(position, fragment);
            return fragment;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // Called by the base class only when it has no instance for this position; it returns
            // the page object built in onCreateView.
            return mFragments.get(position);
        }
    }
}
