/*
 * Shows an engine-volume range picker and writes the chosen bounds back into the shared ItemObj.
 * onCreate builds two wheels, each with a label entry at index 0 followed by volumes 0.1 to 9.9,
 * and restores the previous choice from itemObj.dataStr. The Clear and Set buttons each rewrite
 * itemObj's title, dataStr and filterStr. They then pass itemObj to the parent fragment's
 * onActivityResult with request code 1 and dismiss the dialog. The picker positions stored in
 * dataStr are what the next opening reads back.
 */
package com.selbevia.mashinakg.helpers.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.ItemObj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineVolumeDialog extends Dialog {

    /**
     * Supplies the label strings and the context for toasts.
     */
    private final Activity activity;
    /**
     * Receives the result directly through onActivityResult rather than through an activity
     * result.
     */
    private final Fragment parentFragment;
    /**
     * Edited in place and then sent back, so the caller's object and the intent extra carry the
     * same data.
     */
    private final ItemObj itemObj;
    private NumberPicker fromPicker, toPicker;
    /**
     * Keeps the last error toast so a repeated invalid Set cancels it before showing a new one
     * instead of stacking messages.
     */
    private Toast toastObj;

    public EngineVolumeDialog(Activity activity, ItemObj itemObj, Fragment parentFragment) {
        super(activity);
        this.activity = activity;
        this.itemObj = itemObj;
        this.parentFragment = parentFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_volume);

        TextView dialog_title = findViewById(R.id.dialog_title);
        dialog_title.setText(activity.getResources().getString(R.string.engine_volume));

        toastObj = null;

        final List<String> fromPickerList = new ArrayList<>();
        fromPickerList.add(activity.getResources().getString(R.string.from));
        // Index 0 is the "from" label and index i shows i/10, so index 1 shows "0.1", index 25
        // shows "2.5" and index 99 shows "9.9".
        for (int i = 1; i < 100; i++) {
            fromPickerList.add(String.valueOf(i / 10f));
        }
        fromPicker = findViewById(R.id.fromPicker);
        fromPicker.setMinValue(0);
        // The maximum is size minus one (99), so the picker value is always a valid index into
        // fromPickerList.
        fromPicker.setMaxValue(fromPickerList.size() - 1);
        fromPicker.setDisplayedValues(fromPickerList.toArray(new String[0]));
        fromPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fromPicker.setWrapSelectorWheel(true);
        // The listener does nothing, because values are only read when Set is pressed.
        fromPicker.setOnValueChangedListener((numberPicker, i, i1) -> {
        });

        // Built the same way as the from list, so the same index means the same volume on both
        // wheels and indices can be compared directly.
        final List<String> toPickerList = new ArrayList<>();
        toPickerList.add(activity.getResources().getString(R.string.to));
        for (int i = 1; i < 100; i++) {
            toPickerList.add(String.valueOf(i / 10f));
        }
        toPicker = findViewById(R.id.toPicker);
        toPicker.setMinValue(0);
        toPicker.setMaxValue(toPickerList.size() - 1);
        toPicker.setDisplayedValues(toPickerList.toArray(new String[0]));
        toPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        toPicker.setWrapSelectorWheel(true);
        toPicker.setOnValueChangedListener((numberPicker, i, i1) -> {
        });

        if (itemObj.dataStr != null) {
            try {
                JSONObject dataObj = new JSONObject(itemObj.dataStr);
                int fromIndex = 0;

                // A saved index takes priority. Data holding only "from" is matched by its
                // displayed text, where the last match wins and no match leaves index 0. If
                // neither key is present, getString("fromIndex") throws JSONException, which skips
                // the rest of the restore.
                if (dataObj.has("fromIndex") || !dataObj.has("from"))
                    fromIndex = Integer.valueOf(dataObj.getString("fromIndex"));
                else
                    for (int i = 0; i < fromPickerList.size(); i++) {
                        if (fromPickerList.get(i).equals(dataObj.getString("from")))
                            fromIndex = i;
                    }

                fromPicker.setValue(fromIndex);

                int toIndex = 0;

                // Uses the same rules as the from side. If this step throws, the from wheel has
                // already been restored.
                if (dataObj.has("toIndex") || !dataObj.has("to"))
                    toIndex = Integer.valueOf(dataObj.getString("toIndex"));
                else
                    for (int i = 0; i < toPickerList.size(); i++) {
                        if (toPickerList.get(i).equals(dataObj.getString("to")))
                            toIndex = i;
                    }

                toPicker.setValue(toIndex);
            } catch (JSONException ex) {
                // text not in JSON format
            }
        }


        Button clear_btn = findViewById(R.id.clear_btn);
        // Resets both positions to the label entry, starting from a copy of the shared empty
        // object. The null filterStr tells the parent that no engine-volume filter applies.
        clear_btn.setOnClickListener(v -> {
            try {
                JSONObject data_obj = new JSONObject(SharedData.getEmptyJsonObj().toString());
                data_obj.put("fromIndex", 0);
                data_obj.put("toIndex", 0);

                itemObj.title = "";
                itemObj.dataStr = data_obj.toString();
                itemObj.filterStr = null;
                Intent intent = new Intent();
                intent.putExtra("data", itemObj);
                parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                dismiss();
            } catch (JSONException e) {
            }
        });


        Button set_btn = findViewById(R.id.set_btn);
        set_btn.setOnClickListener(v -> {
            try {
                // Dividing the index by ten gives the shown volume, so index 25 becomes 2.5. The
                // label index gives 0, but the label case is handled by the string checks below.
                float selectedFrom = ((float) fromPicker.getValue() / 10);
                float selectedTo = ((float) toPicker.getValue() / 10);
                String selectedFromStr = fromPickerList.get(fromPicker.getValue());
                String selectedToStr = toPickerList.get(toPicker.getValue());

                String title = "";
                JSONObject json = new JSONObject();

                // There are four cases: both wheels on their labels (no bound, empty title), only
                // "to" chosen, only "from" chosen, or both chosen.
                if (!(selectedFromStr.equals(activity.getResources().getString(R.string.from)) &&
                        selectedToStr.equals(activity.getResources().getString(R.string.to)))) {

                    if (selectedFromStr.equals(activity.getResources().getString(R.string.from)) &&
                            !selectedToStr.equals(activity.getResources().getString(R.string.to))) {
                        title = (activity.getResources().getString(R.string.to) + " " + selectedToStr);
                        json.put("to", selectedToStr);
                    } else if (!selectedFromStr.equals(activity.getResources().getString(R.string.from)) &&
                            selectedToStr.equals(activity.getResources().getString(R.string.to))) {
                        title = (activity.getResources().getString(R.string.from) + " " + selectedFromStr);
                        json.put("from", selectedFromStr);
                    } else if (!selectedFromStr.equals(activity.getResources().getString(R.string.from)) &&
                            !selectedToStr.equals(activity.getResources().getString(R.string.to))) {
                        // When from is larger than to, for example 3.0 and 1.5, the toast is shown
                        // and the handler returns with the dialog still open and itemObj
                        // unchanged.
                        if (selectedFrom > selectedTo) {
                            if (toastObj != null) toastObj.cancel();
                            toastObj = Toast.makeText(activity.getApplicationContext(),
                                    (activity.getResources().getString(R.string.first_val_cannot_more_second)),
                                    Toast.LENGTH_LONG);
                            toastObj.show();
                            return;
                        }
                        title = (activity.getResources().getString(R.string.from) + " " + selectedFromStr + " "
                                + activity.getResources().getString(R.string.to) + " " + selectedToStr);
                        json.put("from", selectedFromStr);
                        json.put("to", selectedToStr);
                    }
                }

                // Each chosen bound becomes an entry with the displayed text as its value, such as
                // "2.5", paired with ">=" for from or "<=" for to.
                JSONArray filterArr = new JSONArray();
                if (json.has("from")) {
                    JSONObject newOpj = new JSONObject();
                    newOpj.put("value", selectedFromStr);
                    newOpj.put("operator", ">=");
                    filterArr.put(newOpj);
                }
                if (json.has("to")) {
                    JSONObject newOpj = new JSONObject();
                    newOpj.put("value", selectedToStr);
                    newOpj.put("operator", "<=");
                    filterArr.put(newOpj);
                }
                // This is a key-and-value fragment, not a full JSON object. Choosing from 1.5 to
                // 3.0 gives "engine_volume" followed by an array whose first entry is "1.5" with
                // ">=" and whose second is "3.0" with "<=".
                String filterStr = "\"engine_volume\":" + filterArr;

                // Both indices are always stored, even when neither bound is chosen, so the
                // restore path in onCreate can take its index branch.
                json.put("fromIndex", fromPicker.getValue());
                json.put("toIndex", toPicker.getValue());
                json.put("name", title);

                itemObj.title = title;
                itemObj.dataStr = json.toString();
                // With no entries, filterStr is set to null to remove the filter.
                if (filterArr.length() > 0) itemObj.filterStr = filterStr;
                else itemObj.filterStr = null;

                Intent intent = new Intent();
                intent.putExtra("data", itemObj);
                parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                dismiss();
            } catch (JSONException e) {
            }
        });

    }
}
