/*
 * Lists shift zones from the FormEnterSmen host's zones list through a ZoneAdapter, and lets the
 * driver pick one. The zone list is requested when the view is made and on each swipe-to-refresh.
 * A tap builds a confirmation text and a set_new_curr_zone request, and only a Yes in the dialog
 * sends the request through the host. When the host's Type extra is "3", the list is requested
 * again after one second.
 */
package app.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solrato.iTaxi.driver.FormEnterSmen;

public class ShiftZonesFragment extends Fragment {
	public View rootView = null;
	public Activity activity = null;
	public ZoneAdapter zoneAdapter = null;
	public SwipeRefreshLayout mSwipeRefreshLayout=null;
	
	/**
	 * The dialog text depends on whether any zone has endTime == 1. Yes in the dialog sends
	 * set_new_curr_zone with the clicked zone's startTime as ID.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		try
    		{
				FormEnterSmen fs = (FormEnterSmen)activity;
	        	
	        	RouteInfo zone = (RouteInfo) fs.zones.get(position);
	        	String messege = "";
         		Boolean noZones = false;
	        	
         		// noZones becomes true if any zone in the list has endTime 1.
         		for(int i=0;i<((FormEnterSmen)activity).zones.size(); i++){
         			RouteInfo ri = (RouteInfo) fs.zones.get(i);

         			if(ri.endTime==1)
         				noZones = true;
         		}
         		
         		// Exactly one of these three cases adds text for endTime 0 or 1. If noZones is
         		// true and the tapped zone has any other endTime, the dialog shows an empty
         		// message.
         		if(noZones && zone.endTime==0){
         			messege += activity.getString(solrato.iTaxi.R.string.Change_the_current_zone);
					messege += "\n\n";
					messege += stripHtml(zone.comment);
         		}
         		
         		if(noZones && zone.endTime==1){
         			messege += activity.getString(solrato.iTaxi.R.string.Complete_change_of);
         		}

         		if(!noZones){
         			messege += activity.getString(solrato.iTaxi.R.string.Register_for_a_zone);
					messege += "\n\n";
					messege += stripHtml(zone.comment);
         		}
	        	
         		String request = "";

				if(AppConfig.format.equals("xml")) {
					// With startTime 7, the request is <mdv ver="1" command="set_new_curr_zone"
					// ID="7" />; with any format other than xml or json it stays empty.
					request += "<mdv ver=\"1\" command=\"set_new_curr_zone\" ID=\"" + zone.startTime + "\" />";
				}
				if(AppConfig.format.equals("json")) {
					request += "{";
					request += " \"cmd\":\"set_new_curr_zone\", ";
					request += " \"ID\":\"" + zone.startTime + "\" ";
					request += "}";
				}

				final FormEnterSmen tz = (FormEnterSmen)activity;
				final String zoneRequest = request;
				// The text asks the driver to confirm; the zone is sent only on Yes.
				new AlertDialog.Builder(activity).setTitle(solrato.iTaxi.R.string.Request).setMessage(messege)
						.setPositiveButton(solrato.iTaxi.R.string.ButtonYes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// timeoutAfter(15) gives the current time plus 15000 ms as the
								// deadline.
								tz.sendRequest(zoneRequest, true, true, new TimeoutCalculator().timeoutAfter(15), false);
								tz.finishOnQueue = true;
							}
						})
						.setNegativeButton(solrato.iTaxi.R.string.ButtonNo, null).show();
				
    		}
    		catch(Exception ex)
    		{
    			// If anything fails, no dialog is shown and the error is only logged.
    			Log.e("iTaxi", "Zone selection failed", ex);
    		}
    	}
	};

	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        FormEnterSmen fm = (FormEnterSmen)activity;
		fm.setTitle(solrato.iTaxi.R.string.SelectZones);
    }
    
    @Override
    public void onDestroy() {
    	
        // This clears every child of the parent container, not just rootView.
        ViewGroup parent = (ViewGroup ) rootView.getParent();
        if(parent != null){
        	parent.removeAllViews();
        }

        super.onDestroy();
    }
	
	@Override
	public void onPause() {
    	super.onPause();
    	
    }
	
	@Override
	public void onResume() {
    	super.onResume();
	}
	

    /**
     * The lazy match stops at the first '>', and DOTALL lets a tag run across line breaks.
     */
    public Pattern tagPattern = Pattern.compile("<[^>]*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);


    /**
     * The matcher keeps scanning the original string, so replacing in the copy does not upset it.
     * Every copy of a found tag is removed at once. For example, "<b>A</b>&nbsp;1" becomes "A 1".
     * A null html throws.
     */
    public String stripHtml(String html) {
    	Matcher m = tagPattern.matcher(html);
        while (m.find()) {
        	html = html.replace(m.group(),"");
        }
        html = html.replace("&nbsp;", " ");
        html = html.replace("\r", "");
        
        return html;
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// Inflate the layout for this fragment
    	rootView = inflater.inflate(solrato.iTaxi.R.layout.fragment_zones_enter, container, false);

    	
    	// The zone list is requested before the adapter is built, and the adapter is given the
    	// host's zones list.
    	final ListView lv=(ListView)rootView.findViewById(solrato.iTaxi.R.id.ListViewOrders);
		
		((FormEnterSmen)activity).requestZoneList();
		
    	zoneAdapter = new ZoneAdapter(activity, ((FormEnterSmen)activity).zones);
        lv.setAdapter(zoneAdapter);
        
    	lv.setOnItemClickListener(itemClickListener);
        
        mSwipeRefreshLayout =
                (SwipeRefreshLayout) rootView.findViewById(solrato.iTaxi.R.id.refresh);

          // Set the color scheme of the SwipeRefreshLayout by providing 4 color resource ids
          mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
        	    android.R.color.holo_green_light,
        	    android.R.color.holo_orange_light,
        	    android.R.color.holo_red_light);
          
          // Set the OnRefreshListener on the SwipeRefreshLayout
          mSwipeRefreshLayout.setOnRefreshListener(
        	new SwipeRefreshLayout.OnRefreshListener() {     
        	  @Override
        	  public void onRefresh() {
                  // The spinner is switched off after 2000 ms whether or not the zone list has
                  // arrived.
                  mSwipeRefreshLayout.setRefreshing(true);
                  
                  ((FormEnterSmen)activity).requestZoneList();
                  
		        	mSwipeRefreshLayout.postDelayed(new Runnable() {
		        		   @Override
		        		   public void run() {
		        		       mSwipeRefreshLayout.setRefreshing(false);
		        		   }
		        		}, 2000);
        	  }
        	});
          
    	zoneAdapter.notifyDataSetChanged();
    	
		// Throws if the host's intent has no extras; a Type other than "3" skips the delayed
		// second request.
		if(activity.getIntent().getExtras().getString("Type").equals("3"))
		{

	        mSwipeRefreshLayout.setRefreshing(true);
			
        	mSwipeRefreshLayout.postDelayed(new Runnable() {
        		   @Override
        		   public void run() {
        			   mSwipeRefreshLayout.setRefreshing(false);
        			   
        			   ((FormEnterSmen)activity).requestZoneList();
        		   }
        		}, 1000);
		}
    	
		return rootView;
	}
}
