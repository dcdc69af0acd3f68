/*
 * List adapter that renders RouteInfo items into item_zones_list rows, showing the from-address,
 * to-address and comment parsed as HTML. Two counter columns can be collapsed to zero width by
 * integer preferences read once in the constructor. Each row's background depends on the item's
 * status. Rows are recycled through a ViewHolder kept as the view's tag.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.ExTextView;
import solrato.iTaxi.driver.TMainClassApp;

public class ZoneAdapter extends BaseAdapter {

	public Context context;
	public ArrayList<Object> items;
	public LayoutInflater inflater;
	/**
	 * Read only in the constructor, so a preference change takes effect only in a newly created
	 * adapter.
	 */
	public Boolean hideCarsCounter =false;
	public Boolean hideOrdersCounter =false;
	public static class ViewHolder {
		public TextView firstLine;
		public TextView secondLine;
		public ExTextView thirdLine;
		public LinearLayout zoneLine;
		public LinearLayout col1;
		public LinearLayout col2;
	}

	public ZoneAdapter(Context context, ArrayList<Object> objects) {
		this.context = context;
		items = objects;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ManagementConfig cnf = ((TMainClassApp) context.getApplicationContext()).reader;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the value 1 hides a column; the default 0 or any other value leaves it shown. The
		// preference must be stored as an int, since getInt throws ClassCastException for other
		// types.
		if(sp.getInt("is_NotShowCarsCounter",0)==1){
			hideCarsCounter =true;
		}
		if(sp.getInt("is_NotShowOrdersCounter",0)==1){
			hideOrdersCounter =true;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			// A new row is inflated without attaching it to parent, and its child views are looked
			// up once. A recycled row reuses the holder from its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_zones_list, parent,
						false);
				holder = new ViewHolder();

				holder.firstLine = (TextView) convertView
						.findViewById(R.id.item_work_smena1);
				holder.secondLine = (TextView) convertView
						.findViewById(R.id.item_work_smena2);
				holder.thirdLine = (ExTextView) convertView
						.findViewById(R.id.item_work_smena3);
				holder.zoneLine = (LinearLayout) convertView
						.findViewById(R.id.item_zones_line);
				holder.col1 =(LinearLayout)convertView.findViewById(R.id.col1);
				holder.col2 =(LinearLayout)convertView.findViewById(R.id.col2);

				convertView.setTag(holder);


			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every element of items must be a RouteInfo. Any other type throws
			// ClassCastException, which the catch below logs.
			RouteInfo ro = (RouteInfo) items.get(position);

			holder.firstLine.setText(Html.fromHtml(ro.fromAddress));
			holder.secondLine.setText(Html.fromHtml(ro.toAddress));
			holder.thirdLine.setText(Html.fromHtml(ro.comment));
			// Collapsed columns get width 0 and MATCH_PARENT height. The original params are never
			// restored, which holds because both flags are fixed after construction.
			if (hideCarsCounter) {
				holder.col1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
			}		if (hideOrdersCounter) {
				holder.col2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
			}

			// Status 0 gives a transparent background; any other status uses the system
			// secondary_text_light_nodisable colour.
			if (ro.status == 0) {
				holder.zoneLine.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			} else {
				holder.zoneLine.setBackgroundColor(context.getResources().getColor(android.R.color.secondary_text_light_nodisable));
			}
		}catch (Exception ee){
			StringBuilder s=new StringBuilder(" Ошибка ");
			ExceptionLogger.appendAndLog(ee,s,"iTaxi");
		}
		return convertView;

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions rather than items.
		return position;
	}
}
