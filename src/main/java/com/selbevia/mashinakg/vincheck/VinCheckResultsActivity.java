/*
 * Hosts VinCheckResultsFragment to show the results of a VIN check. onCreate reads the optional
 * "productList" and "vincode" extras and, only on first creation, places the fragment into
 * frame_layout on the back stack. The back button pops nested fragments and closes the activity
 * once only that first entry remains.
 */
package com.selbevia.mashinakg.vincheck;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;

public class VinCheckResultsActivity extends RootActivity {

    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_vin_check_results);
        fragmentManager = getSupportFragmentManager();

        setTitle(getResources().getString(R.string.carcheck_results));

        Intent intent = getIntent();

        String productList = null;
        if(intent.hasExtra("productList")) {
            productList = intent.getStringExtra("productList");
        }

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if(savedInstanceState != null) {
            return;
        }

        VinCheckResultsFragment vinCheckResultsFragment = VinCheckResultsFragment.newInstance(
            productList,
            intent.getStringExtra("vincode"),
            null,
            true,
            null);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.frame_layout, vinCheckResultsFragment, "vinCheckResultsFragment");
        // Recording this first transaction puts one entry on the back stack, which is why
        // onBackPressed compares the count with 1.
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {

        // Popping the last entry would leave an empty frame, so with one entry or none the
        // activity finishes instead.
        if(fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }
}
