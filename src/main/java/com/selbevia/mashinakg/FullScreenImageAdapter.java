/*
 * ViewPager adapter whose page count equals the length of the images JSON array. Pages are treated
 * as RelativeLayout roots: isViewFromObject compares against one by identity, and destroyItem
 * removes one from the pager.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.json.JSONArray;

public class FullScreenImageAdapter extends PagerAdapter {
    private Activity activity;
    private JSONArray images;
    private LayoutInflater inflater;
    private float x1, x2;
    private float y1, y2;
    private ArrayList<ProgressBar> progressBars;

    public FullScreenImageAdapter(Activity activity, JSONArray images) {
        this.activity = activity;
        this.images = images;
        // The capacity is sized to the number of images; the list itself starts empty.
        this.progressBars = new ArrayList<>(images.length());
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.images.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a page view to its key object by reference.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
