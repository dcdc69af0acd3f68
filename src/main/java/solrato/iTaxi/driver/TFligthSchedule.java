/*
 * Shows flight schedules for several airports as tabs, each with an arrivals list and a departures
 * list. The schedule is JSON stored under the preference key "JSONAir"; when that key is empty, or
 * when the Update button is pressed, a FeedbackTask posts device details to the schedule server in
 * the background. The task hands the response to feedbackHandler on the UI thread, which parses it
 * into airports, caches it and rebuilds the tabs. The activity also binds to SolratoService and
 * reports its paused or resumed state through Messenger messages. Progress and error dialogs go
 * through the managed onCreateDialog and onPrepareDialog callbacks.
 */
package solrato.iTaxi.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.taxi.AddressHolder;
import app.taxi.AppConfig;
import app.taxi.FlightNumberAdapter;
import app.taxi.LocaleContextWrapper;

import app.taxi.ExceptionLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import solrato.iTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TFligthSchedule extends AppCompatActivity
{
	
	
    /**
     * Created with the activity, so its ReplyHandler runs on the main thread; onServiceConnected
     * sends it to the service as the reply address.
     */
    public final Messenger replyMessenger = new Messenger(new ReplyHandler());
	 /**
	  * Stays null until onServiceConnected, so sendStateToService does nothing before the binding
	  * completes.
	  */
	 public Messenger serviceMessenger = null;
	 /**
	  * Assigned only when onCreateDialog builds dialog id 0.
	  */
	 public ProgressDialog progressDialog = null;
	 
	 /**
	  * Sent to the server as the DeviceId form field on every schedule request.
	  */
	 public String deviceId = "";
			
    /**
     * Receives the service's replies to the messenger registered on connect, switching on arg1.
     */
    public class ReplyHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch(msg.arg1){
                case 4:
                	Bundle arg = msg.getData();
                	break;
            }
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get the theme
        final SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);   
        // The preference holds a number as a string: 1 picks the black theme, 2 the white theme,
        // and any other number keeps the manifest theme; this must run before setContentView for
        // the theme to apply.
        int SelTHeme = Integer.parseInt(config.getString("UseInthernalTheme", "0"));
        if (SelTHeme == 1) setTheme(R.style.BlackTheme);
        if (SelTHeme == 2) setTheme(R.style.WhiteTheme);
        
        setContentView(R.layout.flight_schedule);
        
        Toolbar bar = (Toolbar)findViewById(R.id.my_toolbar);
        setSupportActionBar(bar);
        
        
        TMainClassApp app1=(TMainClassApp)this.getApplication();
		// Copied once here, so a later change to AppConfig.lastKey does not reach requests made by
		// this screen.
		deviceId = AppConfig.lastKey;	
		
		
    	
        // The buttonId set on each button is what MenuAllClick dispatches on: 1 refreshes, 2
        // closes.
        iButtonN1 button1 = (iButtonN1)findViewById(R.id.LeftButton);
		button1.setIconAndText(R.drawable.a1b, this.getResources().getString(R.string.Update));
		button1.buttonId=1;
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuAllClick(v);
			}
		});
		
		
        // The center button is cleared and given id -1, which MenuAllClick ignores; it gets no
        // click listener.
        button1 = (iButtonN1)findViewById(R.id.CenterButton);
		button1.setIconAndText(0, "");
		button1.buttonId=-1;
        
		
		button1 = (iButtonN1)findViewById(R.id.RigthButton);
		button1.setIconAndText(R.drawable.a1bm, this.getResources().getString(R.string.ButtonBack));
		button1.buttonId=2;
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuAllClick(v);
			}
		});
		
		
		
		SharedPreferences preferences1 = PreferenceManager.getDefaultSharedPreferences(TFligthSchedule.this);
		// A cached schedule lets the screen open without a network call; the cache is rewritten
		// after each successful fetch.
		String JSONText = preferences1.getString("JSONAir", "");
		if (JSONText.equals("")) {
			//Работа через поток
			//Запрос на сервер для получения расписания
			new FeedbackTask(this, feedbackHandler).execute("FeedBack","","");
			// Dialog 0 is the progress dialog; it is removed by feedbackHandler on success or by
			// onPostExecute on failure.
			showDialog(0);
		} else {
			//Отобразить
			parseSchedule(JSONText);
		}
		// Runs even while a fetch is pending, so the tabs start empty and are built again once
		// feedbackHandler receives the data.
		setupTabs();
        
        /**
         * Wiring up to service
         */
        try{
            // bindService is called with flags 0, which does not create the service; startService
            // runs only if the bind call returns true, and onServiceConnected then fires once the
            // service is up.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                	
                	 serviceMessenger = new Messenger(service);
                    try {
                        Message msg = new Message();
                        // The what value 65530 carries replyTo so the service learns where to send
                        // replies; the state message sent next would otherwise reach a service
                        // that does not yet know this client.
                        msg.what = 65530;
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                        // onResume has already run with serviceMessenger still null, so the
                        // resumed state is reported here instead.
                        sendStateToService(0);

                    } catch (RemoteException e) {
                        Log.e("iTaxi", e.getMessage());
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            //Try to bound to
            if(bindService(new Intent(this, SolratoService.class).setPackage(getPackageName()), serviceConnection, 0)){
                //If we bound - start service
                startService(new Intent(this, SolratoService.class).setPackage(getPackageName()));
            }
        }
        catch (Exception ex){
            Log.e("iTaxi", ex.getMessage());
        }
    }
    
    
    public void MenuAllClick(View v)
	{
		
		
		
		iButtonN1 button1=(iButtonN1)v;
		
		// The view is always one of the iButtonN1 buttons wired in onCreate, so the cast depends
		// on that wiring.
		Log.d("iTaxi", "Нажата кнопка=>"+Integer.toString(button1.buttonId));
		
		// Refresh starts a new task even if one is already running; the progress dialog is shown
		// again on top.
		if (button1.buttonId==1){
			//Работа через поток
			//Запрос на сервер для получения расписания
			new FeedbackTask(this, feedbackHandler).execute("FeedBack","","");
			showDialog(0);
			return;
		}
		
		
		// Back closes the screen without waiting for any running fetch.
		if (button1.buttonId==2){
			
			 
			finish();
			return;
		}
		
	}
    
    
    
    

    @Override
    public void onPause() {
        // Reported before the superclass call; until the service has connected this is skipped by
        // the null check.
        sendStateToService(1);
        super.onPause();
    }

    @Override
    public void onResume() {
        sendStateToService(0);
        super.onResume();
    }

    /**
     * Reports the activity state to the service: 0 when resumed, 1 when paused.
     */
    public final void sendStateToService(int state) {
        // Calls made before onServiceConnected, or after a failed bind, are dropped silently, not
        // queued.
        if(serviceMessenger == null)
            return;

        Message message = new Message();
        // The service tells this message apart by what 1 and arg1 2002; arg2 carries the state, 0
        // for resumed and 1 for paused.
        message.what = 1;
        message.arg1 = 2002;
        message.arg2 = state;

        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception ex){
        	ExceptionLogger.appendAndLog(ex, new StringBuilder("Ошибка:"), "iTaxi1");
        }
    }
    
    
  	/**
  	 * Created on the main thread, so messages from FeedbackTask.sendResult in the background are
  	 * handled on the UI thread, where the views and dialogs can be touched.
  	 */
  	public final Handler feedbackHandler = new Handler(){
      	@Override
      	public void handleMessage(Message msg){
      		// Only messages built by sendResult, which sets arg1 to 2, are handled; arg2 is the
      		// result code.
      		if (msg.arg1 == 2){
              	Bundle data = msg.getData();
              	if (data == null)  return;
              	// Code 10 closes the screen, but the checks below still run for the same message.
              	if (msg.arg2 == 10) {
              		finish();
              	}
              	// Code 3 carries the server response; error messages sent with code 2 match no
              	// branch here, and the failure is shown by onPostExecute instead.
              	if (msg.arg2 == 3) {
              		//Всё нормально, есть данные
              		//Извлекаем MessageText
              		String JSONText = data.getString("MessageText");
              		// Parsing comes first so that a non-Done result can still show its error
              		// dialog; the text is cached afterwards in either case.
              		parseSchedule(JSONText);
              		
              		SharedPreferences preferences1 = PreferenceManager.getDefaultSharedPreferences(TFligthSchedule.this);
      				SharedPreferences.Editor editor1 = preferences1.edit();
      				editor1.putString("JSONAir", JSONText);
      				// commit writes synchronously, so the cache is on disk before the tabs are
      				// rebuilt.
      				editor1.commit();
      				
      				// removeDialog, unlike dismissDialog, also drops the managed instance, so the
      				// next showDialog(0) builds a new one.
      				removeDialog(0);
      				setupTabs();
              	}
          	}
      		
      	}
      };
      
    
      
	/**
	 * Raw AsyncTask: params[0] names the command, params[1] and params[2] are read as user name
	 * and password, and the result is a status string for onPostExecute.
	 */
	public class FeedbackTask extends AsyncTask {
        public Handler handler;

        public FeedbackTask(Context context, Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(Object result) {
            // after three failed attempts the wait ends with the error
            if (!"OK отправлено".equals(result)) {
                // The progress dialog would otherwise stay on screen after a failed fetch, because
                // feedbackHandler removes it only on success.
                removeDialog(0);
                Bundle args = new Bundle();
                args.putString("Title", "Ошибка");
                args.putString("Label", (String) result);
                // A dialog 1 that was built earlier is reused, so onPrepareDialog refreshes its
                // label from these args.
                showDialog(1, args);
            }
        }

        @Override
        public void onCancelled() {
        }

        /**
         * Runs off the UI thread; UI work is passed to the handler through sendResult, and the
         * returned string goes to onPostExecute.
         */
        @Override
        public String doInBackground(Object... params) {
            String systemMessageText = (String)null;
            String commandName = (String)params[0];
            
            // Only "FeedBack" is handled; any other command returns null.
            if (commandName.equals("FeedBack")) {
            //	Делаю 3 попытки
                for (int i = 3; i>0; i--) {
                
              	// Res starts true for each attempt; any failure sets it false, and the attempt is
              	// then retried after a one second pause, up to three attempts in all.
              	Boolean Res = true;      
                String strUserName =  (String)params[1];
                String strPassword =  (String)params[2];
                
                StringBuffer sb = new StringBuffer();
                
              //Получить из настроек адрес сервера и какой-то там порт модуль
                int Port = PreferenceManager.getDefaultSharedPreferences(TFligthSchedule.this).getInt("PortFligthSchedule", 0);
                
                // A port of 0, the preference default, keeps this fixed address; a nonzero port
                // switches to a cached server IP.
                String urlStr = "http://updates.vendor.example/flightschedule/";
                if (Port != 0) { //Стал IP адресом из кэша
                  TMainClassApp app1=(TMainClassApp)getApplication();
                  
                  String IP1 = "127.0.0.1";
                  // Read in multi-process mode so that values written by another process, such as
                  // the service, are seen here.
                  SharedPreferences peresettings = getSharedPreferences("solrato.iTaxi", Context.MODE_MULTI_PROCESS);
          			String UrlIpR = peresettings.getString("Server_IP", "");
          			if (UrlIpR.equals("") == false) {
          				JSONArray IP_URLS;
          				try {
          					IP_URLS = new JSONArray(UrlIpR);
          				} catch (JSONException e1) {
          					Log.d("iTaxi", "JSON :" + e1.getMessage());
          					IP_URLS=null;
          				}
          				if (IP_URLS!=null) {
	          				try {
	          					if (IP_URLS.length() > 0) {
	          						JSONObject IPRecord = IP_URLS.getJSONObject(0);
	          					    IP1 = IPRecord.getString("IP");
	          					}
	
	          				} catch (Exception e1) {
	          					Log.d("iTaxi", "JSON :" + e1.getMessage());
	          				}
          				}
          			}
                  
                  // No path is added, so requests go to the root of the IP and port.
                  urlStr = "http://"+IP1+":"+Integer.toString(Port);
                  Log.d("iTaxi", "URL:"+urlStr);
                }

                URL url = null;
                try {
                    // On a malformed URL, Res is false, url stays null and the request is skipped,
                    // so the attempt is retried.
                    url = new URL(urlStr);
                } catch ( MalformedURLException e) {
                    Res = false;
                    sendResult(2, "UnsupportedEncodingException:" + e.toString());
                }

                if (url != null) {
                HttpURLConnection conn = null;
                try {
                	conn= (HttpURLConnection)url.openConnection();
                    
                    conn.setRequestMethod("POST");
                    // Each attempt can wait up to 30 s to connect and 30 s per read, so three
                    // attempts plus pauses can take a few minutes before the error appears.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("http.protocol.content-charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Accept","application/json");

                	// The body starts with an empty field before the first "&", and each value is
                	// URL encoded as UTF-8.
                	String Form = "" + 
                        "&DeviceModel=" + URLEncoder.encode(Build.MODEL,"UTF-8")+
                        "&AndroidVersion="+ URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8")+
                        "&DeviceId="+ URLEncoder.encode(deviceId, "UTF-8");
            
                    // Content-Length is the byte length of the form body, which is ASCII after URL
                    // encoding, so bytes and characters match.
                    conn.setRequestProperty( "Content-Length", ""+Integer.toString(Form.getBytes().length));
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(Form);
                    writer.flush();
                    writer.close();
                    os.close();
                    int responseCode = conn.getResponseCode();
                    // The body is read only for HTTP 200; lines are joined without their line
                    // breaks, which JSON parsing does not need.
                    if (responseCode == HttpURLConnection.HTTP_OK){
                    	
                        BufferedReader br=null;
                        try {
                            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            String line;
                            while ((line = br.readLine()) != null) {
                              sb.append(line);
                            }
                        } catch (IOException e) {
                        	sendResult(2, "UnsupportedEncodingException:" + e.toString());
                            Res = false;
                        } finally {
                            if (br != null) {
                                try {
                                    br.close();
                                } catch (IOException e) {
                                	sendResult(2, "UnsupportedEncodingException:" + e.toString());
                                    Res = false;
                                }
                            }
                        }
                        if (Res) {
                            Log.d("iTaxi", sb.toString());
                        }
                    }
                } catch (Exception ex) {
                	
                	Res = false;
                	sendResult(2, ex.toString());
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
                }
                // On success the body goes to feedbackHandler with code 3, and the status string
                // returned tells onPostExecute not to show an error.
                if (Res==true){
                	sendResult(3, sb.toString());
                   	return "OK отправлено";
                }
                try {
      			// The pause also follows the third failed attempt, before the loop ends.
      			Thread.sleep(1000 * 1);
      				} catch (InterruptedException e) {
      					e.printStackTrace();
      				}
              }
              // Reached only after all three attempts have failed; this text becomes the label of
              // the error dialog.
              systemMessageText = "Ошибка регистрации";
            }
            else{
            	//Не известное действие
            }
            return systemMessageText;
        }

        /**
         * Packs a code and text into a Message for the handler given to the constructor: arg1 is
         * always 2, arg2 is the code, and the text is under "MessageText".
         */
        public void sendResult(int what, String message) {
            Message msg = new Message();
            msg.arg1 = 2;
            msg.arg2 = what;
            //Тут тоже через bundle посылаем
            Bundle data = new Bundle();
            data.putString("MessageText", message);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
    
    
    /**
     * Expects an object with "Result", "ErrTXT" and an "airoport" array, where each airport has
     * "Name", "direction_in" and "direction_out"; the airports list is replaced only when Result
     * is "Done".
     */
    public final void parseSchedule(String JSONText){
		JSONObject jsonTasks=null;
		String Result = "";
		String ErrTXT = "";
		try { 
			 jsonTasks = new JSONObject(JSONText);
			 // Keys are read in order, so {"Result":"Done"} with no ErrTXT still keeps Result as
			 // Done before the exception is logged.
			 Result = jsonTasks.getString("Result");
			 ErrTXT = jsonTasks.getString("ErrTXT");
			 
			 Log.d("iTaxi", "Result:"+jsonTasks.getString("Result"));
			 Log.d("iTaxi", "ErrTXT:"+jsonTasks.getString("ErrTXT"));
			 
		        } catch (JSONException e) { 
			 Log.d("iTaxi", "Ошибка:"+e.getMessage());
		}
		
		// Unparsable text or a missing Result leaves Result empty, which takes this path and shows
		// ErrTXT, possibly empty, in dialog 1.
		if (!Result.equals("Done")){
			removeDialog(0);
	    	Bundle args = new Bundle();
	    	args.putString("Title", "Ошибка");
	    	args.putString("Label", ErrTXT);
	    	showDialog(1, args);
			return;
		}
		
		//Парсить по аэропортам
		
		JSONArray airoport=null;
		try {
			airoport = jsonTasks.getJSONArray("airoport");
		} catch (JSONException e) {
			Log.d("iTaxi", "Ошибка2:"+e.getMessage());
		}
		
		// Удаляю все старые адреса
		
		for (int i=0; i<airports.size();i++){
			Airport airport = airports.get(i);
			for (int ii = 0;ii<airport.arrivals.size();ii++){
				AddressHolder adr = airport.arrivals.get(ii);
				//Очистить все массивы
				airport.arrivals.set(ii, null);
			}
			// Each holder reference is set to null before the lists are cleared; the net effect is
			// that every old airport and entry is dropped.
			airport.arrivals.clear();
			for (int ii = 0;ii<airport.departures.size();ii++){
				AddressHolder adr = airport.departures.get(ii);
				//Очистить все массивы
				airport.departures.set(ii, null);
			}
			airport.departures.clear();
			
			airports.set(i, null);
		}
		
		// From here the list is empty, and a tab built from an old index would fail until it is
		// refilled below.
		airports.clear();
		
		JSONArray direction_in=null;
		JSONArray direction_out=null;
		// Airports keep the server's order, and that index later becomes each tab's tag.
		for(int i = 0; i < airoport.length(); i++){
			Airport airport = new Airport(); 
			
			try {
				JSONObject group = airoport.getJSONObject(i);
				Log.d("iTaxi", group.getString("Name"));
				airport.name = group.getString("Name");
				
				direction_in = group.getJSONArray("direction_in");
				direction_out = group.getJSONArray("direction_out");
				
			} catch (JSONException e) {
				Log.d("iTaxi", "Ошибка3:"+e.getMessage());
			}
			
			
			
			// Arrivals come from direction_in; each entry maps City, FligthNumber, Time and
			// Comment to line1 to line4.
			for(int i1 = 0; i1 < direction_in.length(); i1++){
				AddressHolder holder = new AddressHolder();
				JSONObject ItemAddress = null;
				try {
					ItemAddress = direction_in.getJSONObject(i1);
					holder.line1 = ItemAddress.getString("City");
					holder.line2 = ItemAddress.getString("FligthNumber");
					holder.line3 = ItemAddress.getString("Time");
					holder.line4 = ItemAddress.getString("Comment");
					// Date is read but not stored; a missing Date throws only after line1 to line4
					// are set, so the entry is still kept.
					ItemAddress.getString("Date");
					
				} catch (JSONException e) {
					Log.d("iTaxi", "Ошибка4:"+e.getMessage());
				}
				// An entry is added even if parsing stopped partway, keeping whatever fields were
				// set before the exception.
				airport.arrivals.add(holder);
			}
			
			// Departures come from direction_out with the same field mapping as arrivals.
			for(int i1 = 0; i1 < direction_out.length(); i1++){
				AddressHolder holder = new AddressHolder();
				JSONObject ItemAddress = null;
				try {
					ItemAddress = direction_out.getJSONObject(i1);
					holder.line1 = ItemAddress.getString("City");
					holder.line2 = ItemAddress.getString("FligthNumber");
					holder.line3 = ItemAddress.getString("Time");
					holder.line4 = ItemAddress.getString("Comment");
					ItemAddress.getString("Date");
					
				} catch (JSONException e) {
					Log.d("iTaxi", "Ошибка5:"+e.getMessage());
				}
				airport.departures.add(holder);
			}
			
			
			
			airports.add(airport);
		}
    	
    }
    
    // Установка вкладок
    public final void setupTabs(){
    	// setup must run before tabs are added when the TabHost is not inside a TabActivity.
    	TabHost tabHost = (TabHost)findViewById( android.R.id.tabhost );
        tabHost.setup();
        
        // Clearing first lets this run again after each fetch without duplicate tabs.
        tabHost.clearAllTabs();
        
        for(int i = 0; i < airports.size(); i++){
        	Airport airport = airports.get(i);
        	// The tag is the airport's list index, for example "2" for the third airport, which
        	// tabContentFactory parses back into an index.
        	TabHost.TabSpec tabSpec = tabHost.newTabSpec(""+Integer.toString(i));
        	tabSpec.setIndicator(airport.name);
        	tabSpec.setContent(tabContentFactory);
        	tabHost.addTab(tabSpec);
        }
        
        // defaultTabIndex 0 selects the first airport's tab; with no airports there is no tab to
        // select.
        tabHost.setCurrentTabByTag("" + defaultTabIndex);
    }
    
    
    /**
     * The content factory is invoked when a Tab is activated and requires content
     * for its view area.
     */
    public TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory(){
        @Override
        public View createTabContent(String tag){
        	
        	View contentView=null;
        	
        	FlightNumberAdapter arrivalsAdapter=null;
        	FlightNumberAdapter departureAdapter=null;
        	
            // Only tags "0" to "3" produce a view, each built the same way from the airport at
            // that index; any other tag returns null.
            if (tag.equals("0")){
            	contentView = getLayoutInflater().inflate(R.layout.tab_fligth, null);
            	Airport airport = airports.get(Integer.parseInt(tag));
            	arrivalsAdapter = new FlightNumberAdapter(TFligthSchedule.this, airport.arrivals);
            	departureAdapter = new FlightNumberAdapter(TFligthSchedule.this, airport.departures);
            } else if (tag.equals("1")){
            	contentView = getLayoutInflater().inflate(R.layout.tab_fligth, null);
            	Airport airport = airports.get(Integer.parseInt(tag));
            	arrivalsAdapter = new FlightNumberAdapter(TFligthSchedule.this, airport.arrivals);
            	departureAdapter = new FlightNumberAdapter(TFligthSchedule.this, airport.departures);
            } else if (tag.equals("2")) {
            	contentView = getLayoutInflater().inflate(R.layout.tab_fligth, null);
            	Airport airport = airports.get(Integer.parseInt(tag));
            	arrivalsAdapter = new FlightNumberAdapter(TFligthSchedule.this, airport.arrivals);
            	departureAdapter = new FlightNumberAdapter(TFligthSchedule.this, airport.departures);
            } else if (tag.equals("3")) {
            	contentView = getLayoutInflater().inflate(R.layout.tab_fligth, null);
            	Airport airport = airports.get(Integer.parseInt(tag));
            	arrivalsAdapter = new FlightNumberAdapter(TFligthSchedule.this, airport.arrivals);
            	departureAdapter = new FlightNumberAdapter(TFligthSchedule.this, airport.departures);
            }else {
            	return null;
            }
            
            final ListView arrivalsList = (ListView) contentView.findViewById(R.id.arrivals_list);
            final ListView departureList = (ListView) contentView.findViewById(R.id.departure_list);
            arrivalsList.setAdapter(arrivalsAdapter);
            departureList.setAdapter(departureAdapter);
            
            return contentView;
        }
    };
    
    
    /**
     * Used as the tag of the tab selected after each rebuild.
     */
    public static final int defaultTabIndex = 0;
    /**
     * Filled by parseSchedule and read by setupTabs and tabContentFactory; all three run on the UI
     * thread.
     */
    public ArrayList<Airport> airports = new ArrayList<Airport>();
    
    
    
    /**
     * One tab's data: the name shown on the tab, and the arrival and departure entries given to
     * FlightNumberAdapter.
     */
    public class Airport {
    	public String name;
    	public ArrayList<AddressHolder> arrivals = new ArrayList<AddressHolder>();
    	public ArrayList<AddressHolder> departures = new ArrayList<AddressHolder>();
    }
    
    
    
//    ==========================================================================
//    Create/prepare dialogs.
    @Override
    public Dialog onCreateDialog(int id, Bundle args){
        // The activity calls this only the first time an id is shown, or again after removeDialog;
        // id 0 is the progress dialog and id 1 the error alert.
        switch (id){
        case 0:{
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.TitleRecivDate));
            return progressDialog;
        }
        case 1:{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // args is read here without a null check, so dialog 1 has to be shown with the Bundle
            // overload.
            builder.setMessage(args.getString("Label"));
            builder.setTitle(args.getString("Title"));
            builder.setNegativeButton(R.string.ButtonBack, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
            return builder.create();
        }
        default:{
            return null;
        }
        }
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args){
        // The dialog is cached after its first build, so each later showDialog(1, args) goes
        // through here to get the new label.
        super.onPrepareDialog(id, dialog, args);
        // Only the label is refreshed; the title keeps the value from the first build.
        if (args == null) return;
        switch (id){
        case 1:{
            ((AlertDialog)dialog).setMessage(args.getString("Label"));
            break;
        }
        default:{
            break;
        }
        }
    }
    
    @Override
    public void attachBaseContext( Context base ){
        // Wrapping the base context here makes the resources loaded by this activity use the
        // locale that LocaleContextWrapper chooses.
        super.attachBaseContext( LocaleContextWrapper.wrapWithLocale( base ) );
    }


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar ab=getSupportActionBar();
		// No menu items are inflated; the method only sets up the action bar title and the up
		// arrow, whose clicks arrive as android.R.id.home.
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setTitle(R.string.AirRaise);
		ab.setDisplayShowHomeEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
        return true;
	}
	
	
    
   
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up arrow closes this screen like the Back button does.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
    }
    

    /**
     * Stays null until onCreate assigns it, and is passed to SolratoService.release in onDestroy.
     */
    public ServiceConnection serviceConnection = null;

    @Override
    public void onDestroy() {
        // the service drops this screen's messenger, and the connection is released
        SolratoService.release(this, serviceMessenger, replyMessenger, serviceConnection);
        // Called after release so the activity is still valid while the connection is given up.
        super.onDestroy();
    }
}
