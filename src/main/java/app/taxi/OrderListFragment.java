/*
 * Shows a two-tab screen of orders: an order list and a map, hosted in a ViewPager with a
 * TabLayout, plus a row of three buttons. On creation it asks the host MainActivity for the order
 * list, then builds the pager and wires the buttons. updateTabTitles refreshes whichever tab is
 * visible and writes the last request time and order count into the first tab's title. The host
 * must be MainActivity, since the activity stored in onAttach is cast to it everywhere.
 */
package app.taxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.TMainClassApp;
import solrato.iTaxi.driver.iButtonN1;
import androidx.legacy.app.FragmentStatePagerAdapter;

public class OrderListFragment extends Fragment
        implements com.google.android.gms.maps.OnMapReadyCallback {
    public View rootView = null;
    public Activity activity = null;
    public OrderPagerAdapter adapter;
    public ViewPager viewPager;

    /**
     * Builds its two pages itself and tracks them in the inherited fragment and saved-state lists,
     * plus a position-to-fragment map read by updateTabTitles.
     */
    public static class OrderPagerAdapter extends FragmentStatePagerAdapter {

        public Context context;

        /**
         * Maps page position to its live fragment; entries are added in instantiateItem and
         * removed in destroyItem.
         */
        public SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        @Override
        public int getCount() {
            // Количество вкладок
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.ListOrdersList);
                case 1:
                    return context.getString(R.string.ListOrdersMap);
            }
            return null;
        }

        public OrderPagerAdapter(Context c, FragmentManager fm) {
            super(fm);
            context = c;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page's state is saved only if the fragment is still added; its slot is cleared
            // and its removal is queued on the pending transaction.
            fragments.remove(position);

            Fragment fragment = (Fragment) object;
            if (currentTransaction == null) {
                currentTransaction = fragmentManager.beginTransaction();
            }
            // The list is padded with nulls so that set(position) stays in range, e.g. size 0 and
            // position 1 adds two nulls.
            while (savedStates.size() <= position) {
                savedStates.add(null);
            }
            savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
            fragmentItems.set(position, null);
            currentTransaction.remove(fragment);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Fragment fragment = null;

            // A fragment already held for this slot is reused and re-registered in the lookup map
            // without a new transaction.
            if (fragmentItems.size() > position) {
                fragment = fragmentItems.get(position);
                if (fragment != null) {
                    fragments.put(position, fragment);
                    return fragment;
                }
            }

            if (currentTransaction == null) {
                currentTransaction = fragmentManager.beginTransaction();
            }

            // Position 0 is the order list and 1 the map; getCount returns 2, so no other position
            // is asked for.
            switch (position) {
                case 0:
                    fragment = new OrdersFragment();
                    break;
                case 1:
                    fragment = new OrdersMapFragment();
                    break;
            }

            // State saved when this page was last destroyed is restored into the new fragment.
            if (savedStates.size() > position) {
                Fragment.SavedState savedState = savedStates.get(position);
                if (savedState != null) {
                    fragment.setInitialSavedState(savedState);
                }
            }

            while (fragmentItems.size() <= position) {
                fragmentItems.add(null);
            }

            // New pages start hidden, with no menu and no user-visible hint.
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);

            fragmentItems.set(position, fragment);
            currentTransaction.add(container.getId(), fragment);

            fragments.put(position, fragment);

            return fragment;
        }
    }


    /**
     * Read from the "HideCountListOrder" preference; any nonzero value keeps the time and count
     * out of the first tab's title.
     */
    public int hideCount = 0;


    /**
     * Buttons 1, 2 and 3 are the left, center and right buttons; any other value does nothing.
     * Each found button gets its icon, label and id, has its pressed state cleared and is redrawn.
     */
    public final void setButton(int button, int id, int idImage, String btText) {
        iButtonN1 but = null;
        // Кнопки управления слева
        if (button == 1) {
            but = (iButtonN1) rootView.findViewById(R.id.LeftButton);
        }

        if (button == 2) {
            but = (iButtonN1) rootView.findViewById(R.id.CenterButton);
        }

        if (button == 3) {
            but = (iButtonN1) rootView.findViewById(R.id.RigthButton);
        }
        if (but != null) {
            but.iconResId = idImage;
            but.pressed = false;
            but.setText(btText);
            but.invalidate();
            but.buttonId = id;
        }
    }

    public void updateTabTitles() {
        try {
            if (viewPager != null) {
                int pos = viewPager.getCurrentItem();

                // Only the fragment on the visible page is refreshed, and only if the pager has
                // already created it.
                Fragment fragment = ((OrderPagerAdapter) viewPager.getAdapter()).fragments.get(pos);
                if (fragment != null && pos == 0) {
                    OrdersFragment orderfrm = ((OrdersFragment) fragment);
                    orderfrm.refreshList();
                }

                if (fragment != null && pos == 1) {
                    OrdersMapFragment mapfrm = ((OrdersMapFragment) fragment);
                    mapfrm.refreshMarkers();
                }

                if (fragment != null && pos == 0) {
                    OrdersFragment orderfrm = ((OrdersFragment) fragment);
                    orderfrm.refreshList();
                }

                if (fragment != null && pos == 1) {
                    OrdersMapFragment mapfrm = ((OrdersMapFragment) fragment);
                    mapfrm.refreshMarkers();
                }

                TabLayout tabs = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
                if (tabs != null & activity != null) {
                    // With hideCount 0 and five displayed orders this gives the list title
                    // followed by " 14:07:33 [5]", using the time of the last order request.
                    if (((MainActivity) activity).driverState.displayedOrders.size() > 0 && hideCount == 0) {
                        tabs.getTabAt(0).setText(activity.getString(R.string.ListOrdersList) +
                                " " + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).
                                format(new Date(((MainActivity) activity).driverState.lastRequestTime)) +
                                " [" + ((MainActivity) activity).driverState.displayedOrders.size() + "]");
                    } else {
                        tabs.getTabAt(0).setText(activity.getString(R.string.ListOrdersList));
                    }
                }
            }
        } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Update Ошибка: "), "iTaxi_OrderList");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // A failed preference read leaves hideCount at 0, so the title shows the time and
            // count.
            hideCount = activity.getSharedPreferences("iTaxi",
                    Context.MODE_MULTI_PROCESS).getInt("HideCountListOrder",
                    0);
        } catch (Exception e) {
        }

        TMainClassApp ad = (TMainClassApp) activity.getApplicationContext();
        // Запросить список заказов
        ((MainActivity) activity).sendOrderListRequest("");

        rootView = inflater.inflate(R.layout.taxo_main_fragment, container, false);

        // Устанавливаем обработчик вкладки
        adapter = new OrderPagerAdapter(activity, getChildFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        // This creates one tab per page, taking each label from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("iTaxi_OrderList", "Tab change");
                updateTabTitles();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        };
        tabLayout.addOnTabSelectedListener(mTabSelectedListener);

        // Обрабатываем кнопки
        setButton(1, 1, 0, "");

        setButton(2, 100, R.drawable.a4b, getResources().getString(R.string.Close));

        // Кнопка на правом баре
        setButton(3, 200, R.drawable.map_bm, ((MainActivity) activity).getExternalMapName());

        // Кнопка Закрыть ордера
        iButtonN1 CenterButton = (iButtonN1) rootView.findViewById(R.id.CenterButton);
        CenterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Обновляем сразу список
                ((MainActivity) activity).counter = -1;
                ((MainActivity) activity).refreshScreen(false);
                if (PreferenceManager.getDefaultSharedPreferences(activity)
                        .getInt("TaximeterMode", 1) == 1) {
                    ((MainActivity) activity).moveTaskToBack(true);
                }
            }
        });

        iButtonN1 RigthButton = (iButtonN1) rootView.findViewById(R.id.RigthButton);
        RigthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) activity).handleMenuItem(1);
            }
        });

        // Sets the first tab's title right away, before the user switches tabs.
        updateTabTitles();

        return rootView;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap paramDriverCallback) {
        adapter = adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for every later cast to MainActivity, so it is set before onCreateView uses it.
        this.activity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("iTaxi_OrderList", "onDestroy 2");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
