/*
 * Shows the driver's current orders in a vertical list with pull-to-refresh. It has to be attached
 * to a MainActivity: onAttach stores the activity, and the other methods cast it. The adapter is
 * built over driverState.displayedOrders, and refreshList notifies it after that list changes. A
 * pull sends an order list request and hides the spinner after two seconds, whether or not a reply
 * came.
 */
package app.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;

public class OrdersFragment extends Fragment {
    public Activity activity = null;
    public OrderListAdapter adapter = null;
    public View rootView = null;
    public SwipeRefreshLayout refreshLayout = null;


    public OrdersFragment() {
        super();
    }

    /**
     * Both view references are null-checked, so this can run before the view exists, but activity
     * has to be attached already.
     */
    public void refreshList() {

        if (refreshLayout!=null){
            refreshLayout.setRefreshing(false);
        }

        if (((MainActivity) activity).driverState.displayedOrders.size()!=0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            dateFormat.format(new Date(((MainActivity) activity).driverState.lastRequestTime));
            ((MainActivity) activity).driverState.displayedOrders.size();
        } else {
            activity.getString(R.string.ListEmpty);
        }


        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewgroup, Bundle bundle) {
        // Inflated without a parent, so the root layout's parameters are not resolved against a
        // container.
        rootView = activity.getLayoutInflater().inflate(R.layout.fragment_list_orders, null);

        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.ListViewOrders);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh(){
                refreshLayout.setRefreshing(true);
                ((MainActivity)activity).sendOrderListRequest("");
                // The spinner is hidden after 2000 ms whatever the reply; refreshList also hides
                // it when called.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 2000L);

            }
        });

        // Gets driverState.displayedOrders; refreshList calls notifyDataSetChanged after that list
        // changes.
        adapter = new OrderListAdapter(activity, ((MainActivity) activity).driverState.displayedOrders);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        refreshList();

        return rootView;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for onCreateView and refreshList, which cast it to MainActivity.
        this.activity = activity;
    }

}
