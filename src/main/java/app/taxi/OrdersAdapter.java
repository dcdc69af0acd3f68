/*
 * Binds the order archive to RecyclerView rows: each entry of the shared list is cast to
 * OrderItem, and its number, start, money, pay type and teo are shown. The holder caches the three
 * text views, so binding only sets text and a fresh click listener for the order at that position.
 */
package app.taxi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.FormDetailOrderInfo;

/**
 * Rows of the order archive (OrderItem). A tap opens FormDetailOrderInfo with the order's values
 * under the extra names that screen reads.
 */
public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.Holder> {
    /**
     * Held by reference, not copied: whoever changes this list must notify the adapter, and every
     * entry must be an OrderItem or binding throws.
     */
    public ArrayList<Object> orders;
    public Activity activity;

    public OrdersAdapter(ArrayList<Object> orders, Activity activity) {
        this.orders = orders;
        this.activity = activity;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView money;
        public TextView address;

        public Holder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.archive_order_title);
            money = (TextView) v.findViewById(R.id.archive_order_money);
            address = (TextView) v.findViewById(R.id.archive_order_address);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent's layout params but not attached, since RecyclerView
        // attaches it itself.
        return new Holder(activity.getLayoutInflater().inflate(R.layout.item_archive_order, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final OrderItem o = (OrderItem) orders.get(position);
        // Number and start are joined by two spaces, e.g. 123 and "10:00" give "123  10:00".
        holder.title.setText(o.numZakaz + "  " + o.start);
        holder.money.setText(o.money + " " + o.typePay);
        holder.address.setText(o.teo);
        // The listener is set again on every bind and captures this position's order, so a
        // recycled row opens the order it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(activity, FormDetailOrderInfo.class);
                i.putExtra("numzakaz", o.numZakaz);
                i.putExtra("teo", o.teo);
                i.putExtra("money", o.money);
                i.putExtra("typepay", o.typePay);
                i.putExtra("tmodel", o.tModel);
                i.putExtra("tmarka", o.tMarka);
                i.putExtra("pname", o.pname);
                i.putExtra("tp", o.tp);
                i.putExtra("start", o.start);
                i.putExtra("stop", o.stop);
                // cost details and the route path: the reply's cm and ab (no other field fits)
                i.putExtra("dci", o.cm);
                i.putExtra("route", o.ab);
                activity.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }
}
