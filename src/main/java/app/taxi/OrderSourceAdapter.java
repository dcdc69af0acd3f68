/*
 * Lists order sources as rows, each with a read-only switch showing whether the source is enabled,
 * its name and an optional note. Rows use the usual holder pattern: a row is inflated and tagged
 * with a SourceViewHolder once, and recycled rows reuse that holder.
 */
package app.taxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import solrato.iTaxi.R;

public class OrderSourceAdapter extends BaseAdapter 
{

	public LayoutInflater inflater;
	/**
	 * Held by reference; every element must be an OrderSource, as getView casts each one.
	 */
	public ArrayList<Object> items;
    private Pattern HTML_TAG_PATTERN=Pattern.compile("<[^>]*?>",Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	public OrderSourceAdapter(Context context, ArrayList<Object> phones) 
	{
		items=phones;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
 
	public int getCount() {
		return items.size();
	}
 
	public Object getItem(int position) {
		return items.get(position);
	}
 
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public static class SourceViewHolder 
	{
		public Switch  enableSwitch;   
		public TextView   nameView;
		public TextView   allowEditView;
	
	}
 
	public View getView(int position, View v, ViewGroup parent) 
	{
		 try
		 {
		 if (v == null) 
		 {
			v = inflater.inflate(R.layout.item_robot_orders_source, null);
			SourceViewHolder holder = new SourceViewHolder();
			holder.enableSwitch = (Switch)v.findViewById(R.id.EnableOrderSourxce);
			holder.nameView = (TextView)v.findViewById(R.id.OrderSourceName);
			holder.allowEditView = (TextView)v.findViewById(R.id.allow_edit);
			 
			v.setTag(holder);
		 }

		 SourceViewHolder h = (SourceViewHolder) v.getTag();
 
		 OrderSource source=(OrderSource)items.get(position);
		 
		 // Made unclickable so the switch only displays the state and taps cannot toggle it.
		 h.enableSwitch.setClickable(false);
		 
		 // Any nonzero enabled value counts as on.
		 if(source.enabled==0)
		 {
			h.enableSwitch.setChecked(false);
		 }
		 else
			 h.enableSwitch.setChecked(true);
		 
		 // The note appears only when changeable is 0. Otherwise it is cleared so that a reused row
		 // does not keep the old text.
		 if(source.changeable==0)
		 {
			 h.allowEditView.setText(R.string.RobotConf17);
		 }
		 else
		 {
			 h.allowEditView.setText(null);
		 }
		 
		 
		 h.nameView.setText(source.name);

		 }
		 catch (Exception e)
			{
				// Any failure, such as an element of another type, is logged and the row is
				// returned as it stands.
				ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка :"), "iTaxi");
			}
 
		 return v;
	}
 
}
