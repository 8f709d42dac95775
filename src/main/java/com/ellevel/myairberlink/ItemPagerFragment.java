package com.ellevel.myairberlink;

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

    public void setCallback(Callbacks callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_item_pager, container, false);
        // the items as they are now; a pager made after a refresh shows the new ones
        final int count = RSSManager.getItemCount(getActivity())
                + MyApp.getFromContext(getActivity()).getOnlineItems().getCount();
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
                return count;
            }
        });

        int position = getArguments() != null ? getArguments().getInt("position", -1) : -1;
        pager.setCurrentItem(Math.max(position, 0));

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mCallback != null)
                    mCallback.onPageChanged(position);
            }
        });
        return pager;
    }
}
