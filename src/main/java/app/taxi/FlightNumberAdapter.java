/*
 * Binds a list of AddressHolder records to a list view. getView builds a row from
 * flight_number_view only when no recycled row is offered, then fills the row's four text views
 * from the record's line3, line2, line1 and line4.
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

public class FlightNumberAdapter extends BaseAdapter {

	public ArrayList<AddressHolder> Imflights;
    public LayoutInflater inflater;

    public FlightNumberAdapter(Context context, ArrayList<AddressHolder> imflights) {
    	// The adapter keeps the caller's list object, so later additions to it show up through
    	// getCount and getView.
    	Imflights = imflights;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return Imflights.size();
    }

    @Override
    public Object getItem(int position) {
        return Imflights.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
       	
        // используем созданные, но не используемые view
        if (view == null) {
            // Passing false for attachToRoot leaves adding the row to the list view itself.
            view = inflater.inflate(R.layout.flight_number_view, parent, false);
        }

        AddressHolder im = Imflights.get(position);
        ((TextView) view.findViewById(R.id.TimeFligth)).setText(im.line3);
        ((TextView) view.findViewById(R.id.FligthNumber)).setText(im.line2);
        ((TextView) view.findViewById(R.id.FligthCity)).setText(im.line1);
        ((TextView) view.findViewById(R.id.FligthComment)).setText(im.line4);
      	
        return view;
    }
}
