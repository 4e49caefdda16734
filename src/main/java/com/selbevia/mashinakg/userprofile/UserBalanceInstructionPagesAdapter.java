/*
 * Supplies the two instruction tabs. Position 0 builds UserBalanceInstructionAFragment from the
 * instructions string and the user id, and position 1 builds UserBalanceInstructionBFragment from
 * the images array. Tab titles come from a string array resource read once in the constructor.
 */
package com.selbevia.mashinakg.userprofile;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selbevia.mashinakg.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInstructionPagesAdapter extends FragmentPagerAdapter {

    private final String[] titles;

    private final JSONObject data;

    private final String userId;

    public UserBalanceInstructionPagesAdapter(FragmentManager fm, JSONObject data, String userId, Context context) {
        super(fm);

        this.titles = context.getResources().getStringArray(R.array.balance_instruct_payment_tab_title);
        this.data = data;
        this.userId = userId;

    }


    @Override
    public int getCount() {
        // Fixed at two, so the title array needs at least two entries.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            try {
                return new UserBalanceInstructionAFragment(data.getString("instructions"), userId);
            } catch (JSONException ignored) {
                // A missing key leaves this tab null.
                return null;
            }
        } else if (position == 1) {
            try {
                return new UserBalanceInstructionBFragment(data.getJSONArray("images"));
            } catch (JSONException ignored) {
                return null;
            }
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
