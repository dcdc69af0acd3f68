/*
 * Fills a list view with history rows, one for each HistoryEntry in the list given to the
 * constructor. Each row is inflated once and then reused through a ViewHolder kept in the view's
 * tag, and each bind writes the time range, length, who and zone name.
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

public class HistoryZoneAdapter extends BaseAdapter {

    /**
     * Held as given, not copied, so the count and rows follow later changes to the caller's list.
     */
    public ArrayList<HistoryEntry> zones;
    public LayoutInflater inflater;

    public HistoryZoneAdapter(Context c, ArrayList<HistoryEntry> h){
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        zones = h;
    }

    @Override
    public int getCount() {
        return zones.size();
    }

    @Override
    public Object getItem(int position) {
        return zones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        try {
          if(rowView == null){
            // A row is built only when no recycled view is passed in, and its four text views are
            // looked up once.
            rowView = inflater.inflate(R.layout.item_history_zone_change,null);
            HistoryZoneAdapter.ViewHolder h = new HistoryZoneAdapter.ViewHolder();
            h.timeZones = (TextView) rowView.findViewById(R.id.time_zones);
            h.timeLength = (TextView) rowView.findViewById(R.id.time_len);
            h.who = (TextView) rowView.findViewById(R.id.who);
            h.zoneName = (TextView) rowView.findViewById(R.id.name);
            rowView.setTag(h);
          }
          HistoryZoneAdapter.ViewHolder holder = (HistoryZoneAdapter.ViewHolder) rowView.getTag();
          HistoryEntry e = zones.get(position);
          holder.timeZones.setText(e.timeFrom+" - "+e.timeTo);
          holder.timeLength.setText(e.timeLength);
          holder.who.setText(e.who);
          holder.zoneName.setText(e.zoneName);
        }
        catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка :"), "iTaxi");
        }
        return rowView;
    }


    public static class ViewHolder {
        public TextView timeZones;
        public TextView timeLength;
        public TextView who;
        public TextView zoneName;
    }
}
