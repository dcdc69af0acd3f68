/*
 * Shows either a remote page or caller-supplied HTML in a WebView. With a non-empty URLOpen extra
 * it loads that URL with JavaScript on; otherwise it writes HTML_TXT to Table/tmp.html in the
 * app's files directory and loads that file, falling back to a "FILE NOT FOUND." page, with zoom
 * and wide viewport enabled. Nothing loads unless external storage reports mounted.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.taxi.LocaleContextWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import solrato.iTaxi.R;

public class TWebView_form extends Activity {
	
	 @Override
	    public void attachBaseContext(Context newBase) {
	        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
	    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.table_client_info);

		WebView	WebView_Table;
		WebView_Table=(WebView)findViewById(R.id.WebView_Table);


		String state = Environment.getExternalStorageState();

	    // The check is on external storage state while the folder used is under getFilesDir; when
	    // not mounted the view stays blank.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	       
	       File mediaDir = new File(getFilesDir(),"Table");
			if (!mediaDir.exists()) {
				mediaDir.mkdirs();
			}  	
			

			
			// ParamInfo and HTML_TXT have no default; ParamInfo must be present because equals is
			// called on it below.
			String  ParamInfo	=	getIntent().getExtras().getString("ParamInfo");
			
			String  HTML_TXT	=	getIntent().getExtras().getString("HTML_TXT");
			
			String  URLOpen	=	getIntent().getExtras().getString("URLOpen","");
				
			String  TXT = "";
				
				
			  if( ParamInfo.equals(TXT)){};
						
			  TXT = "";
			    
				
			   // An empty or absent URLOpen, which defaults to "", selects the file branch.
			   if( !URLOpen.equals(TXT))
			     {
				   WebView_Table.getSettings().setJavaScriptEnabled(true);   
				   WebView_Table.setWebViewClient(new WebViewClient() {   
				   @Override 
				   public void onPageFinished(WebView view, String url) { 
				    }
				  });

				   WebView_Table.loadUrl(URLOpen);
			     }
			     else {
			    	 
			    // Each step catches its own IOException; if opening fails OUT stays null, later
			    // steps are skipped, and any tmp.html left from an earlier run is what gets shown.
			    BufferedWriter	OUT=null;	    
			    try {
				    OUT = new BufferedWriter(new FileWriter((new File(mediaDir,"tmp.html")).getPath()));
				    } catch (IOException  e ) {
				    e.printStackTrace();
				    }
				    try {
					if (OUT != null) OUT.write(HTML_TXT);
					} catch (IOException e) {
					e.printStackTrace();
					}

				    try {
					if (OUT != null) { OUT.flush(); OUT.close(); }
					} catch (IOException e) {
					e.printStackTrace();
					}  
				    

				    
					    if(  (new File(mediaDir,"tmp.html")).exists() )
					     {
							WebView_Table.loadUrl("file://"+Uri.parse(new File(mediaDir,"tmp.html").getPath()));
					     }
				         else
					     { 
				         HTML_TXT="FILE NOT FOUND.";  
				         WebView_Table.loadDataWithBaseURL(null, HTML_TXT, "text/html", "en_US", null); 						     
					     }
						   
				    
				    Log.d("iTaxi", "file://"+new File(mediaDir,"tmp.html").getPath());
				    
				    WebView_Table.getSettings().setJavaScriptEnabled(true);
				    WebView_Table.getSettings().setSaveFormData(true);
				    WebView_Table.getSettings().setBuiltInZoomControls(true);
				    WebView_Table.getSettings().setUseWideViewPort(true);
				    // With wide viewport on, an initial scale of 1 starts the page at the smallest
				    // zoom; these settings take effect on a page already requested above.
				    WebView_Table.setInitialScale(1);
						
			     }  	
				       
		
	    }

		
		
	}
	
	
}
