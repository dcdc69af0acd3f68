/*
 * Adapts a list of StatusInfo entries into list rows, each showing a short timestamp and a message
 * rendered from HTML with clickable links. Row views are recycled through a small holder stored in
 * the view's tag, so the two TextViews are looked up only once per inflated row.
 */
package app.taxi;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import solrato.iTaxi.R;

public class MessageHistoryAdapter extends BaseAdapter {
    public ArrayList<Object> items;
    public LayoutInflater inflater;

    public MessageHistoryAdapter(Context context, ArrayList<Object> items) {
        Pattern.compile("<[^>]*?>", Pattern.DOTALL
                | Pattern.CASE_INSENSITIVE);
        // The list is kept by reference, so the caller's later changes show up only after the
        // adapter is notified.
        this.items = items;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        MessageViewHolder holder;
        try {
            if (view == null) {
                // A fresh row is inflated and its holder is attached as the tag, which the else
                // branch reads back on recycled rows.
                v = inflater.inflate(R.layout.item_history_message_n2, null);
                holder = new MessageViewHolder();

                holder.timeView = (TextView) v.findViewById(R.id.time_message);
                holder.messageView = (TextView) v.findViewById(R.id.text_message);
                v.setTag(holder);
            } else {
                v = view;
                holder = (MessageViewHolder) v.getTag();
            }
            // Every item must be a StatusInfo; any other type throws here and the row is returned
            // without being filled.
            StatusInfo lm = (StatusInfo) items.get(position);

            // The timestamp is read as milliseconds, so a message from 5 March at 14:07 shows
            // "05.03 14:07".
            holder.timeView
                    .setText(new SimpleDateFormat("dd.MM HH:mm")
                            .format(new Date(lm.timestamp)));
            // Without this movement method, links in the HTML text would render but would not
            // respond to taps.
            holder.messageView.setMovementMethod(LinkMovementMethod
                    .getInstance());
            holder.messageView.setText(Html.fromHtml(lm.title));
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка :"), "iTaxi");
        }
        return v;
    }

    public static class MessageViewHolder {
        public TextView timeView;
        public TextView messageView;
    }
}
