/*
 * Shows a list of organisations, each row with a name and a city. getView reuses a recycled row
 * when given one, inflates item_find_org_info otherwise, and casts the item at that position to
 * OrgInfo.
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
import solrato.iTaxi.driver.TMainClassApp;

public class OrgListAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<Object> items = null;

    public LayoutInflater inflater;
    public OrgListAdapter(Context context, ArrayList<Object> list) {
        super();
        this.context = context;
        this.items = list;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TMainClassApp app=(TMainClassApp) this.context.getApplicationContext();

    }

    @Override
    public int getCount() {
        // Reads the list's current size, so list changes appear after notifyDataSetChanged.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        try {
            if (view == null) {
                view = inflater.inflate(R.layout.item_find_org_info, null);
            }
            OrgInfo item = (OrgInfo) items.get(i);

            TextView tv = (TextView) view.findViewById(R.id.org_name_textView);
            tv.setText(item.name);

            tv = (TextView) view.findViewById(R.id.city_textView);
            tv.setText(item.city);
        } catch (Exception e) {
            // Any error, such as an item that is not an OrgInfo, is logged, and the row is
            // returned as it stands, possibly still showing a recycled row's text.
            ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка "), "iTaxi");
        }
        return view;

    }
}
