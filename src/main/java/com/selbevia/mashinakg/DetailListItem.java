/*
 * Hosts the ad detail fragment and turns its outcome into this activity's result when the user
 * goes back. onCreate reuses the restored fragment after recreation, or adds a new one under a
 * fixed tag. Dialog choices are forwarded to the fragment. onBackPressed reports an edit, a
 * favourite change or a restored ad, and otherwise walks the fragment back stack.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.LayoutInflaterCompat;

import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.selbevia.mashinakg.base.BaseActivity;
import com.selbevia.mashinakg.ads.AdDetailFragment;
import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadio;

public class DetailListItem extends BaseActivity implements AlertDialogRadio.AlertPositiveListener {
    private final String DETAIL_AD_FRAGMENT_TAG = "detailAdFragmentTag";
    private AdDetailFragment adDetailFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A LayoutInflater accepts only one factory, so the Iconics factory is installed before
        // super.onCreate can install its own.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setFragmentViewWithBackButton();
        // After recreation the fragment manager has already restored the fragment; finding it by
        // tag avoids adding a second copy.
        if (savedInstanceState != null) {
            adDetailFragment = (AdDetailFragment) fragmentManager.findFragmentByTag(DETAIL_AD_FRAGMENT_TAG);
        }
        if (adDetailFragment == null) {
            adDetailFragment = AdDetailFragment.newInstance();
            // The transaction is added to the back stack, so the detail fragment itself counts as
            // one entry in onBackPressed.
            fragmentManager.beginTransaction()
                            .replace(R.id.frame_layout, adDetailFragment, DETAIL_AD_FRAGMENT_TAG)
                            .addToBackStack(null)
                            .commit();
        }
    }

    @Override
    public void onPositiveClick(int position) {
        adDetailFragment.onPositiveClick(position);
    }

    @Override
    public void onBackPressed() {
        // The checks run in order: edit success first, then a favourite change (is_favorite 1 or
        // 0), then a restored ad (doRefresh true).
        if(adDetailFragment.getIsEditSuccess()) {
            setResult(RESULT_OK);
            finish();
        } else if(adDetailFragment.getIsFavoriteAction()) {
            int isFavorite = (adDetailFragment.getIsFavorite() ? 1 : 0);
            Intent intent = new Intent();
            intent.putExtra("is_favorite", isFavorite);
            setResult(RESULT_OK, intent);
            finish();
        } else if(adDetailFragment.getIsRestoredAd()) {
            Intent intent = new Intent();
            intent.putExtra("doRefresh", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // More than one entry means another fragment sits above the detail fragment; popping
            // returns to it. Otherwise the activity closes.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
