/*
 * Shows phone entries as rows with the number and its type, inflating a row only when none is
 * recycled.
 */
package app.taxi;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import solrato.iTaxi.R;

/**
 * Phone list adapter. Every element must be a DriverInfoFragment.PhoneItem, because getView casts each
 * one.
 */
public class PhoneAdapter extends BaseAdapter {
	public LayoutInflater inflater;

	public ArrayList<Object> items;
	
	public PhoneAdapter(Context context, ArrayList<Object> phones) {
		items=phones;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Logging the size here means a null list throws at construction.
		Log.d("iTaxi","Count phone:"+ phones.size());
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
 
 
	public View getView(int position, View v, ViewGroup parent) {
		 // The cast sits outside the try, so an element of the wrong type throws out of getView
		 // instead of being logged.
		 DriverInfoFragment.PhoneItem ph = (DriverInfoFragment.PhoneItem)items.get(position);
		 
		 try
		 {
			 // No holder is kept, so both text views are looked up on every bind.
			 if (v == null) 
			 {
				v = inflater.inflate(R.layout.item_pers_phone_info, null);
			 }
			 ((TextView)v.findViewById(R.id.phone)).setText(ph.phone);
			 ((TextView)v.findViewById(R.id.type_phone)).setText(ph.phone_type);
		 }
		 catch (Exception e)
		    {
			    ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка :"), "iTaxi");
		    }
		  
		 return v;
	}
}
