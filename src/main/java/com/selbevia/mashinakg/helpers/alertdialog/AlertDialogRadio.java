package com.selbevia.mashinakg.helpers.alertdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-choice list dialog. Picking an item reports its index to the host activity and closes the
 * dialog at once, so there is no separate OK button.
 */
public class AlertDialogRadio extends DialogFragment {
    // Use this instance of the interface to deliver action events
    AlertPositiveListener alertPositiveListener;
    AlertDialog curDialog;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface AlertPositiveListener {
        void onPositiveClick(int position);
    }

    // Override the Fragment.onAttach() method to instantiate the AlertPositiveListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the AlertPositiveListener so we can send events to the host
            alertPositiveListener = (AlertPositiveListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity + " must implement AlertPositiveListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Bundle bundle = this.getArguments();
        // Arguments must hold "position" (the preselected index, -1 for none), "title" and "list",
        // a JSON array of objects that each have a "name".
        int selectedPosition = bundle.getInt("position");
        String title = bundle.getString("title");
        String list = bundle.getString("list");
        String[] listArr = null;
        try {
            // If "list" fails to parse, listArr stays null. If an element has no "name", that slot
            // and all later ones stay null.
            JSONArray jsonArr = new JSONArray(list);
            listArr = new String[jsonArr.length()];
            for (int l = 0; l < jsonArr.length(); l++) {
                listArr[l] = ((JSONObject) jsonArr.get(l)).getString("name");
            }
        } catch (JSONException e) {

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setSingleChoiceItems(listArr, selectedPosition, (dialog, which) -> {
            alertPositiveListener.onPositiveClick(which);
            // curDialog is assigned in onCreateDialog, before the dialog can show, so it is set by
            // the time a click arrives.
            curDialog.dismiss();
        });

        curDialog = builder.create();
        // Create the AlertDialog object and return it
        return curDialog;
    }
}
