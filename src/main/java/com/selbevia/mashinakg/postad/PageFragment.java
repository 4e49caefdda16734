/*
 * Base for the pages of the post-ad form: each page supplies a title and can check its rows with
 * one shared rule. isValidToSubmit walks the rows in map order. It stops at the first required,
 * visible row that is unfilled, marks it, scrolls to it, shows a toast and, inside PostAdActivity,
 * reports a missing-field event.
 */
package com.selbevia.mashinakg.postad;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.adapters.RecycleItemObjHashListAdapter;
import com.selbevia.mashinakg.analytics.events.post_listing.PostListingErrorType;
import com.selbevia.mashinakg.common.Constants;
import com.selbevia.mashinakg.common.Utilities;
import com.selbevia.mashinakg.models.ItemObj;
import com.selbevia.mashinakg.postad.presentation.post_ad.PostAdViewModel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class PageFragment extends Fragment {
  public abstract String getTitle();

  /**
   * The list position is counted from the map iteration order, so the adapter must draw rows in
   * the same order as the map.
   */
  protected boolean isValidToSubmit
          (
                  LinkedHashMap<String,ItemObj> items,
                  RecyclerView recyclerView,
                  RecycleItemObjHashListAdapter adapter,
                  Activity activity,
                  JSONObject obj,
                  int mileage
          ){

    int adapterPosition = 0;
    // An empty map never passes.
    if(items.size() < 1)
      return false;

    for(Map.Entry<String, ItemObj> map : items.entrySet()) {
      ItemObj item = map.getValue();
      if(item.isRequired && !item.isHidden){
        // Unfilled means no selection (index below 0), or an inputType 5 text of "0" or "0.".
        if(item.selectedIndex < 0 || (item.inputType == 5 && (item.dataStr.equals("0.") || item.dataStr.equals("0")) )){
          // The analytics event is sent only when the host is PostAdActivity; the on-screen error
          // is shown in every case.
          if(getActivity() instanceof PostAdActivity){
            PostAdViewModel pvm = new ViewModelProvider(getActivity()).get(PostAdViewModel.class);
            pvm.sendFailedFlowEvent(
                    obj,
                    PostListingErrorType.MISSING_REQUIRED_FIELD,
                    mileage,
                    null,
                    getResources().getString(R.string.field_not_filled) + " " + item.hint
            );
          }

          item.valStatus = "error";
          adapter.notifyItemChanged(adapterPosition);
          String err = getResources().getString(R.string.field_not_filled) + "\n\"" + item.hint + "\"";
          Utilities.showToastMsg(activity, err);
          recyclerView.scrollToPosition(adapterPosition);

          return false;
        }

        // A required input row that passes gets its error marker cleared and is redrawn.
        if(Arrays.asList(Constants.INPUT_FIELD_TYPES).contains(item.type)){
          item.valStatus = "normal";
          adapter.notifyItemChanged(adapterPosition);
        }
      }

      // Counted for every entry, hidden or optional, to keep it matching the row position.
      adapterPosition += 1;
    }

    return true;
  }
}
