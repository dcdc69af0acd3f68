/*
 * Shows a PIN entry screen inside a FormEnterSmen host, which it needs for its title, its intent
 * extras and for sending requests. Typing enables the submit button and shows a clear icon, and
 * touching that icon empties the field. Submitting builds a SetSmenaParam request in the
 * configured format, sends it through the host, hides the keyboard and shows a progress bar.
 * Replies reach the fragment as Messages on handler, which hides the progress bar and either locks
 * the form or clears the field and shows the reply text.
 */
package app.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import solrato.iTaxi.driver.FormEnterSmen;

public class ActivatePinFragment extends Fragment {
	public View rootView = null;
	public Activity activity = null;
	/**
	 * Receives reply messages and updates the views; it reads rootView, so it can only update
	 * anything once onCreateView has run.
	 */
	public Handler handler = null;

    public ActivatePinFragment() {
        // A Handler built with no Looper binds to the looper of the thread that constructs the
        // fragment, so replies are handled there.
        handler = new Handler()
        {
        	public void handleMessage(Message msg)
        	{
        		try {
    	    		// The progress bar is hidden for every message, whatever its codes; any
    	    		// exception in this method is caught and dropped, leaving the views as they
    	    		// were.
    	    		ProgressBar pb = (ProgressBar)rootView.findViewById(solrato.iTaxi.R.id.progressBar_wait_sms);
    	    		pb.setVisibility(View.INVISIBLE);
    	    		// Only messages with arg1 24 are acted on beyond hiding the progress bar.
    	    		if(msg.arg1 == 24)
    	    		{
    		    		// arg2 1 locks the field and button so no further PIN can be sent; any
    		    		// other arg2 lets the driver try again.
    		    		if(msg.arg2 == 1)
    		    		{
    		    			EditText edittext = (EditText)rootView.findViewById(solrato.iTaxi.R.id.pin_code_activate);
    			            Button button =(Button)rootView.findViewById(solrato.iTaxi.R.id.button);
    		    			edittext.setEnabled(false);
    			            button.setEnabled(false);
    		    		}
    					else
    					{
    		    			// Emptying the field also disables the button through the text
    		    			// watcher, and the Snackbar shows the "MessageText" string from the
    		    			// message's data.
    		    			EditText edittext = (EditText)rootView.findViewById(solrato.iTaxi.R.id.pin_code_activate);
    		    			edittext.setText("");
    						
    						{
    							Snackbar.make(edittext, msg.getData().getString("MessageText"), Snackbar.LENGTH_LONG) 
    							.show();
    						}
    					}
    	    		}
        		}
        		catch(Exception ex)
        		{
        		}
        	}
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        
        activity.invalidateOptionsMenu();
    	
		// The host must be a FormEnterSmen, or this cast throws.
		FormEnterSmen fm = ((FormEnterSmen)activity);
		fm.setTitle(solrato.iTaxi.R.string.EnterSmena);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	
    	onCreate(savedInstanceState);
    	
    	// Inflate the layout for this fragment
    	rootView = inflater.inflate(solrato.iTaxi.R.layout.activate_enter_smen, container, false);
    	
		TextView tv1 = (TextView)rootView.findViewById(solrato.iTaxi.R.id.dialog_message_textView1);

    	Button button = ((Button)rootView.findViewById(solrato.iTaxi.R.id.button));
    	
    	// The button stays disabled until the text watcher sees at least one character.
    	button.setEnabled(false);
    	
    	button.setOnClickListener(new View.OnClickListener()
	    { 
	        public void onClick(View v) 
	        {
		            EditText pin_code_e_logo = (EditText)rootView.findViewById(solrato.iTaxi.R.id.pin_code_activate);

		        	// A click with an empty field does nothing.
		        	if(pin_code_e_logo.getText().length()>0)
		            {
		            	String pin_logon = pin_code_e_logo.getText().toString();
	            		
	            		String request = "";
	        			
	            		FormEnterSmen fm = (FormEnterSmen)activity;
	            		
	    				// Only "xml" and "json" fill the request; with any other format an empty
	    				// string is sent. Only the PIN goes through escapeForFormat, while Type
	    				// and ID are inserted as read from the host's extras.
	    				if(AppConfig.format.equals("xml")) {
	    					request += "<mdv ver=\"1\" command=\"SetSmenaParam\" Type=\"";
	    					request += fm.getIntent().getExtras().getString("Type");
	    					// With Type "1", PIN "12" and ID "5", the XML request is <mdv ver="1"
	    					// command="SetSmenaParam" Type="1" PIN="12" ID="5" />.
	    					request += "\" " + "PIN" + "=\"" + AppConfig.escapeForFormat(pin_logon) + "\" ";
	    					request += "ID" + "=\"" + fm.getIntent().getExtras().getString("ID") + "\"";
	    					request += " />";
	    				}
	    				if(AppConfig.format.equals("json")) {
	    					
	    					request += "{";
	    					request += " \"cmd\":\"SetSmenaParam\", ";
	    					
	    					request += " \"Type\":\"";
	    					request += fm.getIntent().getExtras().getString("Type");
	    					request += "\", ";
	    					
	    					request += " \"" + "PIN" + "\":" + "\"" + AppConfig.escapeForFormat(pin_logon) + "\", ";
	    					request += " \"" + "ID" + "\":" + "\"" + fm.getIntent().getExtras().getString("ID") + "\" ";
	    					
	    					request += "}";
	    				}
	        			
						// The fourth argument is a deadline: TimeUtil.now() plus 15*1000 =
						// 15000.
						fm.sendRequest(request, true, true, TimeUtil.now()+15*1000, false);

		            	// Hides the soft keyboard using the window token of the activity's decor
		            	// view.
		            	InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			            mgr.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
		            	
		    			
			            // Stays visible until handler receives the next message.
			            ProgressBar pb = (ProgressBar)rootView.findViewById(solrato.iTaxi.R.id.progressBar_wait_sms);
			            pb.setVisibility(View.VISIBLE);
			            
		            }
				
	        }
	    });
        
    	EditText edittext = (EditText) rootView.findViewById(solrato.iTaxi.R.id.pin_code_activate);
    	
    	edittext.addTextChangedListener(new TextWatcher()
    	{
            public void afterTextChanged(Editable s)
            {
	            EditText edittext = (EditText) rootView.findViewById(solrato.iTaxi.R.id.pin_code_activate);
            	
    	      	// The clear icon needs both text and focus, so an unfocused field with text shows
    	      	// no icon.
    	      	if(s.length()>0 && edittext.isFocused())
    	       	{
    	      		edittext.setCompoundDrawablesWithIntrinsicBounds( null, null, getResources().getDrawable(solrato.iTaxi.R.drawable.ic_clear_edit), null);
    	       	}
    	      	else
    	      	{
    	      		edittext.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    	       	}
    	       	
    	    	Button button = ((Button)rootView.findViewById(solrato.iTaxi.R.id.button));
    	    	if(edittext.getText().length()>0)
    	    	{
    	    		button.setEnabled(true);
    	    	}
    	    	else
    	    	{
    	    		button.setEnabled(false);
    	    	}
    	    	
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
    	});

        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener()
      	{
      	    public void onFocusChange(View v, boolean hasFocus)
      	    {
      	    	EditText edittext = (EditText)v;
      	       	// Setting the same text again fires afterTextChanged, so the clear icon is shown
      	       	// or removed to match the new focus state.
      	       	edittext.setText(edittext.getText().toString());
      	    }
      	});
        
        edittext.setOnTouchListener(new View.OnTouchListener()
    	{
    		public boolean onTouch(View v, MotionEvent event) 
	       	{
    			EditText edittext = (EditText) rootView.findViewById(solrato.iTaxi.R.id.pin_code_activate);
	       		
	       		// Index 2 of getCompoundDrawables is the right-hand drawable, in left, top, right,
	       		// bottom order.
	       		final int DRAWABLE_RIGHT = 2;
	       		
	       		try
	       		{
	    			if (event.getAction() == MotionEvent.ACTION_DOWN)
	    			{
	    				if (edittext.getCompoundDrawables()[DRAWABLE_RIGHT] != null)
	    				{
	    					final int x = (int) event.getX();
	    					final int y = (int) event.getY();
	
	    					Drawable image = edittext.getCompoundDrawables()[DRAWABLE_RIGHT];
	    					// With width 400, an icon 48 wide and right padding 16, a touch counts
	    					// on the icon when x is from 342 to 394.
	    					Rect bounds = image.getBounds();
	    					
	    					// Touch on the clear icon (with a 10px margin) empties the field
	    					if (x >= (edittext.getWidth() - bounds.width() - 10) && x <= (edittext.getWidth() - edittext.getPaddingRight() + 10) && y >= (edittext.getPaddingTop() - 10) && y <= ((edittext.getHeight() - edittext.getPaddingBottom()) + 10))
	    					{
	    						// Clearing the text also makes the watcher disable the button.
	    						edittext.setText("");
		    	      			edittext.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		    	      			edittext.requestFocus();
		    	      			
			    	      		// Returning false lets the EditText still handle the touch itself,
			    	      		// for example to place the cursor.
			    	      		return false;
	    					}
	    				}
	    			}
	    			
	    			edittext.invalidate();
	       		}
	       		catch(Exception ex)
	       		{
	       			
	       		}
	       		
	       		return false;
	       	}
    	});
    	
		return rootView;
	}

}
