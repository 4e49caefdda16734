/*
 * Wraps one fixed layout in a bottom sheet and leaves the content to the caller, who fills in the
 * inflated view through CallbackClass.
 */
package com.selbevia.mashinakg.helpers.bottomsheet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selbevia.mashinakg.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Read only in onCreateView.
     */
    private CallbackClass callback;

    public interface CallbackClass {
        void bottomSheetDone(View view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_sheet_dialog, container, false);
        // The callback, when set, gets the inflated view before the title is set. A "title"
        // argument must be present before the sheet is shown.
        if (callback != null) {
            callback.bottomSheetDone(view);
        }
        Bundle bundle = this.getArguments();
        String title = bundle.getString("title");
        TextView title_txt = view.findViewById(R.id.title_txt);
        title_txt.setText(title);
        return view;
    }

    /**
     * Must be set before the view is created; a callback set later is never called.
     */
    public void setCallback(CallbackClass callback) {
        this.callback = callback;
    }
}
