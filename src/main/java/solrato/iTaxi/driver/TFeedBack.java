/*
 * An activity for a feedback form with an email field and a message field, which hands the
 * feedback back to the screen that opened it as an activity result. onCreate applies the stored
 * theme, sets up the two action buttons so they route to MenuAllClick, and binds to
 * SolratoService. Once the service connects, this screen registers replyMessenger with it and then
 * sends service code 0 through sendCode. Sending builds an XML command and returns it with
 * RESULT_OK, while closing returns result code 7. onDestroy passes the messenger and connection to
 * SolratoService.release.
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
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.taxi.AppConfig;
import app.taxi.LocaleContextWrapper;

import solrato.iTaxi.R;

public class TFeedBack extends AppCompatActivity {

	// Messenger the service replies to
	public final Messenger replyMessenger = new Messenger(new ReplyHandler());

	// Handler for messages from the service
	public class ReplyHandler extends Handler {

		@Override
        public void handleMessage(Message msg) {
            // Service replies are told apart by arg1, and for 4 the payload comes in the message's
            // data bundle.
            switch (msg.arg1) {
			case 4:
				Bundle bund;
				bund= msg.getData();
				break;
		}
	}}
	//==============
	
	// Service
	public Messenger serviceMessenger= null;
	/**
	 * Created and kept by onCreateDialog for dialog id 0.
	 */
	public ProgressDialog progressDialog= null;
	
	/**
	 * Sends a service command with what 1, arg1 2002 and the given code in arg2. It does nothing
	 * until onServiceConnected has set serviceMessenger, so calls made before binding completes
	 * are dropped.
	 */
	public static void sendCode(TFeedBack This,int Code){
		// Служебная команда в сервис
    	if ( This.serviceMessenger != null ){
    		Message command;
    		try {
    			command = new Message();
    			command.what = 1;
    			command.arg1 = 2002;
    			command.arg2 = Code;
    			try{
    				This.serviceMessenger.send(command);
    			}catch (RemoteException e) {e.printStackTrace();}
	    	}catch(Exception e){Log.d("iTaxi1","Ошибка:"+e.getMessage());}
    	}
	}

	@Override
	public void attachBaseContext(Context newBase) {

	    // The base context is wrapped before it is attached so that resources load in the app's
	    // chosen locale.
	    super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));

	}	
	
    /**
     * The view must be an iButtonN1, and its buttonId, set in onCreate, chooses the action.
     */
    public void MenuAllClick(View view){
    	iButtonN1 but1=(iButtonN1) view;
    	Log.d("iTaxi","Нажата кнопка=>"+but1.buttonId);
    	Intent it = null;
    	switch(but1.buttonId){
    	case 1://Отправить сообщение
    		EditText Txt1=(EditText) findViewById(R.id.email_feedback);
    		EditText Txt2=(EditText) findViewById(R.id.message_feedback);
    		
    		// Only the message is required: if it is empty a snackbar is shown and the form stays
    		// open, while an empty email is accepted.
    		if (Txt2.getText().toString().equals("")){
    	      	Snackbar.make(view, view.getResources().getText(R.string.Err2SendFeedBack), Snackbar.LENGTH_LONG).show();
    			break;
    		}
	        
	        it = new Intent();
	        // The result has the form <mdv ver="1" command="feedback"
	        // ><email>…</email><msg>…</msg></mdv>, with each field's text passed through
	        // AppConfig.escapeForFormat.
	        String setxml="<mdv ver=\"1\" command=\"feedback\" >";
	        setxml+="<email>"+AppConfig.escapeForFormat(Txt1.getText().toString())+"</email>";
	        setxml+="<msg>"+AppConfig.escapeForFormat(Txt2.getText().toString())+"</msg>";
	        setxml+="</mdv>";
	        Bundle bExtras = new Bundle();
	        
	        
	        bExtras.putString("SetXML",setxml);
	        it.putExtras(bExtras);
	        // The caller gets this in onActivityResult as RESULT_OK with the XML under the
	        // "SetXML" extra.
	        setResult(RESULT_OK, it);
	        finish();
	        
	      break;
    	case 2://Закрыть окно
   		    Log.d("iTaxi","Закрыть окно");
            it = new Intent();
            bExtras = new Bundle();
            it.putExtras(bExtras);
            // Result code 7 with empty extras tells the caller the form was closed without
            // sending; after finish the case falls into default, which only breaks.
            setResult(7, it);
            finish();
            
		default: break;
		}		
    }
    

	/**
	 * Initialization the activity
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	// A window feature has to be requested before any content is set, so this comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    // The theme preference is stored as a string, so a non-numeric value makes parseInt throw,
	    // and 0 or any value other than 1 or 2 keeps the default theme.
	    int theme = Integer.parseInt(pref.getString("UseInthernalTheme","0"));
	    if (theme==1) this.setTheme(R.style.BlackTheme);
	    if (theme==2) this.setTheme(R.style.WhiteTheme);
	    
	    setContentView(R.layout.feed_back_form);
	    Toolbar mToolbar = (Toolbar) findViewById(R.id.my_toolbar);
	    setSupportActionBar(mToolbar);

		TMainClassApp maincl = (TMainClassApp)getApplication();

        iButtonN1 buttonenv;
        

        
        buttonenv=(iButtonN1) findViewById(R.id.iButton1);
        buttonenv.setIconAndText(R.drawable.a8bm, getString(R.string.SendFeedBack));
        buttonenv.buttonId=1;
        
        buttonenv=(iButtonN1) findViewById(R.id.iButton2);
        buttonenv.setIconAndText(R.drawable.a1bm, getString(R.string.ButtonBack));
        buttonenv.buttonId=2;
        
        // The third button is blanked and given id -1, and it gets no click listener.
        buttonenv=(iButtonN1) findViewById(R.id.iButton3);
        buttonenv.setIconAndText(0, "");
        buttonenv.buttonId=-1;

        // ОбработчОК кнопок
        ((iButtonN1) findViewById(R.id.iButton1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuAllClick(v);
			}
		});
        
        // ОбработчОК кнопок
        ((iButtonN1) findViewById(R.id.iButton2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuAllClick(v);
			}
		});
        

        //===========
        // Запуск сервиса
        try{
	        boolean ret;
	        Intent intent=new Intent(this, SolratoService.class);
            // Setting the package keeps the intent explicit to this app.
            intent.setPackage(getPackageName());
        	
            sConn = new ServiceConnection() {

              @Override
              public void onServiceConnected(ComponentName name, IBinder binder) {
                // The first message (what 65530) carries replyTo so the service can answer through
                // ReplyHandler, and code 0 follows only after that registration.
                serviceMessenger = new Messenger(binder);
      	    	try {
      				Message command = new Message();
      				command.what= 65530;
      				command.replyTo = replyMessenger; 
      				serviceMessenger.send(command);
      				sendCode(TFeedBack.this,0);
      			} catch (RemoteException e) {
      				Log.e("iTaxi",e.getMessage());
      			}
      	    	
              }
              @Override
              public void onServiceDisconnected(ComponentName name) {}
              };

            // With flags 0 the bind does not create the service, so startService is called only
            // when the bind succeeds. onServiceConnected fires once the service is running.
            ret=bindService(intent, sConn ,0);
            if (ret) 
            	startService(new Intent(this, SolratoService.class).setPackage(getPackageName()));
            
        } catch(Exception e){
        	Log.e("iTaxi",e.getMessage());
        }
        
        //===========
        
    }


	 @Override
	 public Dialog onCreateDialog(int id, Bundle args){

		 // Id 0 is the sending progress dialog, which is also kept in progressDialog.
		 if ( id== 0){//Диалог отосылки сообщения
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.TitleSendMessage));
				return progressDialog;
	   }else if ( id== 1){
		 //Диалог с обычными сообщениями
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 // Id 1 needs non-null args holding "Label" and "Title".
		 builder.setMessage(args.getString("Label"));
		 builder.setTitle(args.getString("Title"));
   		 builder.setNegativeButton(R.string.ButtonBack, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
			}
 		 });
   		 return builder.create();
	   }else{
	 	return null;
	   }
	 }		

		@Override
		public void onPrepareDialog(int id, Dialog dialog, Bundle args)
		{
		    super.onPrepareDialog(id, dialog, args);
		    // When a dialog is reused, only its message is refreshed; the title stays as it was
		    // when the dialog was first built.
		    if (id==1){
		    	if (args!=null){
		    		((AlertDialog)dialog).setMessage(args.getString("Label"));
		    	}
		    }
		}		

	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
			ActionBar actionbar;
			actionbar =getSupportActionBar();
			// This adds no menu items and only turns on the up arrow, which onOptionsItemSelected
			// handles.
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);        
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setHomeButtonEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
	        return true;
	        
	 }   
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // No result is set on this path, so the caller receives RESULT_CANCELED.
                finish();
				break;
       
        }
        return super.onOptionsItemSelected(item);
	 }
	

	/**
	 * Assigned in onCreate before bindService, and used again in onDestroy.
	 */
	public ServiceConnection sConn = null;

	@Override
	public void onDestroy() {
		// the service drops this screen's messenger, and the connection is released
		SolratoService.release(this, serviceMessenger, replyMessenger, sConn);
		super.onDestroy();
	}
}
