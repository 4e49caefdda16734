/*
 * Hosts AdDetailFragment in frame_layout and forwards radio-dialog choices to it. On back it
 * finishes with a result when the fragment reports an edit, a restored ad or a favorite change;
 * otherwise it pops nested fragments, and it finishes once only the detail fragment is left.
 */
package com.selbevia.mashinakg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.FragmentManager;

import com.selbevia.mashinakg.helpers.alertdialog.AlertDialogRadioFragment;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

public class AdDetailActivity extends RootActivity implements AlertDialogRadioFragment.AlertPositiveListener {

    private AdDetailFragment adDetailFragment;
    private final String DETAIL_AD_FRAGMENT_TAG = "detailAdFragmentTag";
    private FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            LayoutInflater inflater = getLayoutInflater();
            // The Iconics factory is set before super.onCreate because AppCompat installs its own
            // inflater factory there and an inflater accepts a factory only once.
            LayoutInflaterCompat.setFactory(inflater, new IconicsLayoutInflater(getDelegate()));
            super.onCreate(savedInstanceState);
            setFragmentViewWithBackButton();

            if (savedInstanceState != null) {
                // After recreation the fragment manager has restored the fragment, so it is found
                // by tag instead of adding a second copy.
                adDetailFragment = (AdDetailFragment) fragmentManager.findFragmentByTag(DETAIL_AD_FRAGMENT_TAG);
            } else {
            adDetailFragment = AdDetailFragment.newInstance();

            // The first fragment is itself put on the back stack, so a count of 1 means only the
            // detail screen is showing.
            fragmentManager.beginTransaction().replace(R.id.frame_layout, adDetailFragment, DETAIL_AD_FRAGMENT_TAG).addToBackStack(null).commit();
            }
        }

    @Override
    public void onPositiveClick(int position) {
        adDetailFragment.onPositiveClick(position);
    }

    @Override
    public void onBackPressed() {

        // An edit or restore takes priority over a favorite change; the caller gets
        // doRefresh=true, or else is_favorite as 1 or 0.
        if (adDetailFragment.getIsEditSuccess() || adDetailFragment.getIsRestoredAd()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("doRefresh", true);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (adDetailFragment.getIsFavoriteAction()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("is_favorite", adDetailFragment.getIsFavorite() ? 1 : 0);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (fragmentManager.getBackStackEntryCount() > 1) {
            // When the top entry is the search form, the title is reset to the fragment's own
            // title before popping back to it.
            if( fragmentManager.getBackStackEntryAt(
                    fragmentManager.getBackStackEntryCount() - 1
            ).getName() != null && fragmentManager.getBackStackEntryAt(
                    fragmentManager.getBackStackEntryCount() - 1
            ).getName().equals("searchFragmentForm")) {
                setTitle(adDetailFragment.getTitle());
            }

            fragmentManager.popBackStack();
        } else {
            // Finishing instead of popping the last entry avoids leaving an empty frame.
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
