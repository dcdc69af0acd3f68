/*
 * Shows the driver's chat area as a two-tab pager, with a tab strip and a bottom bar of three
 * custom buttons, inside a MainActivity host. setupButton stores a mode number in each button, and
 * onButtonClicked acts on that mode. The center button resets the host's counter to -1 and calls
 * refreshScreen(false). The pager adapter keeps a cache of its live page fragments by position,
 * which refreshCurrentPage uses to make the visible chat page update.
 */
package app.taxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.iButtonN1;

public class CabinetFragment extends Fragment {
	public View rootView = null;
	public Activity activity = null;
	
	public CabinetPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	
	/**
	 * idButton 1, 2 and 3 map to the left, center and right buttons; any other number changes
	 * nothing. The mode goes into buttonId, which onButtonClicked reads.
	 */
	public final void setupButton(int idButton, int mode, int image, String text)
	{
		iButtonN1 b = null;
		if(idButton==1)
		b =(iButtonN1)rootView.findViewById(solrato.iTaxi.R.id.LeftButton);
		if(idButton==2)
		b =(iButtonN1)rootView.findViewById(solrato.iTaxi.R.id.CenterButton);
		if(idButton==3)
		b =(iButtonN1)rootView.findViewById(solrato.iTaxi.R.id.RigthButton);
		
		if(b!=null)
		{
	        b.iconResId = image;
	        b.pressed=false;
	        b.setText(text);
	        b.invalidate();
	    	b.buttonId=mode;
		}
	}
	
	public void onButtonClicked(View v) {
	    	final iButtonN1 b = (iButtonN1)v;
	 		 
	    	int idButton = b.buttonId;

	        // Only mode 2, given to the center button, has an action; the left button's mode -1
	        // makes its clicks do nothing.
	        if(idButton==2)
	        {
	        	((MainActivity)activity).counter = -1;
	        	((MainActivity)activity).refreshScreen(false);
	        }
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		rootView = inflater.inflate(solrato.iTaxi.R.layout.driver_cabinet_n1, container, false);
		
	    // The pages are managed by the host's support FragmentManager, so the host must be a
	    // MainActivity.
	    pagerAdapter = new CabinetPagerAdapter(activity, ((MainActivity)activity).getSupportFragmentManager());

		viewPager = (ViewPager) rootView.findViewById(solrato.iTaxi.R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = (TabLayout) rootView.findViewById(solrato.iTaxi.R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);

		// The byte casts widen back to int, so the modes are -1 and 2. The left button gets no
		// icon and empty text.
		setupButton(1, (byte)-1, 0, "");
		setupButton(2, (byte)2, solrato.iTaxi.R.drawable.a4b, getResources().getString(solrato.iTaxi.R.string.Close));
		setupButton(3, 200, solrato.iTaxi.R.drawable.map_bm, ((MainActivity)activity).getExternalMapName());
		
	 	 ((iButtonN1)rootView.findViewById(solrato.iTaxi.R.id.LeftButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CabinetFragment.this.onButtonClicked(v);
			}
		  }
	 	 );

	 	((iButtonN1)rootView.findViewById(solrato.iTaxi.R.id.CenterButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CabinetFragment.this.onButtonClicked(v);
			}

		});

		return rootView;
	}
	
	/* Pager adapter */
    public static class CabinetPagerAdapter extends FragmentPagerAdapter {
    	public Context context;
    	/**
    	 * Holds the fragments for the pages now instantiated, keyed by position. It is filled in
    	 * instantiateItem and emptied in destroyItem.
    	 */
    	public SparseArray<androidx.fragment.app.Fragment> pageCache = new SparseArray<androidx.fragment.app.Fragment>();
    	
        public CabinetPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }
 
        @Override
        public int getCount() {
            return 2;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the fragment from the cache.
            pageCache.remove(position);
            super.destroyItem(container, position, object);
        }

        
        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            switch (position) {
            case 0:
                // FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment
                // for the position yet, so these are not created on every swipe.
                return new ChatAllFragment();
            case 1:
                return new ChatPersFragment();
            default:
                return null;
            }
        }
        
        // Cache the fragment after its creation
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) super.instantiateItem(container, position);
            // Caches what super returns, which is either a newly made fragment or one the
            // FragmentManager already held.
            pageCache.put(position, fragment);
            return fragment;
        }
 
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
	            case 0:
	                return context.getString(solrato.iTaxi.R.string.all_chat);
	            case 1:
	                return context.getString(solrato.iTaxi.R.string.driver_char);
            }
            
            // Positions other than 0 and 1 have no title.
            return null;
        }
    }
    
    public void refreshCurrentPage() {
	    try
	    {
	        int idx = viewPager.getCurrentItem();
	        // If the page has not been instantiated, f is null; the exception from calling it is
	        // caught and logged below.
	        androidx.fragment.app.Fragment f = ((CabinetPagerAdapter)viewPager.getAdapter()).pageCache.get(idx);
	        
	        if(viewPager.getCurrentItem()==0) {
	        	((ChatAllFragment)f).updateChat();
	        }
	        if(viewPager.getCurrentItem()==1) {
	        	((ChatPersFragment)f).updateChat();
	        }
	    }
	    catch(Exception ex) {
	    	ExceptionLogger.appendAndLog(ex, new StringBuilder("Ошибка: "), "iTaxi");
	    }    	
    }


}
