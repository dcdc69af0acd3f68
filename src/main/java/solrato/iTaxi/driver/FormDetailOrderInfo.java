/*
 * Shows one order's details on a screen whose title, text fields and route picture all come from
 * string extras of the starting intent. onCreate fills the title and text views, then starts a
 * background task that waits for the map view to get a height. The task then asks a static map
 * service for a 640-pixel-wide image of the order's route and sets the bitmap on the view on the
 * main thread. attachBaseContext applies the locale wrapper before onCreate runs, so resources
 * load in the wrapped locale.
 */
package solrato.iTaxi.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.taxi.LocaleContextWrapper;

import app.taxi.ExceptionLogger;

import java.io.InputStream;
import java.net.URL;

import solrato.iTaxi.R;

public class FormDetailOrderInfo extends AppCompatActivity {

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
        	 ActionBar ab = getSupportActionBar();
   	           // setDisplayOptions(0) clears every display flag first, so only the flags turned on
   	           // by the next calls are shown.
   	           ab.setDisplayOptions(0);
   	           ab.setDisplayHomeAsUpEnabled(true);
   	           ab.setHomeButtonEnabled(true);
   	           ab.setDisplayShowHomeEnabled(true);
		} catch (Exception e) {
			// Any failure here, such as a missing action bar, is only logged, and the menu is
			// still reported as created.
			ExceptionLogger.appendAndLog(e, new StringBuilder("FormDetailOrderInfo Restore  "), "iTaxi");
		}		
	 return true;
    }
	
	@Override
	public void attachBaseContext(Context newBase) {
	   super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_order_detail_info);
        
         try {
     		 String MyTitle = "";
     		 // The title is the order number alone when "teo" is empty, otherwise "number, teo". A
     		 // missing extras bundle or a missing "teo" throws here, which skips every later field
     		 // and the map.
     		 if (getIntent().getExtras().getString("teo").equals(""))
     			MyTitle = getIntent().getExtras().getString("numzakaz");
     		else 
     			MyTitle = getIntent().getExtras().getString("numzakaz") + ", " + getIntent().getExtras().getString("teo") ;
     		
     		setTitle(MyTitle);
     		
     		((TextView) findViewById(R.id.money)).setText(getIntent().getExtras().getString("money")); 
            ((TextView) findViewById(R.id.typepay)).setText(getIntent().getExtras().getString("typepay")); 
     		((TextView) findViewById(R.id.marka)).setText(getIntent().getExtras().getString("tmarka")); 
     		((TextView) findViewById(R.id.model)).setText(getIntent().getExtras().getString("tmodel"));
     		((TextView) findViewById(R.id.pname)).setText(getIntent().getExtras().getString("pname"));
     		((TextView) findViewById(R.id.tp)).setText(getIntent().getExtras().getString("tp")); 
     		((TextView) findViewById(R.id.start)).setText(getIntent().getExtras().getString("start")); 
     		((TextView) findViewById(R.id.stop)).setText(getIntent().getExtras().getString("stop")); 
     		((TextView) findViewById(R.id.dci)).setText(getIntent().getExtras().getString("dci"));
     		
     		ImageView image = (ImageView) findViewById(R.id.route_map);
     	 
     		// The empty string argument is never used as a URL, because doInBackground overwrites
     		// it with the URL it builds.
     		new RouteMapTask(image).execute("");
         	

		} catch (Exception e) {
			ExceptionLogger.appendAndLog(e, new StringBuilder("FormDetailOrderInfo "), "iTaxi");
		};  
		
        
	} 

	/** Loads a static map image of the order route into the given view. */
	public class RouteMapTask extends AsyncTask<String, Void, Bitmap> {
	    public ImageView imageView;
	    
	    public int width = 0;
        public int height = 0;

	    public RouteMapTask(ImageView img) {
	        this.imageView = img; 
	        // In onCreate the view may not be laid out yet, so these can be zero; doInBackground
	        // reads the size again.
	        this.height = img.getHeight();
	        this.width = imageView.getWidth();
	    }

	    @Override
	    public Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        
	        
	        // wait until the view has been laid out to know its size
	        while (((ImageView) findViewById(R.id.route_map)).getHeight()==0){
					  try {
						  Thread.sleep(500);
					  } catch (InterruptedException e) {
						  Log.d("iTaxi_DetOrderInfo", "Err URLOrd: " + e.getMessage());
					  }
				  }
				  height = ((ImageView) findViewById(R.id.route_map)).getHeight() ;
		          width = ((ImageView) findViewById(R.id.route_map)).getWidth();
	        
	        
	        int wim = 640;
	        // The height keeps the view's aspect ratio at a fixed width of 640. For a 1080 by 540
	        // view, him = 540*640/1080 = 320, so the request asks for size=640x320.
	        int him = (height*wim)/width;
	        // The "route" extra is appended right after the path style, so it is expected to carry
	        // the "|"-separated points of the path.
	        urldisplay = app.taxi.AppConfig.serviceUrl(FormDetailOrderInfo.this, "http://maps.googleapis.com/maps/api/staticmap?size=" + wim + "x" + him + "&path=color:0x0f2DBAE4|weight:5"+getIntent().getExtras().getString("route"));
	        Log.d("iTaxi", urldisplay);
	        try { 
	        	String imgUrl=null;
	        	// Spaces and the path's separators ("|", not allowed in a URL as it stands) are
	        	// encoded; other characters in the route go into the URL as they are.
	        	imgUrl = urldisplay.replace(" ", "%20").replace("|", "%7C");
	        	Log.d("iTaxi", "StartLoad: " + imgUrl);
		        InputStream in = new URL(imgUrl).openStream();
		        try {
		        	// decodeStream returns null when the response is not a decodable image; that
		        	// null is logged and passed on to onPostExecute.
		        	mIcon11 = BitmapFactory.decodeStream(in);
		        } finally {
		        	in.close();
		        }
		        if (mIcon11!=null)
		        	Log.d("iTaxi", "FinishLoad: " + imgUrl);
		        else
		        	Log.d("iTaxi", "FinishLoad ERROR ");
	        } catch (Exception e) {
	            // Network and URL errors are only logged, and the task returns the bitmap it has,
	            // which may be null.
	            Log.e("iTaxi", String.valueOf(e.getMessage()));
	        }
	        return mIcon11;
	    }

	    @Override
	    public void onPostExecute(Bitmap result) {
	    	try {
	    		// This runs on the main thread; a null result leaves the view with no image.
	    		imageView.setImageBitmap(result);
			} catch (Exception e) {
			    Log.e("iTaxi", e.getMessage());
		    }
	    	
	    	
	    }
	   
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
		// The up arrow finishes the activity and returns to the previous screen, and the item is
		// still passed to the superclass.
		if (item.getItemId() == android.R.id.home) 
            finish();
    	return super.onOptionsItemSelected(item);
    };
    
    @Override
    public void onResume() {  
        super.onResume();   
       
    }

}
