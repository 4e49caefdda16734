/*
 * Keeps the wizard pages in a list and serves them to the pager by index, so page n is the n-th
 * fragment passed to addFragment.
 */
package com.selbevia.mashinakg;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the older post and edit wizards, in the order they were added.
 */
public class PostAdPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public PostAdPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The order of calls sets the page order: the first call becomes page 0.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
