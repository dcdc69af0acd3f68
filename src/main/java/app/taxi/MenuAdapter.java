/*
 * Adapter that lists CountryInfo items in a ListView-style widget, reusing MainMenuAdapter's row
 * layout and view holder. Each row shows "name (prefix)" next to a drawable found by its name.
 */
package app.taxi;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import solrato.iTaxi.R;

public class MenuAdapter extends BaseAdapter {


    public MenuAdapter(Context context, ArrayList<CountryInfo> items ) {

        this.items = items;
        this.context = context;

        // Its return value is not kept.
        PreferenceManager.getDefaultSharedPreferences(context);

        inflater       = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public LayoutInflater inflater;

    public Context context = null;

    public ArrayList<CountryInfo> items = null;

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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CountryInfo item = items.get(position);
        MainMenuAdapter.ViewHolder holder = null;
        // A new row is inflated only when there is no view to recycle; recycled rows carry their
        // holder in the tag.
        if (convertView == null) {
            holder = new MainMenuAdapter.ViewHolder();
            convertView = inflater.inflate(R.layout.item_main_menu, null);
            holder.label = ((TextView) convertView.findViewById(R.id.main_menu_textView));
            holder.icon = ((ImageView) convertView.findViewById(R.id.Robot1_check));
            holder.icon.setScaleType(ImageView.ScaleType.CENTER);
            convertView.setTag(holder);
        } else {
            holder = (MainMenuAdapter.ViewHolder) convertView.getTag();
        }

        try {
            // Resolves the drawable by name at run time; getIdentifier returns 0 when no drawable
            // has that name.
            int icon_id = context.getResources().getIdentifier( item.icon, "drawable", context.getPackageName());
            // For example, name "X" with prefix "+1" shows "X (+1)".
            holder.label.setText(item.name + " (" + item.prefix + ")");
            holder.icon.setImageResource(icon_id);

        } catch (Exception e) {}


        return convertView;
    }

}
