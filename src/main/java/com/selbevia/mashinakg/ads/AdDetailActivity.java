/*
 * Hosts the ad detail fragment, passes dialog choices to it, and turns its state into the result
 * returned on back. On first creation the fragment is added under a fixed tag with a back-stack
 * entry. After recreation the same tag finds the instance the fragment manager restored.
 * onBackPressed asks the fragment whether an edit, restore or favorite change happened and returns
 * a matching result, and onNewIntent reloads another ad into the same fragment.
 */
package com.selbevia.mashinakg.ads;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.FragmentManager;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.RootActivity;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

public class AdDetailActivity extends RootActivity implements AlertDialogRadioFragment.AlertPositiveListener {

    private AdDetailFragment adDetailFragment;
    private final FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The icon inflater factory is installed before super.onCreate so it is in place before
        // any view is inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setFragmentViewWithBackButton();
        // After recreation the fragment already exists, and adding a new one would stack a
        // duplicate, so the tagged instance is looked up instead.
        if (savedInstanceState != null) {
            adDetailFragment = (AdDetailFragment) fragmentManager.findFragmentByTag("detailAdFragmentTag");
            return;
        }
        adDetailFragment = AdDetailFragment.newInstance();

        fragmentManager.beginTransaction()
                .replace(R.id.frame_layout, adDetailFragment, "detailAdFragmentTag")
                .addToBackStack(null)
                .commit();

    }

    @Override
    public void onPositiveClick(int position) {
        adDetailFragment.onPositiveClick(position);
    }

    @Override
    public void onBackPressed() {
        // The checks run in order. An edit or restore returns doRefresh, a favorite change returns
        // the new state as 1 or 0, and otherwise the back stack is popped or the activity closes.
        if (adDetailFragment.getIsEditSuccess() || adDetailFragment.getIsRestoredAd()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("doRefresh", true);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else if (adDetailFragment.getIsFavoriteAction()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("is_favorite", adDetailFragment.getIsFavorite() ? 1 : 0);
            setResult(RESULT_OK,returnIntent);
            finish();
        } else if (fragmentManager.getBackStackEntryCount() > 1) { // Go back to ads list

            String lastFragment = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (lastFragment != null && lastFragment.equals("searchFragmentForm")) {
                setTitle(adDetailFragment.getTitle());
            }
            fragmentManager.popBackStack();

        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent.hasExtra("type") && intent.getStringExtra("type").equals("push_type")) {

            // A push without ad_id loads id 0. The ad is then marked restored, so back asks the
            // caller to refresh.
            int ad_id = intent.getIntExtra("ad_id", 0);
            adDetailFragment.getAd(ad_id);
            adDetailFragment.setIsRestoredAd(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
