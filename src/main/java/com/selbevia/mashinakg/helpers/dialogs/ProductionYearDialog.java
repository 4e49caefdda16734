/*
 * Shows a production-year range picker and writes the chosen years back into the shared ItemObj,
 * reusing the engine-volume layout. Each wheel has a label entry at index 0 followed by every year
 * from 1950 to the current calendar year. onCreate restores the previous positions from
 * itemObj.dataStr. Clear or Set rewrites itemObj's title, dataStr and filterStr, passes itemObj to
 * the parent fragment's onActivityResult with request code 1, and dismisses the dialog.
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
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductionYearDialog extends Dialog {

    private final Activity activity;
    private final Fragment parentFragment;
    private final ItemObj itemObj;
    private NumberPicker fromPicker, toPicker;
    private Toast toastObj;

    public ProductionYearDialog(Activity activity, ItemObj itemObj, Fragment parentFragment) {
        super(activity);
        this.activity = activity;
        this.itemObj = itemObj;
        this.parentFragment = parentFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the engine-volume layout, because it has the same title, two pickers and two
        // buttons.
        setContentView(R.layout.activity_engine_volume);

        TextView dialog_title = findViewById(R.id.dialog_title);
        dialog_title.setText(activity.getResources().getString(R.string.year_from_to));

        // Cleared on each create so a toast reference from an earlier showing is not reused.
        toastObj = null;

        // The upper end of the list grows with the device clock, so the wheels gain an entry each
        // new year.
        final int year = Calendar.getInstance().get(Calendar.YEAR);

        final List<String> fromPickerList = new ArrayList<>();
        fromPickerList.add(activity.getResources().getString(R.string.from));
        // Index i shows the year 1949 + i, so index 1 is 1950 and index 51 is 2000. Comparing
        // indices therefore compares years.
        for (int i = 1950; i <= year; i++) {
            fromPickerList.add(String.valueOf(i));
        }
        fromPicker = findViewById(R.id.fromPicker);
        fromPicker.setMinValue(0);
        // The maximum is size minus one, so the picker value can be used directly as a list index.
        fromPicker.setMaxValue(fromPickerList.size() - 1);
        fromPicker.setDisplayedValues(fromPickerList.toArray(new String[0]));
        fromPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fromPicker.setWrapSelectorWheel(true);
        fromPicker.setOnValueChangedListener((numberPicker, i, i1) -> {
        });

        // Has the same shape as the from list, which keeps the indices of both wheels aligned.
        final List<String> toPickerList = new ArrayList<>();
        toPickerList.add(activity.getResources().getString(R.string.to));
        for (int i = 1950; i <= year; i++) {
            toPickerList.add(String.valueOf(i));
        }
        toPicker = findViewById(R.id.toPicker);
        toPicker.setMinValue(0);
        toPicker.setMaxValue(toPickerList.size() - 1);
        toPicker.setDisplayedValues(toPickerList.toArray(new String[0]));
        toPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        toPicker.setFormatter(value -> {
            String text = String.valueOf(value);
            return value == 1949 ? activity.getResources().getString(R.string.to) : text;
        });
        toPicker.setWrapSelectorWheel(true);
        toPicker.setOnValueChangedListener((numberPicker, i, i1) -> {
        });

        if (itemObj.dataStr != null) {
            try {
                JSONObject dataObj = new JSONObject(itemObj.dataStr);
                int fromIndex = 0;

                // A saved index takes priority. Data holding only "from" is matched by year text,
                // and no match leaves index 0. If neither key is present, getString("fromIndex")
                // throws JSONException, which skips the rest of the restore.
                if (dataObj.has("fromIndex") || !dataObj.has("from"))
                    fromIndex = Integer.valueOf(dataObj.getString("fromIndex"));
                else
                    for (int i = 0; i < fromPickerList.size(); i++) {
                        if (fromPickerList.get(i).equals(dataObj.getString("from")))
                            fromIndex = i;
                    }

                fromPicker.setValue(fromIndex);

                int toIndex = 0;

                // Uses the same rules as the from side. If this step fails, the from wheel keeps
                // its restored value.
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
        // Resets both positions to the label entry on a copy of the shared empty object. The null
        // filterStr removes the year filter in the parent.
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
                // These are list indices, not years. Because the lists are aligned, "from > to"
                // below means the earlier-listed year was chosen as the upper bound.
                int selectedFrom = fromPicker.getValue();
                int selectedTo = toPicker.getValue();
                String selectedFromStr = fromPickerList.get(selectedFrom);
                String selectedToStr = toPickerList.get(selectedTo);

                String title = "";
                JSONObject json = new JSONObject();

                // There are four cases: both wheels on their labels (no bound), only "to" chosen,
                // only "from" chosen, or both chosen.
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
                        // When from is after to, for example 2005 and 1990, this cancels any toast
                        // left showing and returns, leaving itemObj unchanged and the dialog open.
                        if (selectedFrom > selectedTo) {
                            if (toastObj != null)
                                toastObj.cancel();
                            return;
                        }
                        title = (activity.getResources().getString(R.string.from) + " " + selectedFromStr + " "
                                + activity.getResources().getString(R.string.to) + " " + selectedToStr);
                        json.put("from", selectedFromStr);
                        json.put("to", selectedToStr);
                    }
                }

                JSONArray filterArr = new JSONArray();
                if (json.has("from")) {
                    JSONObject newOpj = new JSONObject();
                    // Filter values are stored as integers, such as 1990, while dataStr keeps the
                    // year text. The label strings can never reach this point, because a key is
                    // only set for a real year.
                    newOpj.put("value", Integer.valueOf(selectedFromStr));
                    newOpj.put("operator", ">=");
                    filterArr.put(newOpj);
                }
                if (json.has("to")) {
                    JSONObject newOpj = new JSONObject();
                    newOpj.put("value", Integer.valueOf(selectedToStr));
                    newOpj.put("operator", "<=");
                    filterArr.put(newOpj);
                }

                // Both indices are always written so that the next onCreate can restore the wheels
                // by position.
                json.put("fromIndex", fromPicker.getValue());
                json.put("toIndex", toPicker.getValue());
                json.put("name", title);

                itemObj.title = title;
                itemObj.dataStr = json.toString();
                // filterStr is replaced only when at least one bound exists; otherwise it is set
                // to null to remove the filter.
                if (filterArr.length() > 0) {
                    // Choosing from 1990 to 2005 gives "year" followed by an array of a ">=" entry
                    // with 1990 and a "<=" entry with 2005.
                    String filterStr = "\"year\":" + filterArr;
                    itemObj.filterStr = filterStr;
                } else {
                    itemObj.filterStr = null;
                }

                Intent intent = new Intent();
                intent.putExtra("data", itemObj);
                parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                dismiss();
            } catch (JSONException e) {
            }
        });

    }
}
