/*
 * Hosts a SearchFormFragment built from the "type_id" extra (default 1) and the "filterQueryStr"
 * extra, and closes when back is pressed on that first form.
 */
package com.selbevia.mashinakg.search;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.base.BaseActivity;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

public class SearchFormActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setFragmentViewWithBackButton();

        setTitle(getResources().getString(R.string.search_results));
        Intent intent = getIntent();
        String filterQueryStr = intent.getStringExtra("filterQueryStr");
        SearchFormFragment searchFormFragment = SearchFormFragment.newInstance(intent.getIntExtra("type_id", 1), filterQueryStr);
        // Adding the first form to the back stack makes the entry count 1, which onBackPressed
        // uses as its floor.
        fragmentManager.beginTransaction()
                .replace(R.id.frame_layout, searchFormFragment, "searchFragmentForm")
                .addToBackStack("searchFragmentForm")
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Only entries above the first form are popped; at one entry the activity finishes, so the
        // frame is never left empty.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }
}
