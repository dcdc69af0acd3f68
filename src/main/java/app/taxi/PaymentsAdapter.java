/*
 * Feeds a list of DriverInfoFragment.RoyaltyItem objects into item_schedule_pay rows, showing each
 * item's multiplier, name and text.
 */
package app.taxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import solrato.iTaxi.R;

public class PaymentsAdapter extends BaseAdapter{

	public ArrayList<Object> objects;
	public LayoutInflater inflater;

	public PaymentsAdapter(Context context, ArrayList<Object> d) {
		objects = d;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		// The cast runs outside the try, so an entry of any other type throws from getView instead
		// of being logged.
		DriverInfoFragment.RoyaltyItem item = (DriverInfoFragment.RoyaltyItem)objects.get(position);

		try{
			if (view == null) {
				// A recycled view is reused as it is; only new rows are inflated, and without a
				// parent.
				view = inflater.inflate(R.layout.item_schedule_pay, null); 
			}
			TextView tm = (TextView)view.findViewById(R.id.text_money);
			tm.setText(""+item.multiplier);
			
			TextView tname = (TextView)view.findViewById(R.id.text_name);
			tname.setText(item.name);
			
			TextView ttext = (TextView)view.findViewById(R.id.text_comment);
			ttext.setText(item.text);
		}catch(Exception e){
			// A missing view or other failure is logged, and the view is still returned, possibly
			// only partly filled.
			ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка :"), "iTaxi");
		}
		
		return view;

	}

}
