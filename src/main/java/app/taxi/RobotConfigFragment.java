/*
 * Shows a tabbed settings screen for robot parameters and order sources, and sends each change to
 * the server through MainActivity.sendXmlToServer. onAttach stores the activity, onCreateView
 * builds five tabs whose views tabContentFactory inflates by tag "0" to "4", and every tab switch
 * calls refreshTab, which copies stored values from the default shared preferences into the
 * current tab's widgets. User input leaves by three routes: seekBarListener sends distance and
 * time when a bar is released, the map buttons return a point through onActivityResult, and
 * orderItemClickListener toggles one order source. refreshTab reads the current tab's view field,
 * so it relies on the factory having already inflated that tab.
 */
package app.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;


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

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.RobotOnMap;
import solrato.iTaxi.driver.iButtonN1;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Settings screen with five tabs: robot 1, robot 2, robot 4, robot 5 and the order sources list.
 * Every change is sent to the server at once, in XML or JSON depending on AppConfig.format.
 */
public class RobotConfigFragment extends Fragment {
    /**
     * Root layout from onCreateView; setButton, refreshTab and onPause look up the tab host and
     * the three buttons inside it.
     */
    public View rootView=null;
    /**
     * Set in onAttach and cast to MainActivity wherever a tab is inflated or a message is sent, so
     * the host activity must be a MainActivity.
     */
    public Activity activity=null;
    /**
     * One view per tab, each assigned by tabContentFactory when the tab host first asks for that
     * tab's content; until then the field is null.
     */
    public View robot1View=null;
    public View robot2View=null;
    public View ordersSourcesView=null;
    public View robot4View=null;
    public View robot5View=null;
    /**
     * Filled by refreshTab with OrderSource objects despite the Object element type;
     * orderItemClickListener casts an element back by list position. refreshTab clears and refills
     * this same list rather than replacing it, then notifies the adapter built from it.
     */
    public ArrayList<Object> OrderSources;
    /**
     * Created only in the tag "4" branch of the factory; refreshTab's tag "4" branch calls
     * notifyDataSetChanged on it.
     */
    public OrderSourceAdapter orderSourceAdapter;

    /**
     * Only the list is created here; the views and the activity come later from the lifecycle
     * callbacks.
     */
    public RobotConfigFragment(){
        this.OrderSources=new ArrayList<Object>();
    }

    /**
     * Built in onCreateView with tags "0" to "4" for robot 1, robot 2, robot 4, robot 5 and order
     * sources, so tag "2" means robot 4 and tag "3" means robot 5.
     */
    public TabSpec tabRobot1;
    public TabSpec tabRobot2;
    public TabSpec tabOrderSources;
    public TabSpec tabRobot4;
    public TabSpec tabRobot5;

    /**
     * Maps a tab tag to its layout, inflates it with the activity's inflater, stores it in the
     * matching view field and returns it. If inflation throws, the error is logged and the field's
     * previous value is returned, which is null the first time; an unknown tag returns null.
     */
    public TabContentFactory tabContentFactory = new TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
            if (tag.equals("0")) {
                try{
                    RobotConfigFragment f=RobotConfigFragment.this;
                    Activity a=f.activity;
                    MainActivity main=(MainActivity)a;
                    // Inflated with a null parent because the tab host attaches the returned view
                    // itself.
                    f.robot1View = main.getLayoutInflater().inflate(R.layout.robot_1, null);
                }catch(Exception e){
                    ExceptionLogger.appendAndLog(e,new StringBuilder("AddCreateTab "),"iTaxi");
                }
                return robot1View;

            }
            if (tag.equals("1")) {
                try{
                    RobotConfigFragment f=RobotConfigFragment.this;
                    Activity a=f.activity;
                    MainActivity main=(MainActivity)a;
                    f.robot2View = main.getLayoutInflater().inflate(R.layout.robot_2, null);
                }catch(Exception e){
                    ExceptionLogger.appendAndLog(e,new StringBuilder("AddCreateTab "),"iTaxi");
                }
                return robot2View;
            }
            if (tag.equals("2")) {
                try{
                    RobotConfigFragment f=RobotConfigFragment.this;
                    Activity a=f.activity;
                    MainActivity main=(MainActivity)a;
                    f.robot4View = main.getLayoutInflater().inflate(R.layout.robot_4, null);
                }catch(Exception e){
                    ExceptionLogger.appendAndLog(e,new StringBuilder("AddCreateTab "),"iTaxi");
                }
                return robot4View;
            }
            if (tag.equals("3")) {
                try{
                    RobotConfigFragment f=RobotConfigFragment.this;
                    Activity a=f.activity;
                    MainActivity main=(MainActivity)a;
                    f.robot5View = main.getLayoutInflater().inflate(R.layout.robot_5, null);
                }catch(Exception e){
                    ExceptionLogger.appendAndLog(e,new StringBuilder("AddCreateTab "),"iTaxi");
                }
                return robot5View;
            }
            if (tag.equals("4")) {
                try{
                    RobotConfigFragment f=RobotConfigFragment.this;
                    Activity a=f.activity;
                    MainActivity main=(MainActivity)a;
                    f.ordersSourcesView = main.getLayoutInflater().inflate(R.layout.robot_orders_sources, null);
                    Log.d("iTaxi","AdapterOrdersSourcesList>>>");
                    // Tag "4" also wires the list: an adapter over OrderSources and the click
                    // listener that toggles a source.
                    ListView lv = (ListView) f.ordersSourcesView.findViewById(R.id.Orders_Sources_listView);
                    f.orderSourceAdapter= new OrderSourceAdapter(f.activity, f.OrderSources);

                    lv.setOnItemClickListener(orderItemClickListener);
                    lv.setAdapter(f.orderSourceAdapter);
                    // At this point the list shows whatever OrderSources already holds; refreshTab
                    // refills it from preferences.
                    f.orderSourceAdapter.notifyDataSetChanged();
                }catch(Exception e){
                    ExceptionLogger.appendAndLog(e,new StringBuilder("AddCreateTab "),"iTaxi");
                }
                return ordersSourcesView;
            }
            return null;
        }
    };


    /**
     * button picks the slot: 1 left, 2 center, 3 right. Non-empty Text sets the icon, label and
     * buttonId, which the click handlers in onCreateView read back; empty Text disables the button
     * instead, which is how onCreateView turns off the left slot.
     */
    public final void setButton(int button,int ID_BUTTON, int _BTM,String Text){
        iButtonN1 btn=null;
        if(button==1){
            btn=(iButtonN1) rootView.findViewById(R.id.LeftButton);
        }
        if(button==2){
            btn=(iButtonN1) rootView.findViewById(R.id.CenterButton);
        }
        if(button==3){
            btn=(iButtonN1) rootView.findViewById(R.id.RigthButton);
        }
        if (btn != null && !Text.equals("")) {
            btn.iconResId=_BTM;
            btn.pressed=false;
            btn.setText(Text);
            // Redraw so the new icon and label appear at once.
            btn.invalidate();
            btn.buttonId = ID_BUTTON;
        }else{
            btn.setEnabled(false);
        }
    }

    /**
     * Copies stored preferences into the widgets of the current tab only, picked by the tab host's
     * current tag. Called from onCreateView, on every tab change and after a map result.
     */
    public void refreshTab(){
        TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        String tabId=tabHost.getCurrentTabTag();
        Log.e("iTaxi","tabId:"+tabId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if(tabId.equals("0")){

            ((SeekBar) robot1View.findViewById(R.id.robot1_dist)).setOnSeekBarChangeListener(null);
            ((SeekBar) robot1View.findViewById(R.id.robot1_time)).setOnSeekBarChangeListener(null);
            int orig_d=0;
            // Missing keys give 0. Example: a stored time of 37 gives progress 37 / 5 = 7 by
            // integer division, and the label shows 7 * 5 = 35, the same value a later send would
            // carry.
            int orig_t=0;
            orig_d=prefs.getInt("Robot1_dist", orig_d);
            orig_t=prefs.getInt("Robot1_time", orig_t);
            ((SeekBar) robot1View.findViewById(R.id.robot1_dist)).setProgress(orig_d);
            // the time seek bar moves in steps of 5
            ((SeekBar) robot1View.findViewById(R.id.robot1_time)).setProgress(orig_t / 5);
            ((TextView) robot1View.findViewById(R.id.robot1_inf_dist)).setText(getString(R.string.RobotConf4).replace("@P1",""+((SeekBar) robot1View.findViewById(R.id.robot1_dist)).getProgress()));
            ((TextView) robot1View.findViewById(R.id.robot1_inf_time)).setText(getString(R.string.RobotConf5).replace("@P1",""+(((SeekBar) robot1View.findViewById(R.id.robot1_time)).getProgress()*5)));
            ((SeekBar) robot1View.findViewById(R.id.robot1_dist)).setOnSeekBarChangeListener(seekBarListener);
            ((SeekBar) robot1View.findViewById(R.id.robot1_time)).setOnSeekBarChangeListener(seekBarListener);
        }
        // Robot 2 time is not scaled: the stored minutes go straight to progress and to the label,
        // so 12 shows as 12.
        if(tabId.equals("1")){
            ((SeekBar) robot2View.findViewById(R.id.robot2_dist)).setOnSeekBarChangeListener(null);
            ((SeekBar) robot2View.findViewById(R.id.robot2_time)).setOnSeekBarChangeListener(null);
            int orig_d2=0;
            int orig_t2=0;
            orig_d2=prefs.getInt("Robot2_dist", orig_d2);
            orig_t2=prefs.getInt("Robot2_time", orig_t2);
            ((SeekBar) robot2View.findViewById(R.id.robot2_dist)).setProgress(orig_d2);
            ((SeekBar) robot2View.findViewById(R.id.robot2_time)).setProgress(orig_t2);
            ((TextView) robot2View.findViewById(R.id.robot2_inf_dist)).setText(getString(R.string.RobotConf4).replace("@P1",""+((SeekBar) robot2View.findViewById(R.id.robot2_dist)).getProgress()));
            ((TextView) robot2View.findViewById(R.id.robot2_inf_time)).setText(getString(R.string.RobotConf5).replace("@P1",""+((SeekBar) robot2View.findViewById(R.id.robot2_time)).getProgress()));
            ((SeekBar) robot2View.findViewById(R.id.robot2_dist)).setOnSeekBarChangeListener(seekBarListener);
            ((SeekBar) robot2View.findViewById(R.id.robot2_time)).setOnSeekBarChangeListener(seekBarListener);
        }

        // Robot 4 tab: a distance bar, the stored street text, a map button and a button showing
        // the stored time window.
        if(tabId.equals("2")){
            ((SeekBar) robot4View.findViewById(R.id.robot4_dist)).setOnSeekBarChangeListener(null);
            int orig_d4=0;
            orig_d4=prefs.getInt("Robot4_dist", orig_d4);
            ((SeekBar) robot4View.findViewById(R.id.robot4_dist)).setProgress(orig_d4);
            ((TextView) robot4View.findViewById(R.id.robot4_inf_dist)).setText(
                    getString(R.string.RobotConf4).replace("@P1",""+((SeekBar) robot4View.findViewById(R.id.robot4_dist)).getProgress())
            );

            ((TextView) robot4View.findViewById(R.id.robot4_inf_street)).setText(prefs.getString("Robot4_s", ""));
            ((SeekBar) robot4View.findViewById(R.id.robot4_dist)).setOnSeekBarChangeListener(seekBarListener);



            // Opens RobotOnMap for robot 4 with request code 12, the code the robot 4 branch of
            // onActivityResult expects. Each refresh sets a new listener, replacing the previous
            // one.
            Button robot4_button_on_map = (Button) robot4View.findViewById(R.id.robot4_button_on_map);
            robot4_button_on_map.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(RobotConfigFragment.this.getActivity().getApplicationContext(),RobotOnMap.class);
                    i.putExtra("RobotID", 4);
                    startActivityForResult(i, 12);
                }
            });
            Button applyBtn=(Button)robot4View.findViewById(R.id.Robot4_conf_time);

            // The default is now, written in the same pattern, so a missing "Robot4_t" parses to
            // the current time.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            String defDate = format.format(new Date());
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
            Date date=null;
            try {
                date = format.parse(prefs.getString("Robot4_t", defDate));
            } catch (ParseException e) {
                e.printStackTrace();
                date = new Date(); // a time in another form: now, as when none is stored
            }

            // The label is the stored start as weekday, day.month and hours:minutes, followed by
            // "Robot4_len", which is 0 when absent. This formatter uses the default locale, while
            // parsing above uses English.
            applyBtn.setText(new SimpleDateFormat("EE dd.MM HH:mm").format(date)+", "+prefs.getInt("Robot4_len", 0)+" мин.");
            // Tapping asks MainActivity to show its dialog number 28.
            applyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)activity).showDialog(28);
                }
            });

        }
        // Robot 5 tab mirrors robot 4 without the time button and with its own preference keys.
        if(tabId.equals("3")){

            ((SeekBar) robot5View.findViewById(R.id.robot5_dist)).setOnSeekBarChangeListener(null);
            int orig_d4=0;
            orig_d4=prefs.getInt("Robot5_dist", orig_d4);
            ((SeekBar) robot5View.findViewById(R.id.robot5_dist)).setProgress(orig_d4);
            ((TextView) robot5View.findViewById(R.id.robot5_inf_dist)).setText(
                    getString(R.string.RobotConf4).replace("@P1",""+((SeekBar) robot5View.findViewById(R.id.robot5_dist)).getProgress())
            );

            ((TextView) robot5View.findViewById(R.id.robot5_inf_street)).setText(prefs.getString("Robot5_s", ""));
            ((SeekBar) robot5View.findViewById(R.id.robot5_dist)).setOnSeekBarChangeListener(seekBarListener);



            // Request code 11 pairs with the robot 5 branch of onActivityResult.
            Button robot5_button_on_map = (Button) robot5View.findViewById(R.id.robot5_button_on_map);
            robot5_button_on_map.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(RobotConfigFragment.this.getActivity().getApplicationContext(),RobotOnMap.class);
                    i.putExtra("RobotID", 5);
                    startActivityForResult(i, 11);
                }
            });


        }


        if(tabId.equals("4")){
            // the order sources list is kept as XML in the preferences
            SharedPreferences prefsOrd= PreferenceManager.getDefaultSharedPreferences(activity);
            // "0" is the default that marks nothing stored; in that case the list and the adapter
            // are left untouched.
            String robotOrderSources=prefsOrd.getString("robot_orders_sources", "0");
            if(!robotOrderSources.equals("0")){
                Document doc;
                try {
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(robotOrderSources));

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    doc = db.parse(is);
                    // Only direct children of the root element are read, and the name check below
                    // skips text and whitespace nodes.
                    NodeList nodes = doc.getDocumentElement().getChildNodes();

                    // Cleared before parsing, so a failure part-way through leaves only the items
                    // read before it.
                    this.OrderSources.clear();

                    for(int i=0;i<nodes.getLength();i++)
                    {
                        Node node = nodes.item(i);

                        if(node.getNodeName().equals("item"))
                        {
                            OrderSource orSrc=new OrderSource();
                            // Attributes teo, is_enable and aed become id, enabled and changeable,
                            // plus name. A missing attribute makes getNamedItem return null and a
                            // non-numeric value throws NumberFormatException; both end in the last
                            // catch and are logged.
                            orSrc.id=Integer.parseInt(node.getAttributes().getNamedItem("teo").getNodeValue());
                            orSrc.enabled=Integer.parseInt(node.getAttributes().getNamedItem("is_enable").getNodeValue());
                            orSrc.changeable=Integer.parseInt(node.getAttributes().getNamedItem("aed").getNodeValue());
                            orSrc.name=node.getAttributes().getNamedItem("name").getNodeValue();
                            OrderSources.add(orSrc);
                        }
                    };
                }
                catch (SAXException e){
                    e.printStackTrace();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
                catch (ParserConfigurationException e){
                    e.printStackTrace();
                }
                catch (Exception e){
                    ExceptionLogger.appendAndLog(e,new StringBuilder("Ошибка:"),"iTaxi");
                }
                // Notified even after a parse failure, so the list shows the partial contents. It
                // depends on the adapter created by the factory for tag "4".
                this.orderSourceAdapter.notifyDataSetChanged();
            };



        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("iTaxi","Закрыли форму resultCode:"+resultCode+" requestCode:"+requestCode);
        if(data == null) {
            return;
        }else{
            Bundle extras = data.getExtras();
            if ((resultCode != Activity.RESULT_CANCELED) && (extras != null)) {
                String msgData = "";
                try {
                    if(requestCode == 12 && resultCode == 1){
                        if (AppConfig.format.equals("xml")) {
                            // Example: lat 1.5, lng 2.25 and Street "Main" give a robot4 element
                            // with lat="1.5" lng="2.25" s="Main".
                            msgData = "<mdv ver=\"1\" command=\"set_robot_param\" > " +
                                    "<robot4 lat=\"" + extras.getFloat("lat") +
                                    "\" lng=\"" + extras.getFloat("lng") +
                                    "\" s=\"" +extras.getString("Street")+ "\" />"+
                                    " </mdv>";
                        }
                        if (AppConfig.format.equals("json")) {
                            msgData = "{ \"cmd\":\"set_robot_param\", ";
                            msgData+="\"robot4_lat\":\"" + extras.getFloat("lat") + "\", ";
                            msgData+="\"robot4_lng\":\"" + extras.getFloat("lng") + "\", ";
                            msgData+="\"robot4_s\":\"" + extras.getString("Street") + "\" ";
                            msgData+="}";
                        }
                        ((MainActivity)activity).sendXmlToServer(msgData,true,true, TimeUtil.deadlineMillis(15),false);
                    }
                    if(requestCode == 11 && resultCode == 1){
                        if (AppConfig.format.equals("xml")) {
                            msgData = "<mdv ver=\"1\" command=\"set_robot_param\" > " +
                                    "<robot5 lat=\"" + extras.getFloat("lat") +
                                    "\" lng=\"" + extras.getFloat("lng") +
                                    "\" s=\"" +extras.getString("Street")+ "\" />"+
                                    " </mdv>";
                        }
                        if (AppConfig.format.equals("json")) {
                            msgData = "{ \"cmd\":\"set_robot_param\", ";
                            msgData+="\"robot5_lat\":\"" + extras.getFloat("lat") + "\", ";
                            msgData+="\"robot5_lng\":\"" + extras.getFloat("lng") + "\", ";
                            msgData+="\"robot5_s\":\"" + extras.getString("Street") + "\" ";
                            msgData+="}";
                        }
                        ((MainActivity)activity).sendXmlToServer(msgData,true,true, TimeUtil.deadlineMillis(15),false);
                    }
                }catch(Exception e){

                    ExceptionLogger.appendAndLog(e,new StringBuilder("Ошибка "),"iTaxi");
                }
                refreshTab();

            }
        }
    }

    /**
     * On every switch refreshTab first shows the stored values; for the order sources tab a
     * request for the list is then sent. refreshTab shows what preferences hold at that moment and
     * does not wait for a reply.
     */
    public OnTabChangeListener tabChangeListener = new OnTabChangeListener() {

        public void onTabChanged(String tabId) {
            refreshTab();

            if(tabId.equals("4")){
                String msgData = "";
                if (AppConfig.format.equals("xml")) {msgData +=
                        "<mdv ver=\"1\" command=\"get_robot_orders_sources\" > "+
                                "</mdv>";
                }
                if (AppConfig.format.equals("json")){
                    msgData =  "{ \"cmd\":\"get_robot_orders_sources\" "+
                            "}";
                }
                ((MainActivity)activity).sendXmlToServer(msgData,true,true, TimeUtil.deadlineMillis(15),false);
            }
        }
    };

    /**
     * Sending happens only when a drag ends, while onProgressChanged just updates labels during
     * the drag, so one drag sends one message.
     */
    public OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            String msgData="";
                // Robot 1 and robot 2 read both of their bars, so each message carries distance
                // and time even if only one moved. Example: dist progress 3 and time progress 4
                // send dist 3 and time 20.
                if(seekBar.getId()==R.id.robot1_dist || seekBar.getId()==R.id.robot1_time){
                    int d1=((SeekBar) robot1View.findViewById(R.id.robot1_dist)).getProgress();
                    int t1=((SeekBar) robot1View.findViewById(R.id.robot1_time)).getProgress()*5;
                    if (AppConfig.format.equals("xml")) {
                        msgData = "<mdv ver=\"1\" command=\"set_robot_param\" > " +
                                "<robot1 dist=\"" + d1 +
                                "\" time=\"" + t1 + "\" />" +
                                " </mdv>";
                    }
                    if (AppConfig.format.equals("json")) {
                        msgData = "{ \"cmd\":\"set_robot_param\", ";
                        msgData+="\"robot1_dist\":\"" + d1  + "\", ";
                        msgData+="\"robot1_time\":\"" + t1  + "\" ";
                        msgData+="}";
                    }
                }
                if(seekBar.getId()==R.id.robot2_dist || seekBar.getId()==R.id.robot2_time){
                    int d1=((SeekBar) robot2View.findViewById(R.id.robot2_dist)).getProgress();
                    int t1=((SeekBar) robot2View.findViewById(R.id.robot2_time)).getProgress();
                    if (AppConfig.format.equals("xml")) {
                        msgData = "<mdv ver=\"1\" command=\"set_robot_param\" > " +
                                "<robot2 dist=\"" + d1 +
                                "\" time=\"" + t1 + "\" />" +
                                " </mdv>";
                    }
                    if (AppConfig.format.equals("json")) {
                        msgData ="{ \"cmd\":\"set_robot_param\", ";
                        msgData+="\"robot2_dist\":\"" + d1  + "\", ";
                        msgData+="\"robot2_time\":\"" + t1  + "\" ";
                        msgData+="}";
                    }
                }
                // The branches only build msgData. Their send is the common one at the end.
                if(seekBar.getId()==R.id.robot4_dist){
                    int d4=((SeekBar) robot4View.findViewById(R.id.robot4_dist)).getProgress();
                    if (AppConfig.format.equals("xml")) {
                        msgData = "<mdv ver=\"1\" command=\"set_robot_param\" > " +
                                "<robot4 dist=\"" + d4 + "\" />" +
                                " </mdv>";
                    }
                    if (AppConfig.format.equals("json")){
                        msgData ="{ \"cmd\":\"set_robot_param\", ";
                        msgData+="\"robot4_dist\":\"" + d4  + "\" ";
                        msgData+="}";
                    }
                }
                if(seekBar.getId()==R.id.robot5_dist){
                    int d5=((SeekBar) robot5View.findViewById(R.id.robot5_dist)).getProgress();
                    if (AppConfig.format.equals("xml")) {
                        msgData = "<mdv ver=\"1\" command=\"set_robot_param\" > " +
                                "<robot5 dist=\"" + d5 + "\" />" +
                                " </mdv>";
                    }
                    if (AppConfig.format.equals("json")){
                        msgData ="{ \"cmd\":\"set_robot_param\", ";
                        msgData+="\"robot5_dist\":\"" + d5  + "\" ";
                        msgData+="}";
                    }
                }
                // Still empty when the bar matched no branch or when the format is neither "xml"
                // nor "json"; then nothing is sent.
                if (!msgData.equals("")) {
                    ((MainActivity)activity).sendXmlToServer(msgData,true,true, TimeUtil.deadlineMillis(15),false);
                }
                Log.d("iTaxi","Progress:"+seekBar.getProgress());

        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
            // The scaled value is used only for the robot 1 time label; the robot 2 time label
            // shows raw progress, matching refreshTab and the send.
            int t=progress*5;

            if(seekBar.getId()==R.id.robot1_dist){
                ((TextView) robot1View.findViewById(R.id.robot1_inf_dist)).setText(getString(R.string.RobotConf4).replace("@P1",""+progress));
            }
            if(seekBar.getId()==R.id.robot1_time){
                ((TextView) robot1View.findViewById(R.id.robot1_inf_time)).setText(getString(R.string.RobotConf5).replace("@P1",""+t));
            }

            if(seekBar.getId()==R.id.robot2_dist){
                ((TextView) robot2View.findViewById(R.id.robot2_inf_dist)).setText(getString(R.string.RobotConf4).replace("@P1",""+progress));
            }
            if(seekBar.getId()==R.id.robot2_time){
                ((TextView) robot2View.findViewById(R.id.robot2_inf_time)).setText(getString(R.string.RobotConf5).replace("@P1",""+progress));
            }
            if(seekBar.getId()==R.id.robot4_dist){
                ((TextView) robot4View.findViewById(R.id.robot4_inf_dist)).setText(getString(R.string.RobotConf4).replace("@P1",""+progress));
            }
            if(seekBar.getId()==R.id.robot5_dist){
                ((TextView) robot5View.findViewById(R.id.robot5_inf_dist)).setText(getString(R.string.RobotConf4).replace("@P1",""+progress));
            }

        }
    };
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Builds the screen in order: root layout, five tabs sharing one content factory, the tab
     * change listener, the three buttons and their click handlers, with refreshTab in between to
     * fill the first tab.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.message_history_log, container,false);
        TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // A TabHost found in a layout needs setup before tabs can be added.
        tabHost.setup();
        tabHost.clearAllTabs();
        tabRobot1 = tabHost.newTabSpec("0");
        tabRobot1.setIndicator(getString(R.string.RobotInfo1));
        tabRobot1.setContent(tabContentFactory);
        tabHost.addTab(tabRobot1);

        tabRobot2 = tabHost.newTabSpec("1");
        tabRobot2.setIndicator(getString(R.string.RobotInfo2));
        tabRobot2.setContent(tabContentFactory);
        tabHost.addTab(tabRobot2);

        tabRobot4 = tabHost.newTabSpec("2");
        tabRobot4.setIndicator(getString(R.string.RobotInfo4));
        tabRobot4.setContent(tabContentFactory);
        tabHost.addTab(tabRobot4);

        tabRobot5 = tabHost.newTabSpec("3");
        tabRobot5.setIndicator(getString(R.string.RobotInfo6));
        tabRobot5.setContent(tabContentFactory);
        tabHost.addTab(tabRobot5);

        tabOrderSources = tabHost.newTabSpec("4");
        tabOrderSources.setIndicator(getString(R.string.RobotInfo3));
        tabOrderSources.setContent(tabContentFactory);
        tabHost.addTab(tabOrderSources);
        tabHost.setOnTabChangedListener(tabChangeListener);
        tabHost.setCurrentTabByTag("0");


        // Left slot disabled by empty text; center gets id 2, which its click handler treats as
        // close; right gets id 200 with the external map name from MainActivity as label.
        setButton(1,1,0,"");
        setButton(2,2,R.drawable.a4b,this.getResources().getString(R.string.Close));
        setButton(3,200,
                R.drawable.map_bm,((MainActivity)activity).getExternalMapName());

        refreshTab();
        (((iButtonN1) rootView.findViewById(R.id.CenterButton))).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // button 2 closes the screen
                        if(((iButtonN1) v).buttonId==2){
                            MainActivity main=(MainActivity)activity;
                            main.counter=-1;
                            main.refreshScreen(false);
                        }
                    }
                }
        );
        (((iButtonN1) rootView.findViewById(R.id.RigthButton))).setOnClickListener(
                new View.OnClickListener() {
                    // The right button ignores buttonId and always calls handleMenuItem(1).
                    public void onClick(View v) {
                        ((MainActivity)activity).handleMenuItem(1);
                    }
                }
        );
        return this.rootView;
    }
    /**
     * Runs before onCreateView, so the activity field is set by the time any tab or button casts
     * it to MainActivity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity=activity;

        MainActivity main=(MainActivity)activity;
    }
    public void onResume() {
        super.onResume();
    }
    public void onPause() {
        TabHost tabHost=null;
        tabHost= (TabHost) rootView.findViewById(android.R.id.tabhost);

        super.onPause();
    }

    // Toggles an editable order source on or off
    public AdapterView.OnItemClickListener orderItemClickListener =new AdapterView.OnItemClickListener() {
        // Only sources with changeable 1 react. The new state is the inverse: enabled 1 sends
        // enable 0, any other value sends 1. The local OrderSource is not modified here.
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            // position indexes OrderSources directly, the same list the adapter was built from in
            // the factory.
            OrderSource ordSrc=(OrderSource)OrderSources.get(position);
            if(ordSrc.changeable==1){
                int en=1;
                if(ordSrc.enabled==1) en=0;

                String msgData = "";
                if (AppConfig.format.equals("xml")) {
                    msgData += "<mdv ver=\"1\" command=\"set_order_source\" ID=\""+ ordSrc.id + "\" enable=\""+en+"\"  />";
                }
                if (AppConfig.format.equals("json")) {
                    msgData = "{ \"cmd\":\"set_order_source\", \"ID\":\""+ordSrc.id+"\", ";
                    msgData+="\"enable\":\""+en+"\" ";
                    msgData+= "}";
                }
                ((MainActivity)activity).sendXmlToServer(msgData,true,true, TimeUtil.deadlineMillis(15),false);
            }
        }
    };

}
