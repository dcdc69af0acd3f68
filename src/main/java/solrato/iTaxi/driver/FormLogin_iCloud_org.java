/*
 * Lets the user search for an organisation and store the one chosen. Typing two or more characters
 * starts a CloudLoginTask for "FindOrg" with the text and shows a progress bar. The task is given
 * handler, which on a FindOrg message hides the bar, rebuilds orgList from a JSON array and
 * refreshes orgAdapter. Tapping an entry writes its name, uuid and city to default preferences and
 * closes the screen, and the login screen reads them back.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.taxi.OrgListAdapter;
import app.taxi.OrgInfo;
import app.taxi.LocaleContextWrapper;
import app.taxi.CloudLoginTask;

import java.util.ArrayList;

import solrato.iTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FormLogin_iCloud_org extends Activity {
	
    public static final int DEFAULT_INDEX = 0;	
   
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
	    		long id) {
	 	    try {
	 	    	// position indexes orgList, the same list orgAdapter shows, so the tapped row and
	 	    	// the stored entry match.
	 	    	OrgInfo ogrInfo1 = (OrgInfo)orgList.get(position);
	 	    	Context context = FormLogin_iCloud_org.this;
    			SharedPreferences prefs_tmp = PreferenceManager.getDefaultSharedPreferences(context);
	 	    	SharedPreferences.Editor editor = prefs_tmp.edit();
    			editor.putString("findorginfo_name", ogrInfo1.name);
	 	    	editor.putString("findorginfo_uuid", ogrInfo1.uuid);
	 	    	editor.putString("findorginfo_city", ogrInfo1.city);
	 	    	// commit writes synchronously, so the values are stored before finish lets the
	 	    	// login screen read them.
	 	    	editor.commit();
	 	    	
	 	    	finish();
	 	    	
			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}   
	    }
	};    
	   
	public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
	    }
	};	   
	   
	public TextWatcher textWatcher = new TextWatcher() {
	    @Override
	    public void afterTextChanged(Editable editable) {
	    	
	    	String text = editable.toString();
	    	
	    	EditText find_editText = (EditText)findViewById(R.id.find_editText);
	    	
	    	// Each edit that leaves two or more characters starts its own task, and each reply
	    	// replaces the whole list, so the reply handled last decides what is shown; shorter
	    	// text starts nothing and leaves the list as it was.
	    	if (text.length() >= 2) {
	    		ProgressBar progressBar1 = (ProgressBar)findViewById(R.id.find_name_org);
	    		progressBar1.setVisibility(ProgressBar.VISIBLE);		
	  		  	
		        CloudLoginTask bgTask = new CloudLoginTask(FormLogin_iCloud_org.this, handler); 
		        String stPathMethod1="FindOrg";
		        bgTask.execute(new String [] {stPathMethod1, text}); 
	
		  		
	    	}
	    }
	
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	};
	
	@Override
	  public void attachBaseContext(Context newBase) {
	    super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
	}
	
 	
	public ArrayList<Object> orgList = new ArrayList<Object>();
	public OrgListAdapter orgAdapter = null;
	 
    /**
     * Created on the main thread during construction, so its messages are handled there and may
     * update views. Only arg1 == 3 with ActionName "FindOrg" is acted on.
     */
    public final Handler handler = new Handler() {
	  @Override
	  public void handleMessage(Message msgHSDVE) {
		  Bundle data3 = msgHSDVE.getData();
		  
		  switch (msgHSDVE.arg1) {
		  
		    case 3:
		    	String ActionName = data3.getString("ActionName");
		    	String MessageText = data3.getString("MessageText");
		    	
			    if (ActionName.equals("FindOrg")) {
			    	ProgressBar progressBar1 = (ProgressBar)findViewById(R.id.find_name_org);
		    		progressBar1.setVisibility(ProgressBar.INVISIBLE);
			    	
					try {
						// MessageText must be a JSON array of objects with uuid, name and city;
						// one object gives one row. A missing key or malformed text throws
						// JSONException and empties the list, so partial results never show.
						JSONArray json3 = new JSONArray(MessageText);
	
						orgList.clear();
						
						for (int i = 0; i < json3.length(); i++) {
							OrgInfo newOrg1 = new OrgInfo();;
							newOrg1.uuid = json3.getJSONObject(i).getString("uuid");
							newOrg1.name = json3.getJSONObject(i).getString("name");
							newOrg1.city = json3.getJSONObject(i).getString("city");
							orgList.add(newOrg1);
						}					
					} catch (JSONException e) {
						Log.e("iTaxi", "FindOrg: " + e.getMessage());
						orgList.clear();
					}
					// Runs after both success and failure, so the list view always matches
					// orgList.
					orgAdapter.notifyDataSetChanged();

			    	
			    	
			    } 
				 
				break;
		  }
	  }
   };    
	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);    
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.login_find_taxi);
        
        // The adapter is built over orgList itself, so handler can refill that list in place and
        // only needs to notify.
        orgAdapter = new OrgListAdapter(this, orgList);
        ListView lView2 = (ListView) findViewById(R.id.company_listView);
        lView2.setAdapter(orgAdapter);
        
        lView2.setOnItemClickListener(itemClickListener);
        
        EditText find_editText = (EditText)findViewById(R.id.find_editText);
        find_editText.setOnFocusChangeListener(focusListener);
        find_editText.addTextChangedListener(textWatcher);
        
    }	
}
