/*
 * Adapter that shows a list of StringRecord tariffs as two-line rows, the name on the first line
 * and the comment on the second, recycling row views through a tag holder.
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

public class TariffAdapter extends BaseAdapter {
    public TariffAdapter(Context context, ArrayList<StringRecord> tariffs ) {

        this.tariffs       = tariffs;
        inflater       = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public LayoutInflater inflater;


    public ArrayList<StringRecord> tariffs = null;

    @Override
    public int getCount() {
        return tariffs.size();
    }

    @Override
    public Object getItem(int position) {
        return tariffs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StringRecord tariff = tariffs.get(position);
        TariffHolder holder = null;
        // A new row is inflated only when there is no view to recycle; otherwise its holder is
        // read back from the tag.
        if (convertView == null) {
            holder = new TariffHolder();
            convertView = inflater.inflate(R.layout.item_board_tariff, null);
            holder.line1 = ((TextView) convertView.findViewById(R.id.trf_info1));
            holder.line2 = ((TextView) convertView.findViewById(R.id.trf_info2));
            convertView.setTag(holder);
        } else {
            holder = (TariffHolder) convertView.getTag();
        }

        try {

            holder.line1.setText(tariff.name);
            holder.line2.setText(tariff.comment);

        } catch (Exception e) {}

        return convertView;
    }

    /**
     * Caches both TextViews so recycled rows skip findViewById.
     */
    public static class TariffHolder {
        public TextView line1, line2;
    }
}
