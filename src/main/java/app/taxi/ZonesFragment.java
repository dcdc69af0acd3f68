/*
 * Shows the driver's zone list, read from the host's driverState.spareOrders, with a header row,
 * three bottom buttons and pull-to-refresh. onAttach stores the host, which every method casts to
 * MainActivity, and onCreateView refreshes the zones, builds the list and buttons, and fills the
 * header. A row tap picks a register, change or complete prompt and hands it to the host's dialog
 * 3. updateHeader redraws the header and the rows after the data changes.
 */
package app.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.TMainClassApp;
import solrato.iTaxi.driver.iButtonN1;

public class ZonesFragment extends Fragment {

    public View rootView = null;
    public Activity activity = null;
    public View headerView = null;
    public ZoneAdapter zonesAdapter = null;
    public SwipeRefreshLayout refreshLayout = null;


    public ZonesFragment() {
        Pattern.compile("<[^>]*?>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }

    /**
     * Slots 1, 2 and 3 map to the left, center and right buttons; any other id leaves rButton null
     * and changes nothing. The matched button is unpressed, given the icon and label, redrawn, and
     * tagged with command as its buttonId.
     */
    public final void setupButton(int id, int command, int icon, String text) {
        iButtonN1 rButton = null;

        if (id == 1) {
            rButton = (iButtonN1) rootView.findViewById(R.id.LeftButton);
        }
        if (id == 2) {
            rButton = (iButtonN1) rootView.findViewById(R.id.CenterButton);
        }
        if (id == 3) {
            rButton = (iButtonN1) rootView.findViewById(R.id.RigthButton);
        }

        if (rButton != null) {
            rButton.iconResId = icon;
            rButton.pressed = false;
            rButton.setText(text);
            rButton.invalidate();
            rButton.buttonId = command;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_zones_stop, container, false);


        // Asks the host to refresh the zones before the adapter reads them; a failure is only
        // logged, so the screen still builds.
        try {
            ((MainActivity) activity).updateZonesList();
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Update Zones List :"), "iTaxi");
        }

        MainActivity a = (MainActivity) activity;
        // Throws NullPointerException here if driverState was never set, before any view wiring.
        Objects.requireNonNull(a.driverState);

        ListView listView = (ListView) rootView.findViewById(R.id.ListViewOrders);
        headerView = activity.getLayoutInflater().inflate(R.layout.item_header_list_view,
                null);
        // The header is not selectable and takes list position 0, so each row's position is one
        // ahead of its index in spareOrders, which the click listener undoes.
        listView.addHeaderView(headerView, null, false);
        zonesAdapter = new ZoneAdapter(activity, a.driverState.spareOrders);

        listView.setAdapter(zonesAdapter);

        listView.setOnItemClickListener(itemClickListener);

        // The left slot gets command 1 with no icon or text, the center gets command 100 labelled
        // Close, and the right gets command 200 labelled with the external map name.
        setupButton(1, 1, 0, "");
        setupButton(2, 100, R.drawable.a4b, getResources().getString(R.string.Close));
        setupButton(3, 200, R.drawable.map_bm, ((MainActivity) activity).getExternalMapName());

        iButtonN1 rButtonC = (iButtonN1) rootView.findViewById(R.id.CenterButton);
        // Only the center button gets a click handler here: it sets the host's counter to -1 and
        // calls refreshScreen(false).
        rButtonC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) activity).counter = -1;
                ((MainActivity) activity).refreshScreen(false);
            }
        });


        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // The spinner is hidden after a fixed 3000 ms, not when the update finishes; an update
        // that throws is logged, and the spinner still stops on schedule.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                TMainClassApp global = (TMainClassApp) activity.getApplicationContext();
                try {
                    ((MainActivity) activity).updateZonesList();
                } catch (Exception e) {
                    ExceptionLogger.appendAndLog(e, new StringBuilder("Update Zones List :"), "iTaxi_FZS");
                }
                refreshLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        refreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });

        updateHeader();

        return rootView;
    }

    /**
     * Shows lastTick as HH:mm:ss, then the spareOrders size minus one in brackets, or the
     * ListEmpty string when the list is empty; three entries with a lastTick of 09:15:02 give
     * "09:15:02 [2]". It then notifies the adapter so the rows redraw too.
     */
    public void updateHeader() {
        String text = "";
        if (((MainActivity) activity).driverState.spareOrders.size() != 0) {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            text = format.format(new Date(((MainActivity) activity).driverState.lastTick)) + " ["
                    + (((MainActivity) activity).driverState.spareOrders.size() - 1) + "]";
        } else text = activity.getString(R.string.ListEmpty);

        TextView dtext = (TextView) headerView.findViewById(R.id.text_header_list_view);
        dtext.setText(text);
        zonesAdapter.notifyDataSetChanged();
    }


    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            try {

                // position 0 is the list header
                RouteInfo zone = (RouteInfo) ((MainActivity) activity).driverState.spareOrders
                        .get(position - 1);

                Bundle args;
                String sLabel = "";

                // Scans the spare orders and stops at the first with endTime 1, since one such
                // zone is enough to pick the prompt.
                Boolean hasActiveZone = false;
                for (int i = 0; i < ((MainActivity) activity).driverState.spareOrders.size(); i++) {
                    RouteInfo other = (RouteInfo) ((MainActivity) activity).driverState.spareOrders.get(i);
                    if (other.endTime == 1) {
                        hasActiveZone = true;
                        break;
                    }
                }

                // With an active zone, a zone with endTime 0 offers a change to it, and the zone
                // with endTime 1 offers to complete the change; with none active, any tap offers
                // registration. A zone with any other endTime while one is active leaves the label
                // empty.
                if (hasActiveZone == true && zone.endTime == 0)
                    sLabel = activity.getString(R.string.Change_the_current_zone) + " \""
                            + ((MainActivity) activity).cleanText(zone.comment) + "\"" + " ?";
                if (hasActiveZone == true && zone.endTime == 1)
                    sLabel = activity.getString(R.string.Complete_change_of);
                if (hasActiveZone == false)
                    sLabel = activity.getString(R.string.Register_for_a_zone) + " \""
                            + ((MainActivity) activity).cleanText(zone.comment) + "\"" + " ?";

                // The dialog gets the label, the zone's startTime as ID and command 1, and the
                // host shows it as dialog 3.
                args = new Bundle();
                args.putString("Label", sLabel);
                args.putInt("ID", zone.startTime);
                args.putInt("Command", 1);
                ((MainActivity) activity).showDialog(3, args);

            } catch (Exception e) {
                // Any failure, such as a bad cast or an index out of range, is logged by its
                // message only and the tap is ignored.
                Log.e("iTaxi", String.valueOf(e.getMessage()));
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        // The cast throws at attach time if the host is not a MainActivity.
        MainActivity a = (MainActivity) activity;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // Removes every child of the container that holds rootView, not just rootView, before the
        // fragment is destroyed.
        ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
        if (parentViewGroup != null) {
            parentViewGroup.removeAllViews();
        }

        super.onDestroy();
    }


}
