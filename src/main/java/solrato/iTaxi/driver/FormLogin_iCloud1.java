/*
 * Serves as the first login screen, showing the app version and, when one is stored, the chosen
 * organisation name on the select button. The select button opens the organisation search as
 * request 1. The enter button opens the PIN screen as request 2 when an organisation uuid is
 * stored, and the search otherwise. The work button opens the work screen as request 3. The chosen
 * organisation is read back from default preferences under the "findorginfo_" keys, not from the
 * activity result.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.taxi.LocaleContextWrapper;

import solrato.iTaxi.R;

public class FormLogin_iCloud1 extends Activity  {
	public SharedPreferences prefs = null;
	
	@Override
	  public void attachBaseContext(Context newBase) {
	    super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
	}  
	
 	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Button bSelTaxi3 = (Button) findViewById(R.id.button_sel_taxi);
    	if (!prefs.getString("findorginfo_name", "").equals(""))
    		bSelTaxi3.setText(prefs.getString("findorginfo_name", ""));
    	
    	if (requestCode==2) {
			if (resultCode==RESULT_OK) {
				Intent respIntent = new Intent();
				Bundle bndlanim = new Bundle();
				respIntent.putExtras(bndlanim);
				respIntent.putExtra("err_txt", data.getExtras().getString("err_txt"));
				setResult(RESULT_OK, respIntent);
				finish();
			}
    	}
	}	
   
	@Override
    public void onCreate(Bundle savedInstanceState) {
         requestWindowFeature(Window.FEATURE_NO_TITLE);    
         super.onCreate(savedInstanceState);
         prefs = PreferenceManager.getDefaultSharedPreferences(this);
         setContentView(R.layout.login_1);
         TextView tView2 = (TextView) findViewById(R.id.ver_program);
         PackageManager manager1 = this.getPackageManager();
         PackageInfo info1 = null;
		try {
			info1 = manager1.getPackageInfo
			  (this.getPackageName(), 0);
			String version = info1.versionName;
			tView2.setText(version);	
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
         ImageView mImage = (ImageView) findViewById(R.id.imageView2);
         mImage.setImageResource(R.drawable.logo_main);        
        
         Button bSelTaxi1 = (Button) findViewById(R.id.button_sel_taxi);
         bSelTaxi1.setOnClickListener(new View.OnClickListener() {
     	    public void onClick(View v) {            	    	
     	    	// Every screen started here receives empty ParamInfo and HTML_TXT extras.
     	    	Intent intent = new Intent(FormLogin_iCloud1.this, FormLogin_iCloud_org.class);
     	    	String InputParam="";
     			intent.putExtra("ParamInfo", InputParam);
     			String tQuery="";
     			intent.putExtra("HTML_TXT", tQuery);
     			startActivityForResult(intent, 1);
     	    }
         });
         
         Button bSelTaxi = (Button) findViewById(R.id.button_sel_taxi);
    	 // Sets the label at start-up from the stored name; an empty name keeps the layout's text.
    	 if (!prefs.getString("findorginfo_name", "").equals(""))
    		 bSelTaxi.setText(prefs.getString("findorginfo_name", ""));
         
         Button bEnter = (Button) findViewById(R.id.button_enter);
         bEnter.setOnClickListener(new View.OnClickListener() {
     	    public void onClick(View v) {            	    	
     	    	// An empty stored uuid means no organisation has been chosen yet, so the search
     	    	// screen opens instead of the PIN screen.
     	    	if (!prefs.getString("findorginfo_uuid", "").equals("")) {
	     	    	Intent intent = new Intent(FormLogin_iCloud1.this, FormLogin_iCloud_pin.class);
	     	    	String InputParam="";
	     			intent.putExtra("ParamInfo", InputParam);
	     			String tQuery="";
	     			intent.putExtra("HTML_TXT", tQuery);
					startActivityForResult(intent, 2);
					finish();
     	    	}
     	    	else {
     	    		Intent intent = new Intent(FormLogin_iCloud1.this, FormLogin_iCloud_org.class);
     	    		String InputParam="";
     	    		intent.putExtra("ParamInfo", InputParam);
     	    		String tQuery="";
     	    		intent.putExtra("HTML_TXT", tQuery);
     	    		startActivityForResult(intent, 1);
     	    	}	    	    	
     	    }
         });
         
         Button bWork = (Button) findViewById(R.id.button_work);
         bWork.setOnClickListener(new View.OnClickListener() {
     	    public void onClick(View v) {            	    	
     	    	Intent intent = new Intent(FormLogin_iCloud1.this, FormLogin_iCloud_work.class);
     	    	String InputParam="";
     			intent.putExtra("ParamInfo", InputParam);
     			String tQuery="";
     			intent.putExtra("HTML_TXT", tQuery);
     			startActivityForResult(intent, 3);
     	    	
     	    }
         });
    }
}
