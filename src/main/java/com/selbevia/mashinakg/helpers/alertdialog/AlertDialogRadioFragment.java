package com.selbevia.mashinakg.helpers.alertdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same dialog as AlertDialogRadio, but the chosen index goes to the target fragment instead of the
 * host activity.
 */
public class AlertDialogRadioFragment extends DialogFragment {
    AlertDialog curDialog;

    /* The target fragment of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface AlertPositiveListener {
        void onPositiveClick(int position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle bundle = this.getArguments();
        // Uses the same argument keys and parsing rules as AlertDialogRadio.
        int selectedPosition = bundle.getInt("position");
        String title = bundle.getString("title");
        String list = bundle.getString("list");
        String[] listArr = null;
        try {
            JSONArray jsonArr = new JSONArray(list);
            listArr = new String[jsonArr.length()];
            for (int l = 0; l < jsonArr.length(); l++) {
                listArr[l] = ((JSONObject) jsonArr.get(l)).getString("name");
            }
        } catch (JSONException e) {

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // The target fragment must be set and must implement AlertPositiveListener. Otherwise the
        // click throws.
        builder.setSingleChoiceItems(listArr, selectedPosition, (dialog, which) -> {
            ((AlertPositiveListener) getTargetFragment()).onPositiveClick(which);
            curDialog.dismiss();
        });

        curDialog = builder.create();
        // Create the AlertDialog object and return it
        return curDialog;
    }
}
