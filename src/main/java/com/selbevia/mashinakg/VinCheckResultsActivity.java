/*
 * Shows the VIN check results screen. It reads the product list and the code from the launching
 * intent and hands them to a results fragment. The fragment is added only on a first launch,
 * because after recreation the fragment manager restores the one it already holds.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public class VinCheckResultsActivity extends RootActivity {

    private FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_vin_check_results);

        setTitle(getResources().getString(R.string.carcheck_results));

        Intent intent = getIntent();
        String productList, vincode;
        // A missing productList extra becomes null, which makes the fragment fall back to the
        // product list held by the application object.
        productList = intent.hasExtra("productList") ? intent.getStringExtra("productList") : null;
        vincode = intent.getStringExtra("vincode");
        if (savedInstanceState == null) {
            VinCheckResultsFragment fragment = VinCheckResultsFragment.newInstance(productList, vincode, null, true, null);
            fragmentManager.beginTransaction().replace(R.id.frame_layout, fragment, "vinCheckResultsFragment").addToBackStack(null).commit();
        }
    }

    @Override
    public void onBackPressed() {

        // The first fragment is itself on the back stack, so popping at a count of one would leave
        // an empty frame; the activity finishes instead.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }
}
