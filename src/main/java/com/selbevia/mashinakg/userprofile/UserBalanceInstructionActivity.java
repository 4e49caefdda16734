/*
 * Shows payment instructions in two tabs, built from a JSON string passed as the data extra. The
 * label becomes the title, and each image file name becomes an object holding its full URL under
 * big. The rewritten data and the user id go to UserBalanceInstructionPagesAdapter, and the tab
 * strip is then tied to the pager.
 */
package com.selbevia.mashinakg.userprofile;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.selbevia.mashinakg.BuildConfig;
import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.common.SharedData;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInstructionActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_profile_balance_instruction);

        ViewPager viewPager = findViewById(R.id.viewpager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);

        SharedData app = (SharedData) getApplication();
        Intent intent = getIntent();
        if (intent.hasExtra("data")) {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra("data"));
                setTitle(data.getString("label"));
                JSONArray images = data.getJSONArray("images");
                JSONArray images_b = new JSONArray();
                for (int i = 0; i < images.length(); i++) {
                    // A name such as card.png becomes {"big": SITE_URL +
                    // "/bundles/client/default/img/paymentMethods/card.png"}, the shape the slide
                    // fragment reads.
                    String img_url = BuildConfig.SITE_URL + "/bundles/client/default/img/paymentMethods/" + images.get(i);
                    images_b.put(new JSONObject().put("big", img_url));
                }
                data.put("images", images_b);
                UserBalanceInstructionPagesAdapter mAdapter = new UserBalanceInstructionPagesAdapter(getSupportFragmentManager(), data, app.getUserId_2(), this);
                viewPager.setAdapter(mAdapter);
            } catch (JSONException e) {
            }
        }

        // Runs even without data or after a JSON error, and in that case the pager has no adapter.
        tabLayout.setupWithViewPager(viewPager);
    }



}
