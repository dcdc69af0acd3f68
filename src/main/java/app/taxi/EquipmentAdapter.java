/*
 * Binds TariffInfo entries to list rows that show a title, a rate shown as text or as a button,
 * and a check box. getView decides for each row which controls are enabled and which money view
 * takes space, using the entry's index, level, flag, rate and count. Ticking the box writes the
 * entry's count and asks the list to redraw, so the next bind applies the bold title and button
 * state. The context must be a MainActivity, because the click handler casts it and reads the
 * current order from it.
 */
package app.taxi;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;

public class EquipmentAdapter extends BaseAdapter {

    /**
     * Every element is cast to TariffInfo in getView and in both listeners.
     */
    public ArrayList<Object> items = null;
    public Context context = null;
    public LayoutInflater inflater = null;


    public EquipmentAdapter(Context context, ArrayList<Object> tabs) {
        this.context = context;
        this.items = tabs;
        this.inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * One listener is shared by all money buttons. The entry comes from the button's tag set in
     * getView, so a recycled row opens the entry it currently shows. The bundle holds the entry's
     * title, rate and id, plus the id of the driver's current order, which must be non-null along
     * the whole chain.
     */
    public View.OnClickListener orderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            TariffInfo equip = (TariffInfo)arg0.getTag();

            MainActivity activity = (MainActivity)context;
            Bundle bundle = new Bundle();
            bundle.putString("Name", equip.title);
            bundle.putDouble("Money", equip.rate);
            bundle.putInt("ID", equip.id);
            bundle.putString("OrderID", activity.driverState.currentOrder.details.orderId);
            activity.showDialog(33, bundle);
        }
    };

    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            TariffInfo conn = (TariffInfo)items.get(position);

            if(convertView == null) {

                convertView = this.inflater.inflate(R.layout.item_opt_equip, null);
            }

            convertView.setTag(position);

            TextView nameEquip = (TextView)convertView.findViewById(R.id.textEquip);
            TextView moneyEquip = (TextView)convertView.findViewById(R.id.moneyEquipText);
            Button buttonMoneyEquip = (Button)convertView.findViewById(R.id.moneyEquip);
            CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.enableEquip);

            checkBox.setTag(conn);
            buttonMoneyEquip.setTag(conn);
            nameEquip.setText(conn.title);
            buttonMoneyEquip.setText(conn.rate + "");
            moneyEquip.setText(conn.rate + "");

            // The button starts disabled. It is enabled here only for entries whose check box can
            // be used (index not 1 and level 1) and whose flag is 1. Example: index 0, level 1,
            // flag 1 enables both controls; index 1 disables the check box whatever the flag.
            buttonMoneyEquip.setEnabled(false);
            if (conn.index == 1 || conn.level != 1) {
                checkBox.setEnabled(false);
            } else {
                checkBox.setEnabled(true);
                if (conn.flag == 1) {
                    buttonMoneyEquip.setEnabled(true);
                }
            }

            // This reads the enable state from just above, before the count check overrides it. A
            // zero rate hides both money views only when the button is not enabled. Otherwise the
            // button is shown for flag 1 with level 1, and the plain text is shown in all other
            // cases.
            if (conn.rate == 0 && !buttonMoneyEquip.isEnabled()) {
                buttonMoneyEquip.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                moneyEquip.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            } else {
                float width = context.getResources().getDimension(R.dimen.opt_equip_edit_money);
                if (conn.flag == 1 && conn.level == 1) {
                    moneyEquip.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    buttonMoneyEquip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                } else {
                    buttonMoneyEquip.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                    moneyEquip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                }
            }

            // A count of 1 marks the entry as chosen. This overrides the earlier enable decision,
            // so the button of an unchosen entry can be visible but disabled.
            if (conn.count == 1) {
                checkBox.setChecked(true);
                nameEquip.setTypeface(null, Typeface.BOLD);
                buttonMoneyEquip.setEnabled(true);
            } else {
                checkBox.setChecked(false);
                nameEquip.setTypeface(null, Typeface.NORMAL);
                buttonMoneyEquip.setEnabled(false);
            }

            // The listener reads the entry from the box's tag, which was updated above, rather
            // than capturing conn. It sets count to 1 or 0 from the check state, and the redraw
            // then re-applies the row state from count.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    TariffInfo d = (TariffInfo)buttonView.getTag();
                    notifyDataSetChanged();
                    d.count =  buttonView.isChecked() ? 1 : 0;
                }
            });
            buttonMoneyEquip.setOnClickListener(orderClickListener);
        } catch (Exception e) {
            // Any failure during binding is logged, and the row is returned as far as it was
            // filled.
            ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка 111"), "iTaxi");
        }
        return convertView;
    }
}
