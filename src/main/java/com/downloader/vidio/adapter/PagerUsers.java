/*
 * Adapts a fixed list of fragments to a ViewPager: page n is element n of the list, and the page
 * count is the list's size.
 */
package com.downloader.vidio.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The pages of Users: its videos and channels fragments, in list order.
 */
public class PagerUsers extends FragmentPagerAdapter {

    /**
     * Kept as passed in and never copied; getItem indexes it directly, so a position past its end
     * throws IndexOutOfBoundsException.
     */
    private final ArrayList<? extends Fragment> listFragment;

    public PagerUsers(FragmentManager fm, ArrayList<? extends Fragment> listFragment) {
        super(fm);
        this.listFragment = listFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return listFragment.get(position);
    }

    @Override
    public int getCount() {
        return listFragment.size();
    }
}
