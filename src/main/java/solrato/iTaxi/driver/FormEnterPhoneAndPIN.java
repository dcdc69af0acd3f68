/*
 * Runs a two-step phone verification screen: the user types a masked phone number, requests a PIN,
 * types the 4-digit PIN, and then restarts into the main screen. Button clicks start a
 * DriverRegistrationTask with an action name, and the task is given messageHandler. Results come
 * back to that handler as arg1 3 messages, which move the views between the phone stage and the
 * PIN stage. A background thread posts an arg1 12 tick to the same handler about once a second,
 * and each tick drives the resend countdown. The resendCountdown and pinConfirmed fields are
 * shared by the listeners, the ticks and the result handling.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.google.android.material.snackbar.Snackbar;

import app.taxi.DriverRegistrationTask;


import solrato.iTaxi.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its host to be a FormMainActivate, because onAttach and the result handler cast
 * hostActivity to that class.
 */
public class FormEnterPhoneAndPIN extends Fragment {
	
	public View rootView=null;
	/**
	 * Set in onAttach, which runs before onCreateView, so the listeners and the handler can use
	 * it.
	 */
	public Activity hostActivity= null;
	public Thread backgroundTimeThread = null;
	/**
	 * Keeps the tick thread's loop running; onDestroyView sets it to false so the loop ends.
	 */
	public Boolean timerActive = true;
	/**
	 * Seconds left before a PIN can be requested again; -1 means no countdown, which lets the tick
	 * handler re-check whether resend should be enabled.
	 */
	public int resendCountdown = -1;
	/**
	 * Once true, the next button no longer submits a PIN and instead finishes the host and opens
	 * MainActivity.
	 */
	public boolean pinConfirmed = false;
	
	
	
	/**
	 * Hides the soft keyboard using the host window's decor view token, so it works whichever
	 * field has focus; hostActivity must already be set.
	 */
	public static void hideKeyboard(FormEnterPhoneAndPIN frm) {
	    InputMethodManager imm = (InputMethodManager) frm.hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    View view = frm.hostActivity.getWindow().getDecorView();
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	   
	}
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	rootView = inflater.inflate(R.layout.enter_phone_and_pin, container, false);
       	TextView tv_licence = (TextView) rootView.findViewById(R.id.text_licence); 
       	
       	tv_licence.setText(Html.fromHtml(getString(R.string.TextLicenceActivate)));
       	tv_licence.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
		    Intent lic_form = new Intent (hostActivity, AnketLicence.class);
			startActivity(lic_form);

            }
        });
        
       	
 		MaskedEditText edit_enter_phone = (MaskedEditText) rootView.findViewById(R.id.edit_enter_phone);
 		// With this mask a complete number such as "+7 903 123 45 45" is 16 characters, the same
 		// as the mask length, and the resend check depends on that.
 		edit_enter_phone.setMask("+# ### ### ## ##");
 		edit_enter_phone.setHint("79031234545");

 		edit_enter_phone.addTextChangedListener(new TextWatcher() {
 			   public void afterTextChanged(Editable arg0) 
 			   {
 				  	MaskedEditText edit_enter_phone = (MaskedEditText) rootView.findViewById(R.id.edit_enter_phone);
 				  	// The clear icon is shown only while the field has focus and holds more than
 				  	// one character, so the "+" alone never shows it.
 				  	if (arg0.length()>1 && edit_enter_phone.isFocused()) {
 		 				edit_enter_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_clear_edit),  null);
 		 			}
 		 			else 
 		 			edit_enter_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, null,  null);
 				  	
 				  	Button button_resend_pin = (Button)rootView.findViewById(R.id.button_resend_pin);
                	String MaskRemoved1 = edit_enter_phone.getHint().toString();
             		String MaskRemoved2 = edit_enter_phone.getText().toString().replace(" ", "").replace("+", "");
                	// While a countdown is running (above 0) the resend button is left as the tick
                	// handler set it.
                	if(resendCountdown<=0) {
                		// Resend is enabled only for a complete number that is not the hint; for
                		// example "+7 903 123 45 45" strips to "79031234545", equals the hint, and
                		// keeps resend disabled.
                		if(edit_enter_phone.getMask().length() ==  edit_enter_phone.getText().length() && !MaskRemoved1.equals(MaskRemoved2)) {
                			button_resend_pin.setEnabled(true);
                			}
                		else 
                			button_resend_pin.setEnabled(false);

               	 	}
 			 
 			   } 
 			   public void  beforeTextChanged(CharSequence s, int start, int count, int after) {} 
 			   public void  onTextChanged (CharSequence s, int start, int count, int before) {} 
 		});
 		edit_enter_phone.setOnFocusChangeListener(new View.OnFocusChangeListener( ) {
 			public void onFocusChange(View v, boolean hasFocus) {
 				EditText et = (EditText) v;
 				String a = et.getText().toString();
 				// Setting the same text again fires afterTextChanged, so the clear icon is redrawn
 				// for the new focus state.
 				et.setText(a);
 			}
 		});
 		
 		// Pre-fills the country prefix, and this also fires the watcher above once.
 		edit_enter_phone.setText("+7");
 		
 		
 		
 		edit_enter_phone.setOnTouchListener(new View.OnTouchListener() {
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				EditText txt_phone = (EditText) rootView.findViewById(R.id.edit_enter_phone);
 			
 				int action = event.getAction();
 				try {
 					if (action == MotionEvent.ACTION_DOWN) 
 						{
 					    // check if you' ve touched the drawable 
 						if (txt_phone.getCompoundDrawables()[2] != null) 
 							{
 							int touch_x = (int)event.getX();
 							int touch_y = (int)event.getY();
 							Drawable ic_clear =  txt_phone.getCompoundDrawables()[2];
 							Rect r = ic_clear.getBounds();
 							// Treats a tap as hitting the icon when it falls between the icon's
 							// left edge and the right padding, with 10 px of slack on each side.
 							if (touch_x >= (txt_phone.getWidth() - r.width() - 10) && touch_x <= (txt_phone.getWidth()
 									- txt_phone.getPaddingRight() + 10)) {
 								if (touch_y >= (txt_phone.getPaddingTop() - 10)
 										&& touch_y <= (txt_phone.getHeight() - txt_phone.getPaddingBottom() + 10)) {
 		 
 									txt_phone.setText("");
 									txt_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
 									txt_phone.requestFocus();
 									// Returning false lets the EditText still handle the touch, so
 									// the cursor and focus behave as usual after clearing.
 									return false;
 									}
 								}
 							} 
 						}
 					txt_phone.invalidate(); 
 					}
 				catch (Exception e) {}
 					return false;
 				}
 	 		}
 	 	);
 		
 

 		EditText pin_phone = (EditText) rootView.findViewById(R.id.edit_enter_pin);
 		pin_phone.addTextChangedListener(new TextWatcher() {
 			
 			  public void afterTextChanged(Editable arg0) 
			   {
 				 EditText pin_phone = (EditText) rootView.findViewById(R.id.edit_enter_pin);
		 		// The PIN field shows its clear icon from the first character, unlike the phone
		 		// field's threshold of more than one.
		 		if (arg0.length()>0 && pin_phone.isFocused()) {
		 			pin_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_clear_edit),  null);
		 		}
		 		else pin_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, null,  null);
		 			
 				 
		 		Button button_next = (Button) rootView.findViewById(R.id.button_next);
 				 // Exactly 4 characters enables the next button and hides the keyboard; any other
 				 // length, including after clearing, disables it.
 				 if(pin_phone.getText().length()==4) {
 					 button_next.setEnabled(true);
	                 hideKeyboard(FormEnterPhoneAndPIN.this); 
	                 }
	                  else {
	                	  button_next.setEnabled(false);

	                  }
			   	}
			   
			   public void  beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			   public void  onTextChanged (CharSequence s, int start, int count, int before) {} 
		});
 		

 		pin_phone.setOnFocusChangeListener(new View.OnFocusChangeListener( ) {
 			public void onFocusChange(View v, boolean hasFocus) {
 				EditText et = (EditText) v;
 				String a = et.getText().toString();
 				et.setText(a);
 			}
 		});
 		
 		// Same clear-icon hit test as the phone field, applied to the PIN field.
 		pin_phone.setOnTouchListener(new View.OnTouchListener(){
 			 
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				EditText pin_phone = (EditText) rootView.findViewById(R.id.edit_enter_pin);
 				
 				int action = event.getAction();
 				try {
 					if (action == MotionEvent.ACTION_DOWN) {
 						// check if you' ve touched the drawable 
 				 		if (pin_phone.getCompoundDrawables()[2] != null) 
 				 			{
 							int touch_x = (int)event.getX();
 							int touch_y = (int)event.getY();
 							Drawable ic_clear =  pin_phone.getCompoundDrawables()[2];
 							Rect r = ic_clear.getBounds();
 							if (touch_x >= (pin_phone.getWidth() - r.width() - 10) && touch_x <= (pin_phone.getWidth()
 									- pin_phone.getPaddingRight() + 10)) {
 								if (touch_y >= (pin_phone.getPaddingTop() - 10)
 										&& touch_y <= (pin_phone.getHeight() - pin_phone.getPaddingBottom() + 10)) {
 		 
 									pin_phone.setText("");
 									pin_phone.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
 									pin_phone.requestFocus();
 									return false;
 									}
 								}
 						} 
 				 	}
 					pin_phone.invalidate(); 
 				}
 				catch (Exception e) {}
 				return false;
 			}
 		});

 	
 		// Posts a countdown tick (arg1 = 12) to the handler about once a second
 		backgroundTimeThread = new Thread() {
 			public void run() {
 			try {    
 				// Starting 2000 ms in the past makes the first pass send a tick at once instead of
 				// waiting a second.
 				long lastTimeEvent = System.currentTimeMillis() - 2000;
           	  
 			while (timerActive) {
 					try {	
                                    
 					// Polling every 200 ms against a 1000 ms threshold gives ticks roughly 1.0 to
 					// 1.2 seconds apart.
 					if(System.currentTimeMillis()-lastTimeEvent>1000) {
 						lastTimeEvent = System.currentTimeMillis();
 					
 					Message valueMessage = new Message();
 					valueMessage.what = 1;
 					// The handler sends arg1 12 to the countdown branch; what and arg2 are not
 					// read there.
 					valueMessage.arg1 = 12;
 					valueMessage.arg2 = 12;	
 					messageHandler.sendMessage(valueMessage);
 					}
                 	
                 	sleep(200);
             	} catch (Exception ex) {
             		String a = "backgroundTimeService=>"+ex.getMessage();
				    android.util.Log.e("iTaxi", a);
             		}
                }
 			}
 		catch (Exception ee)
 			{ String a = "backgroundTimeService2=>"+ ee.getMessage(); Log.e("iTaxi", a);}
 		}};

  	    
 		Button button_resend_pin = (Button) rootView.findViewById(R.id.button_resend_pin);
 		button_resend_pin.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v)
 			{
 				// Starts a 60-second countdown that the ticks show and decrease; resend is
 				// re-enabled only after it drops below 0.
 				resendCountdown = 60; 
 				EditText edit_enter_phone = (EditText) rootView.findViewById(R.id.edit_enter_phone);  
 				hideKeyboard(FormEnterPhoneAndPIN.this);
		 		String Phone = edit_enter_phone.getText().toString();
		 		String fullCode = "+7";
		 		String FullCodeClear = fullCode.replace("+", "").replace(" ", "");
		 		String PhoneClear = Phone.replace("+", "").replace(" ", "");
		 		// The country code is cut to the length of "7", one character: "+7 903 123 45 45"
		 		// becomes "79031234545", giving CountryCode "7" and PhoneNumber "9031234545", and
		 		// they are joined again when sent.
		 		String CountryCode = PhoneClear.substring(0,FullCodeClear.length()); 
		 		String PhoneNumber = PhoneClear.substring(CountryCode.length(),PhoneClear.length());	
		 	
		 		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_wait_sms);
		 		progressBar.setVisibility(View.VISIBLE);

      		  	// The result comes back to messageHandler under the action name
      		  	// RestoreDriverPhone.
      		  	new DriverRegistrationTask(hostActivity, messageHandler).execute(new String[]{"RestoreDriverPhone",CountryCode + PhoneNumber});	
 			}
 		});


 		
 		Button button_next = (Button) rootView.findViewById(R.id.button_next);
 		button_next.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v)
 			{
 			// Before confirmation the button submits the PIN; after confirmation it restarts into
 			// the main screen.
 			if(!pinConfirmed)	
 				{
 				resendCountdown = 60; 
 				EditText edit_enter_pin = (EditText) rootView.findViewById(R.id.edit_enter_pin);  
 		 		hideKeyboard(FormEnterPhoneAndPIN.this);
 		 		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_wait_sms);
 		 		progressBar.setVisibility(View.VISIBLE);
       		  	new DriverRegistrationTask(hostActivity, messageHandler).execute(new String[]{"RestoreDriverPhoneEnterPIN",edit_enter_pin.getText().toString()});	
       		  	// Disabled until the RestoreDriverPhoneEnterPIN result arrives, when the handler
       		  	// re-enables it unless the reply fails to parse.
       		  	v.setEnabled(false);
 				}
 			else
 				{
 				// Finishes the host before starting MainActivity, so that activity is not left
 				// behind it.
 				hostActivity.finish();
 				Intent wnd = new Intent (hostActivity, MainActivity.class);
 				startActivity(wnd);
 				}
 			}
 		});
 		
 	
 		
 			
 			
        	
        // The tick thread starts here on every view creation, and onDestroyView ends it through
        // timerActive.
        timerActive = true;
        backgroundTimeThread.start();
 		button_next.setEnabled(false);
 		
 		button_next.setEnabled(false);
 		// R.id.button_next is looked up again as a TextView, so the next button gets zero height.
 		TextView text_next = (TextView) rootView.findViewById(R.id.button_next);
		text_next.setHeight(0);
 		
        return rootView;
    }
	
	
	@Override
	public void onAttach(Activity activity) {
	        // Keeps the activity so the listeners built in onCreateView can start activities,
	        // tasks and system services from it.
	        super.onAttach(activity);
	   
	        hostActivity = activity;
	        activity.invalidateOptionsMenu();
	    
	        ((FormMainActivate)hostActivity).setTitle(R.string.menu_restore);
	        
	}
	
	
	@Override
	public void onDestroyView() {
		timerActive = false;
		super.onDestroyView();
	}
	
	
	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the fragment,
	 * and both the tick thread and the registration tasks post here.
	 */
	public Handler messageHandler = new Handler()
    {
            @Override
            public void handleMessage(Message msg)
            {
              // Every exception in handling is caught at the end and dropped, so an unexpected
              // message is ignored.
              try
              	{          	
            	MaskedEditText edit_enter_phone = (MaskedEditText) rootView.findViewById(R.id.edit_enter_phone);
            		
	            // Task results have arg1 3 and carry an ActionName; arg2 10 means MessageText
	            // holds a JSON reply with result and err_txt.
	            if(msg.arg1==3) {
	            	if(msg.getData().getString("ActionName").equals("RestoreDriverPhone")) {
		           		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_wait_sms);
		           		progressBar.setVisibility(View.INVISIBLE);
	               		
		                // Any arg2 other than 10 is treated as a failed connection.
		                if (msg.arg2==10) {
		                	try {
		                		
			                	JSONObject obj = new JSONObject(msg.getData().getString("MessageText"));
			                	String res = (String) obj.get("result");
			                	String err_txt = (String) obj.get("err_txt");
		                	    // On "done" the screen switches to the PIN stage: resend is hidden
		                	    // and the PIN field, its hint, the next button and the licence
		                	    // text are shown.
		                	    if(res.equals("done")) {
			                		try {obj.getInt("max_msg_count");} catch (JSONException e) {String a ="JSON :" + e.getMessage();Log.d("iTaxi", a);}
			                		Snackbar.make(edit_enter_phone, err_txt, Snackbar.LENGTH_LONG).show();
		
			                		Button button_resend_pin = (Button)rootView.findViewById(R.id.button_resend_pin);
		
			                		button_resend_pin.setVisibility(View.INVISIBLE);
		
			                		EditText edit_enter_pin = (EditText) rootView.findViewById(R.id.edit_enter_pin); 
			             	        edit_enter_pin.setVisibility(View.VISIBLE); 
			             	        
			             	        TextView hint_enter_pin = (TextView) rootView.findViewById(R.id.hint_enter_pin); 
			             	        hint_enter_pin.setVisibility(View.VISIBLE); 
		
			                		Button button_next = (Button)rootView.findViewById(R.id.button_next);
			                		button_next.setVisibility(View.VISIBLE);  
			                		
			                		TextView tv_licence = (TextView) rootView.findViewById(R.id.text_licence);
			               	        tv_licence.setVisibility(View.VISIBLE); 
		                     	}
			                	else
			                		Snackbar.make(edit_enter_phone, err_txt, Snackbar.LENGTH_LONG).show();

			                } 
		                	catch (JSONException e) {
		                		String a ="JSON :" + e.getMessage();
		                		Log.d("iTaxi", a); 
		                		// A reply that cannot be parsed is logged and otherwise leaves the
		                		// screen unchanged.
		                		return; 
		                	}        	
		                } else 	
		                {
		                	// Ends the countdown so the next tick can enable resend again if the
		                	// number is still complete.
		                	resendCountdown = -1;
		                	Snackbar.make(edit_enter_phone, hostActivity.getString(R.string.ErrorConnectServer), Snackbar.LENGTH_LONG).show();
		                }
            	}
	            	
	            if(msg.getData().getString("ActionName").equals("RestoreDriverPhoneEnterPIN")) {
	            	ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_wait_sms);
	           		progressBar.setVisibility(View.INVISIBLE);
	               		
	            	if (msg.arg2==10) {
	                	try {
	                		
		                	EditText edit_enter_pin = (EditText) rootView.findViewById(R.id.edit_enter_pin); 
		                	
		                	edit_enter_pin.setText("");
		                	
		                	JSONObject obj = new JSONObject(msg.getData().getString("MessageText"));
		                	String res = (String) obj.get("result");
		                	String err_txt = (String) obj.get("err_txt");
		                	
		                	if(res.equals("done")) {
		                		// Switches the next button's meaning to restart and shows host
		                		// dialog 18.
		                		pinConfirmed = true;
		                		Button button_next = (Button)rootView.findViewById(R.id.button_next);
		                		button_next.setText(R.string.RestartApp);
		                		Button button_resend_pin = (Button)rootView.findViewById(R.id.button_resend_pin);
		                		button_resend_pin.setEnabled(false);
		                		((FormMainActivate)hostActivity).showDialog(18);
		                	}
		                	else {
		                		Snackbar.make(edit_enter_phone, err_txt, Snackbar.LENGTH_LONG).show(); 
		                	
		                		Button button_resend_pin = (Button)rootView.findViewById(R.id.button_resend_pin);
		                		button_resend_pin.setVisibility(View.VISIBLE); 
		                		button_resend_pin.setEnabled(false);
		                		
		                		EditText edit_enter_pin2 = (EditText) rootView.findViewById(R.id.edit_enter_pin); 
		                		edit_enter_pin2.setVisibility(View.INVISIBLE); 
		             	        
		             	        TextView hint_enter_pin = (TextView) rootView.findViewById(R.id.hint_enter_pin); 
		             	        hint_enter_pin.setVisibility(View.INVISIBLE); 
	
		                		Button button_next = (Button)rootView.findViewById(R.id.button_next);
		                		button_next.setVisibility(View.INVISIBLE);   
		                		
		                		TextView tv_licence = (TextView) rootView.findViewById(R.id.text_licence);
		               	        tv_licence.setVisibility(View.INVISIBLE); 
		                		
		           	
		                	}
	                	

	                } 
	                	catch (JSONException e) {
	                		String a ="JSON :" + e.getMessage();
	                		Log.d("iTaxi", a); 
	                		return; 
	                	}        	
	                } else 	
	                {
	                	Snackbar.make(edit_enter_phone, hostActivity.getString(R.string.ErrorConnectServer), Snackbar.LENGTH_LONG).show();
	                }
	            	Button button_next = (Button)rootView.findViewById(R.id.button_next);
	            	button_next.setEnabled(true);
            	}
	            	
	            // Handled like RestoreDriverPhone but without changing any views on success.
	            if(msg.getData().getString("ActionName").equals("PhoneNewDriver")) {
	            	ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_wait_sms);
	           		progressBar.setVisibility(View.INVISIBLE);
	               		
	                if (msg.arg2==10) {
	                	try {
	                		
		                	JSONObject obj = new JSONObject(msg.getData().getString("MessageText"));
		                	String res = (String) obj.get("result");
		                	String err_txt = (String) obj.get("err_txt");
		                	
		                	if(res.equals("done")) {
		                		try {obj.getInt("max_msg_count");} catch (JSONException e) {String a ="JSON :" + e.getMessage();Log.d("iTaxi", a);}
		                		Snackbar.make(edit_enter_phone, err_txt, Snackbar.LENGTH_LONG).show();
		                		
		                	}
		                	else
		                		Snackbar.make(edit_enter_phone, err_txt, Snackbar.LENGTH_LONG).show();
		                		
		                } 
	                	catch (JSONException e) {
	                		String a ="JSON :" + e.getMessage();
	                		Log.d("iTaxi", a); 
	                		return; 
	                	}
		                } else 	
		                {
		                	resendCountdown = -1;
		                	Snackbar.make(edit_enter_phone, hostActivity.getString(R.string.ErrorConnectServer), Snackbar.LENGTH_LONG).show();
		                }
	            } 
	            			
	            
	            if(msg.getData().getString("ActionName").equals("NewDriverEnterPIN")) {
	            	ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_wait_sms);
	           		progressBar.setVisibility(View.INVISIBLE);
	               		
	                if (msg.arg2==10) {
	                	try {
	                		
		                	JSONObject obj = new JSONObject(msg.getData().getString("MessageText"));
		                	String res = (String) obj.get("result");
		                	String err_txt = (String) obj.get("err_txt");
		                	
		                	if(res.equals("done")) {
		        				
		        				// On "done" the reply must hold a uuid, which is saved under
		        				// "UUIDAnket" in the default shared preferences.
		        				String uuid = (String) obj.get("uuid");
		        				
		        				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
		                     	SharedPreferences.Editor edit1 = prefs.edit();
		                     	edit1.putString("UUIDAnket", uuid);
		                     	// apply writes in the background and commit then writes the same
		                     	// edit at once.
		                     	edit1.apply();
		                     	edit1.commit();
		                     	
		                     	// Marks the PIN as confirmed, so the next click opens the main
		                     	// screen.
		                     	pinConfirmed = true;
		                     	
		                     	Snackbar.make(edit_enter_phone, err_txt, Snackbar.LENGTH_LONG).show();
		                	}
		                	else
		                		Snackbar.make(edit_enter_phone, err_txt, Snackbar.LENGTH_LONG).show();
		                		
		                } 
	                	catch (JSONException e) {
	                		String a ="JSON :" + e.getMessage();
	                		Log.d("iTaxi", a); 
	                		return; 
	                	}
		                } else 	
		                {
		                	Snackbar.make(edit_enter_phone, hostActivity.getString(R.string.ErrorConnectServer), Snackbar.LENGTH_LONG).show();
		                }
	                Button button_next = (Button)rootView.findViewById(R.id.button_next);
	                button_next.setEnabled(true);
	            	
	            } 
	            			
	            	
	           }
	            	// Countdown tick. While resendCountdown is at least 0 and the phone stage is
	            	// showing, resend stays disabled and the remaining seconds are put in place of
	            	// @P1.
	            	if (msg.arg1==12) {
	            		TextView text_resend = (TextView) rootView.findViewById(R.id.text_resend); 	
	            		Button button_resend_pin = (Button) rootView.findViewById(R.id.button_resend_pin);
	            		TextView hint_enter_pin = (TextView) rootView.findViewById(R.id.hint_enter_pin);
	           	        EditText edit_enter_pin = (EditText) rootView.findViewById(R.id.edit_enter_pin); 	
	           	        
	           	        Button button_next = (Button)rootView.findViewById(R.id.button_next);
	        	        TextView tv_licence = (TextView) rootView.findViewById(R.id.text_licence);
	        	        
	           	        if(resendCountdown>=0) {
		           	        // A visible resend button marks the phone stage; in the PIN stage only
		           	        // the message is hidden, though the count still decreases.
		           	        if(button_resend_pin.getVisibility()==View.VISIBLE) {
		           	        	button_next.setVisibility(View.INVISIBLE);
		           	       		tv_licence.setVisibility(View.INVISIBLE);
			           	        button_resend_pin.setEnabled(false);	
		           	        	text_resend.setVisibility(View.VISIBLE); 	
		           	        	button_resend_pin.setEnabled(false);	
				           	    text_resend.setVisibility(View.VISIBLE); 		
			            	    text_resend.setText(hostActivity.getString(R.string.ReSendPIN).replace("@P1", ""  + resendCountdown));
		           	        }
		           	        else
		           	        	text_resend.setVisibility(View.INVISIBLE); 
		           	        // From 60 the message shows 60, 59 … 0 over 61 ticks, then the value
		           	        // reaches -1 and the else branch takes over.
		           	        resendCountdown--;
	           	        }
	           	        
	           	        else {
	           	        	// With no countdown the resend button gets the same
	           	        	// complete-and-not-hint check as the phone watcher; it is set enabled
	           	        	// first and then overridden by that check.
	           	        	if(button_resend_pin.getVisibility()==View.VISIBLE) {
	           	        		text_resend.setVisibility(View.INVISIBLE);
	           	        		button_resend_pin.setEnabled(true);
	           	        		String MaskRemoved1 = edit_enter_phone.getHint().toString();
	                    		String MaskRemoved2 = edit_enter_phone.getText().toString().replace(" ", "").replace("+", "");
	                    		if(edit_enter_phone.getMask().length() ==  edit_enter_phone.getText().length() && !MaskRemoved1.equals(MaskRemoved2)) {
                        			button_resend_pin.setEnabled(true);
                        			}
                        		else 
                        			button_resend_pin.setEnabled(false);
		           	        }
		           	        else
		        	        	text_resend.setVisibility(View.INVISIBLE); 
	           	        	}
	           	        
	               button_resend_pin.invalidate();
	               text_resend.invalidate();
	               
            	}
           	
                    
            
        }
        catch(Exception enn) {};
    }
    
    
    };		

	
}
