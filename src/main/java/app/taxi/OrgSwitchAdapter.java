/*
 * Lists groups with a check icon each, reusing the main menu row layout and
 * MainMenuAdapter.ViewHolder. A group shows check_on only when its count is exactly 1.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import solrato.iTaxi.R;

public class OrgSwitchAdapter extends BaseAdapter 
{
	public Context context;
	public LayoutInflater inflater;
	public ArrayList<ItemGroup> items = null;
 
	@SuppressWarnings("rawtypes")
	public OrgSwitchAdapter(Context context, ArrayList<ItemGroup> items) {
		this.context = context;
		this.items = items;
	 
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
 
	public int getCount() {
		return items.size();
	}
 
	public Object getItem(int position) {
		return items.get(position);
	}
 
	public long getItemId(int position) {
		return 0;
	}
 
	public View getView(int position, View v, ViewGroup parent) 
	{
    	ItemGroup pt=items.get(position);
	
		if (v == null) {
			
				// New rows are inflated once and tagged with a holder; recycled rows go straight
				// to binding.
				v = inflater.inflate(R.layout.item_main_menu, null);  
				MainMenuAdapter.ViewHolder holder = new MainMenuAdapter.ViewHolder();  
				holder.icon = (ImageView)v.findViewById(R.id.Robot1_check);
				holder.label = (TextView)v.findViewById(R.id.main_menu_textView);
				v.setTag(holder);
		  }

		  MainMenuAdapter.ViewHolder h = (MainMenuAdapter.ViewHolder) v.getTag();
		  
		  // Errors while binding are swallowed silently, which can leave the row partly filled.
		  try
		  {
			  h.label.setText(pt.title);
			  // Clearing the image first keeps a recycled row from showing its old icon if setting
			  // the new one fails.
			  h.icon.setImageBitmap(null);
             
			  // A count of 1 is checked; 0, 2 or any other value shows check_off.
			  if(pt.count==1)
			  {
				  
				  h.icon.setImageResource(R.drawable.check_on);
			  }
			  else
			  {
				  h.icon.setImageResource(R.drawable.check_off);
			  }	  
	      }
	     catch (Exception e)
	     {
	     } 
   
		  return v;
	}

}
