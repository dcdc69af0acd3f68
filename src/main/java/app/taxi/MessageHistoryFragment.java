/*
 * Shows four tabbed pages (news, zone history, order archive and the driver's profile) in a
 * ViewPager, with a close button that sets MainActivity.counter to -1 and redraws the screen. The
 * pager adapter records each live page in pageCache when it is instantiated and drops it when it
 * is destroyed, so refresh can reach the page now on screen. onAttach must run before
 * onCreateView, because the adapter and the close button both use the stored activity, which has
 * to be a MainActivity.
 */
package app.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.iButtonN1;

/**
 * The driver's card (screen 11, tag "MessageHistoryLog"): tabs with the news, the zone history,
 * the order archive and the driver's profile. MainActivity.refreshFragments calls refresh when a
 * reply for one of them has been stored.
 */
public class MessageHistoryFragment extends Fragment {
    public View rootView = null;
    public Activity activity = null;
    public HistoryPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.message_history, container, false);
        // The cast to MainActivity, used to get its support FragmentManager, throws
        // ClassCastException for any other host activity.
        pagerAdapter = new HistoryPagerAdapter(activity, ((MainActivity) activity).getSupportFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.history_viewpager);
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) rootView.findViewById(R.id.sliding_tabs)).setupWithViewPager(viewPager);

        iButtonN1 close = (iButtonN1) rootView.findViewById(R.id.CenterButton);
        close.iconResId = R.drawable.a4b;
        close.setText(getResources().getString(R.string.Close));
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MainActivity) activity).counter = -1;
                ((MainActivity) activity).refreshScreen(false);
            }
        });
        return rootView;
    }

    /** Shows the stored reply on the visible page (news, zone history or archive). */
    public void refresh() {
        try {
            // pageCache holds only instantiated pages, so an uncreated current page gives null and
            // no branch below matches. Called before onCreateView, pagerAdapter is null and the
            // NullPointerException is logged by the catch.
            androidx.fragment.app.Fragment f = pagerAdapter.pageCache.get(viewPager.getCurrentItem());
            // The profile page, position 3, has no branch, so refresh leaves it unchanged.
            if (f instanceof NewsListFragment)
                ((NewsListFragment) f).newsAdapter.notifyDataSetChanged();
            if (f instanceof HistoryFragment) {
                ((HistoryFragment) f).loadHistory();
                ((HistoryFragment) f).historyAdapter.notifyDataSetChanged();
            }
            // The archive page reloads its orders itself; unlike the other two branches, no
            // adapter is notified here.
            if (f instanceof ArchiveOrdersFragment)
                ((ArchiveOrdersFragment) f).loadOrders();
        } catch (Exception ex) {
            ExceptionLogger.appendAndLog(ex, new StringBuilder("MessageHistory "), "iTaxi");
        }
    }

    public static class HistoryPagerAdapter extends FragmentPagerAdapter {
        public Activity context;
        public SparseArray<androidx.fragment.app.Fragment> pageCache = new SparseArray<androidx.fragment.app.Fragment>();

        public HistoryPagerAdapter(Activity context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // getPageTitle indexes a four-entry array by position, so this count, getItem and that
            // array must change together, or a fifth page throws ArrayIndexOutOfBoundsException.
            return 4;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            if (position == 0) return new NewsListFragment();
            if (position == 1) return new HistoryFragment();
            if (position == 2) return new ArchiveOrdersFragment();
            // Any position other than 0, 1 or 2 yields a profile page.
            return new DriverInfoFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base method returns a fragment already held by the FragmentManager when there is
            // one, so the cache stores the page actually shown rather than a fresh getItem result.
            androidx.fragment.app.Fragment f = (androidx.fragment.app.Fragment) super.instantiateItem(container, position);
            pageCache.put(position, f);
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pageCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int[] titles = {R.string.history_tab_news, R.string.history_tab_zones, R.string.history_tab_archive, R.string.history_tab_profile};
            return context.getString(titles[position]);
        }
    }
}
