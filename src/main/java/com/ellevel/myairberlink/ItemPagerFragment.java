/*
 * Shows every item in a ViewPager whose page count is the stored item count plus the online item
 * count held by MyApp. Each page is built on demand as an ItemDetailFragment that knows only its
 * position. Page selections go to an optional Callbacks listener. A receiver registered in
 * onCreateView and removed in onDestroyView recounts the items each time online items finish
 * loading.
 */
package com.ellevel.myairberlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellevel.myairberlink.rss.RSSManager;

/**
 * Pages through all items, the stored ones followed by the online ones; each page is an
 * {@link ItemDetailFragment}. The argument "position" selects the first page shown (-1: the first
 * item).
 */
public class ItemPagerFragment extends Fragment {

    public interface Callbacks {
        void onPageChanged(int position);
    }

    private Callbacks mCallback;
    private ViewPager mPager;
    private int mCount;
    /**
     * The requested start page, never below 0, kept so the pager can move there once items arrive.
     */
    private int mPosition;

    // online items that arrive while the pager is shown become its last pages
    private BroadcastReceiver onlineItemsLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no pages at creation, setCurrentItem had nothing to select, so the requested
            // page is selected now. Example: opened at position 3 with 0 items, the pager jumps to
            // page 3 after 5 online items arrive.
            boolean wasEmpty = mCount == 0;
            mCount = countItems();
            mPager.getAdapter().notifyDataSetChanged();
            if (wasEmpty)
                mPager.setCurrentItem(mPosition, false);
        }
    };

    public void setCallback(Callbacks callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = mPager = (ViewPager) inflater.inflate(R.layout.fragment_item_pager, container, false);
        // the items as they are now; the count changes only when the adapter is told
        mCount = countItems();
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle arguments = new Bundle();
                arguments.putInt(ItemDetailFragment.ARG_POSITION, position);
                ItemDetailFragment fragment = new ItemDetailFragment();
                fragment.setArguments(arguments);
                return fragment;
            }

            @Override
            public int getCount() {
                return mCount;
            }
        });

        // A missing argument and -1 both become page 0 through Math.max.
        int position = getArguments() != null ? getArguments().getInt("position", -1) : -1;
        pager.setCurrentItem(mPosition = Math.max(position, 0));

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The callback may still be unset, for example after recreation and before the
                // activity calls setCallback.
                if (mCallback != null)
                    mCallback.onPageChanged(position);
            }
        });
        getActivity().registerReceiver(onlineItemsLoadedReceiver, new IntentFilter(RSSManager.ACTION_ONLINE_ITEMS_LOADED));
        return pager;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each new view registers once and removes
        // its receiver again.
        getActivity().unregisterReceiver(onlineItemsLoadedReceiver);
    }

    private int countItems() {
        return RSSManager.getItemCount(getActivity())
                + MyApp.getFromContext(getActivity()).getOnlineItems().getCount();
    }
}
