/*
 * Adapter for a ListView of history messages. getView casts each list item to StatusInfo, formats
 * its timestamp as "dd.MM HH:mm" and renders its title as HTML with clickable links. Inflated rows
 * are reused through a ViewHolder stored in the view's tag.
 */
package app.taxi;

import android.content.Context;
import android.os.Messenger;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.TMainClassApp;

public class HistoryMessageAdapter  extends BaseAdapter {

    public LayoutInflater inflater;
    public Context context = null;

    public ArrayList<Object> items = null;

    public HistoryMessageAdapter(Context context, ArrayList<Object> items, Messenger mService) {

        this.context = context;
        // The caller's list is kept by reference, so getCount and getView reflect any later
        // changes to it.
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final  TMainClassApp app = (TMainClassApp)this.context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get (position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        try {

            // A null convertView means no row is available for reuse, so one is inflated and its
            // text views are cached in a new holder.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_history_message_n2, null);

                holder = new ViewHolder();

                holder.time = (TextView)convertView.findViewById(R.id.time_message);
                holder.message = (TextView)convertView.findViewById(R.id.text_message);
                convertView.setTag(holder);

            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Every item must be a StatusInfo. Anything else throws a ClassCastException, which
            // the catch below logs, and the row is returned without its text updated.
            StatusInfo si = (StatusInfo)items.get(position);

            // Formats in the default locale and time zone, with no year. A message from 5 March at
            // 14:07 shows as "05.03 14:07".
            SimpleDateFormat inputFormat =
                    new SimpleDateFormat("dd.MM HH:mm");
            // java.sql.Date is a java.util.Date subclass built from the same millisecond value, so
            // the hour and minute fields still format.
            java.util.Date date = new java.sql.Date(si.timestamp);
            String timeOrder = inputFormat.format(date);

            holder.time.setText(timeOrder);

            // Without this movement method, links produced by Html.fromHtml would display but not
            // respond to taps.
            holder.message.setMovementMethod(LinkMovementMethod.getInstance());

            holder.message.setText(Html.fromHtml(si.title));
        }
        catch(Exception ex) {
            ExceptionLogger.appendAndLog(ex, new StringBuilder("Ошибка "), "iTaxi");
        }
        return convertView;
    }

    /**
     * Holds the two text views of a row so reused rows skip findViewById.
     */
    public static class ViewHolder {

        public TextView time;
        public TextView message;
    }

}
