package com.selbevia.mashinakg.postad;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of pages; the page at each position is the given fragment itself.
 */
public class PostFragmentAdapter extends FragmentStateAdapter {

    private final List<PageFragment> pages;

    public PostFragmentAdapter(FragmentActivity activity, List<PageFragment> pages) {
        super(activity);
        this.pages = pages;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return pages.get(position);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
