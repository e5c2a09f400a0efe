/*
 * Shows the stored readings as swipeable chart pages, one for each label in the charts_tabs string
 * array. onCreate loads the labels before it builds the pager adapter, because the adapter's page
 * count and titles read them. Each page is a ChartFragment that receives its label as an argument.
 * onResume rebuilds every page once, and while the screen is in front a broadcast receiver
 * rebuilds them again whenever a new reading is announced.
 */
package pl.dorvirel.barometr.barometer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import pl.dorvirel.barometr.R;
import pl.dorvirel.barometr.barometer.fragments.ChartFragment;
import pl.dorvirel.barometr.barometer.services.PressureService;

/**
 * One chart tab per entry of charts_tabs; a new reading, announced by
 * PressureService.ACTION_REFRESHFILTER, or a return to the screen rebuilds every tab.
 */
public class ChartActivity extends FragmentActivity {

    /**
     * Loaded in onCreate. Its length is the page count, and each entry serves as both the page
     * title and the argument handed to that page.
     */
    private String[] tabs;
    private ChartsPagerAdapter mPagerAdapter;

    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the screen is in
     * front. Together with POSITION_NONE, notifyDataSetChanged replaces every page.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPagerAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        tabs = getResources().getStringArray(R.array.charts_tabs);
        mPagerAdapter = new ChartsPagerAdapter(getSupportFragmentManager());
        ((ViewPager) findViewById(R.id.pager_chart)).setAdapter(mPagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Readings stored while the screen was in the background are shown too.
        mPagerAdapter.notifyDataSetChanged();
        registerReceiver(refreshReceiver, new IntentFilter(PressureService.ACTION_REFRESHFILTER));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(refreshReceiver);
    }

    private class ChartsPagerAdapter extends FragmentStatePagerAdapter {

        ChartsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The label goes under ARG_SECTION_NUMBER, so page 0 gets tabs[0]. The state pager
            // adapter can call this again for a page it dropped earlier.
            Fragment fragment = new ChartFragment();
            Bundle args = new Bundle();
            args.putString(ChartFragment.ARG_SECTION_NUMBER, tabs[position]);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every tab is made anew, so that it queries the readings again.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }
    }
}
