/*
 * Lists messages from the application's shared OrderManager cache and opens dialog 16 for the
 * tapped entry. The adapter and the click listener both read driverData.assignedOrders, so a list
 * position maps directly to an index in that list.
 */
package app.taxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.OrderManager;
import solrato.iTaxi.driver.TMainClassApp;

public class NewsListFragment extends Fragment {

    public MessageHistoryAdapter newsAdapter = null;
    public OrderManager driverData = null;
    public android.app.Activity activity = null;
    public View rootView = null;

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.form_news_list, container, false);

        driverData = ((TMainClassApp)activity.getApplication()).dataCache;
        // The adapter wraps the cache's own list, so entries added to the cache show after
        // notifyDataSetChanged.
        newsAdapter = new MessageHistoryAdapter(activity, driverData.assignedOrders);

        android.widget.ListView listView = (android.widget.ListView)rootView.findViewById(R.id.news_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(newsAdapter);

        newsAdapter.notifyDataSetChanged();

        return rootView;
    }

    public android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {

        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

            Bundle bundle = new Bundle();
            // Every entry must be a StatusInfo; its title becomes the dialog message and its
            // timestamp the dialog title.
            StatusInfo i = (StatusInfo)driverData.assignedOrders.get(position);
            bundle.putString("Message", i.title);

            // Uses the default locale and time zone; for example a timestamp for 5 March at 14:07
            // formats as "05.03 14:07".
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM HH:mm");
            String formattedDate = sdf.format(new java.util.Date(i.timestamp));
            bundle.putString("Title", formattedDate);
            ((MainActivity)activity).showDialog(16, bundle);
        }
    };
}
