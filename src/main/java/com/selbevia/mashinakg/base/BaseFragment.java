/*
 * Fragment base class that takes the host's Application as SharedData when created. It offers
 * public limit and offset counters, starting at 20 and 0, for subclasses, and lets them detect
 * when a list nears its end.
 */
package com.selbevia.mashinakg.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.common.SharedData;

public class BaseFragment extends Fragment {

    public int curQueryLimit = 20;
    public int curQueryOffset = 0;
    public SharedData app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (SharedData) getActivity().getApplication();
    }

    // True when one of the last six items is fully visible, used to trigger loading the next page
    public boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if(recyclerView.getAdapter().getItemCount() != 0){
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            // With 30 items the threshold is 24, so this returns true once position 24 or later is
            // fully visible. NO_POSITION keeps a list that is not laid out from counting, and with
            // fewer than six items any visible position passes.
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= (recyclerView.getAdapter().getItemCount()-6))
                return true;
        }
        return false;
    }

}
