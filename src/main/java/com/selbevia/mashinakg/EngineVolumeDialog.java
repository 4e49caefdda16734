/*
 * Shows a dialog with two wheels for choosing an engine volume range, and returns the edited
 * ItemObj to the parent fragment. onCreate fills both wheels with a label entry at index 0
 * followed by the values 0.1 to 9.9. It then restores the previous choice from itemObj.dataStr.
 * The clear and apply buttons each rewrite itemObj's title, dataStr and filterStr, pass the item
 * to the fragment's onActivityResult with request code 1 and RESULT_OK, and dismiss the dialog.
 * Apply changes nothing and keeps the dialog open when the lower bound exceeds the upper one.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.ItemObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineVolumeDialog extends Dialog {
    private final Activity activity;
    /**
     * The same object the caller passed in is edited in place by both buttons before being sent
     * back, so the caller's reference sees the new title, dataStr and filterStr too.
     */
    private final ItemObj itemObj;
    private final Fragment parentFragment;

    private String title;
    /**
     * Picker value i of 1 or more stands for i / 10, and value 0 is the label meaning that side of
     * the range has no bound.
     */
    private NumberPicker fromPicker, toPicker;
    /**
     * Kept parallel to the pickers so a picker value can be turned back into its displayed text.
     */
    private ArrayList<String> fromPickerList, toPickerList;
    /**
     * Held so the next range error can cancel the toast still showing instead of queueing another
     * one.
     */
    private Toast toastObj;

    public EngineVolumeDialog(Activity a, ItemObj itemObj, Fragment fragment) {
        super(a);
        this.activity = a;
        this.itemObj = itemObj;
        this.parentFragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_volume);

        ((TextView) findViewById(R.id.dialog_title)).setText(this.activity.getResources().getString(R.string.engine_volume));
        toastObj = null;

        // populate fromPicker list view
        fromPickerList = new ArrayList<>();
        // Index 0 holds the plain "from" label string; apply compares the chosen text against this
        // same resource to detect "no lower bound".
        fromPickerList.add(activity.getResources().getString(R.string.from));
        // Index i holds String.valueOf(i / 10.0f): 1 gives "0.1", 10 gives "1.0", 99 gives "9.9",
        // so the list has 100 entries and a picker value divided by 10 equals the number shown.
        for(int i = 1; i < 100; i++) {
            fromPickerList.add(String.valueOf(i / 10.0f));
        }

        fromPicker = findViewById(R.id.fromPicker);
        fromPicker.setMinValue(0);
        // The maximum is size - 1 (99), because setDisplayedValues needs exactly max - min + 1
        // strings.
        fromPicker.setMaxValue(fromPickerList.size() - 1);
        fromPicker.setDisplayedValues(fromPickerList.toArray(new String[fromPickerList.size()]));
        fromPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // With wrapping on, scrolling past 9.9 comes back round to the label entry.
        fromPicker.setWrapSelectorWheel(true);
        fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        // populate toPicker list view
        toPickerList = new ArrayList<>();
        // Same layout as the from list, with the "to" label at index 0 standing for no upper
        // bound.
        toPickerList.add(activity.getResources().getString(R.string.to));
        for(int i = 1; i < 100; i++) {
            toPickerList.add(String.valueOf(i / 10.0f));
        }

        toPicker = findViewById(R.id.toPicker);
        toPicker.setMinValue(0);
        toPicker.setMaxValue(toPickerList.size() - 1);
        toPicker.setDisplayedValues(toPickerList.toArray(new String[toPickerList.size()]));
        toPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        toPicker.setWrapSelectorWheel(true);
        toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        // set previous values
        if(this.itemObj.dataStr != null) {
            try {
                JSONObject itemJson = new JSONObject(this.itemObj.dataStr);
                int index;
                // Data that holds only the value string is matched by text, and the index stays 0
                // (the label) if no entry equals it. Otherwise fromIndex is read; if neither key
                // exists, getString throws, the catch swallows it, and both wheels keep their
                // default of 0.
                if(!itemJson.has("fromIndex") && itemJson.has("from")) {
                    index = 0;
                    for (int i = 0; i < fromPickerList.size(); i++) {
                        if(fromPickerList.get(i).equals(itemJson.getString("from"))) {
                            index = i;
                        }
                    }
                } else {
                    // getString gives the stored int in text form, e.g. 15 becomes "15", which is
                    // then parsed back to picker value 15 ("1.5").
                    index = Integer.valueOf(itemJson.getString("fromIndex"));
                }

                fromPicker.setValue(index);

                // An exception from here on leaves the from wheel already restored but the to
                // wheel at 0.
                if(!itemJson.has("toIndex") && itemJson.has("to")) {
                    index = 0;
                    for (int i = 0; i < toPickerList.size(); i++) {
                        if(toPickerList.get(i).equals(itemJson.getString("to"))) {
                            index = i;
                        }
                    }
                } else {
                    index = Integer.valueOf(itemJson.getString("toIndex"));
                }

                toPicker.setValue(index);
            } catch (JSONException ignored) {

            }
        }

        // clear button event
        Button clearBtn = findViewById(R.id.clear_btn);
        clearBtn.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // create list data
                    JSONObject jsonObject = SharedData.getEmptyJsonObj();
                    jsonObject.put("fromIndex", 0);
                    jsonObject.put("toIndex", 0);

                    itemObj.title = "";
                    itemObj.dataStr = jsonObject.toString();
                    itemObj.filterStr = null;

                    // send intent data to fragment and close dialog
                    Intent intent = new Intent();
                    intent.putExtra("data", itemObj);
                    // The fragment's onActivityResult is called directly, not through the
                    // activity, so request code 1 here is what the fragment receives.
                    parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                    dismiss();
                } catch (JSONException ignored) {

                }
            }
        });

        // accept button event
        Button applyBtn = findViewById(R.id.set_btn);
        applyBtn.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Value 25 gives 2.5, matching its label "2.5". Value 0 would give 0.0, but
                    // the label checks below send that case elsewhere before any comparison.
                    float fromVal = fromPicker.getValue() / 10.0f;
                    float toVal = toPicker.getValue() / 10.0f;
                    String fromValStr = fromPickerList.get(fromPicker.getValue());
                    String toValStr = toPickerList.get(toPicker.getValue());

                    String txtData = "";
                    JSONObject jsonObject = new JSONObject();
                    // Four cases by which wheels still show their labels: neither bound chosen
                    // leaves txtData and the JSON empty; one chosen bound writes only that key;
                    // both chosen are compared first.
                    if (fromValStr.equals(activity.getResources().getString(R.string.from)) &&
                            toValStr.equals(activity.getResources().getString(R.string.to))) {
                    } else if (fromValStr.equals(activity.getResources().getString(R.string.from)) &&
                            !toValStr.equals(activity.getResources().getString(R.string.to))) {
                        txtData = activity.getResources().getString(R.string.to) + " " + toValStr;
                        jsonObject.put("to", toValStr);
                    } else if (!fromValStr.equals(activity.getResources().getString(R.string.from)) &&
                            toValStr.equals(activity.getResources().getString(R.string.to))) {
                        txtData = activity.getResources().getString(R.string.from) + " " + fromValStr;
                        jsonObject.put("from", fromValStr);
                    } else {
                        // From 3.0 and to 2.0 is rejected with a toast and an early return,
                        // leaving itemObj untouched and the dialog open; equal values such as 2.0
                        // and 2.0 are accepted.
                        if(fromVal > toVal) {
                            if (toastObj != null) {
                                toastObj.cancel();
                            }

                            toastObj = Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.first_val_cannot_more_second), Toast.LENGTH_LONG);
                            toastObj.show();
                            return;
                        } else {
                            // For example "<from label> 1.5 <to label> 3.0", which becomes both
                            // the item title and the "name" field.
                            txtData = activity.getResources().getString(R.string.from) + " " + fromValStr + " " + activity.getResources().getString(R.string.to) + " " + toValStr;
                            jsonObject.put("from", fromValStr);
                            jsonObject.put("to", toValStr);
                        }
                    }

                    // create filter data
                    JSONArray engine_volume = new JSONArray();
                    if (jsonObject.has("from")) {
                        JSONObject obj1 = new JSONObject();
                        obj1.put("value", fromValStr);
                        obj1.put("operator", ">=");
                        engine_volume.put(obj1);
                    }

                    if (jsonObject.has("to")) {
                        JSONObject obj1 = new JSONObject();
                        obj1.put("value", toValStr);
                        obj1.put("operator", "<=");
                        engine_volume.put(obj1);
                    }

                    // This is a bare key and array fragment without surrounding braces; with only
                    // a lower bound of 1.5 the array holds one object whose value is "1.5" and
                    // whose operator is ">=".
                    String filter = "\"engine_volume\":" + engine_volume;

                    // create list data
                    jsonObject.put("fromIndex", fromPicker.getValue());
                    jsonObject.put("toIndex", toPicker.getValue());
                    jsonObject.put("name", txtData);

                    itemObj.title = txtData;
                    itemObj.dataStr = jsonObject.toString();
                    // When no bound is chosen, filterStr is set to null to remove the filter.
                    if (engine_volume.length() > 0) {
                        itemObj.filterStr = filter;
                    } else {
                        itemObj.filterStr = null;
                    }

                    // send intent data to fragment and close dialog
                    Intent intent = new Intent();
                    intent.putExtra("data", itemObj);
                    parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                    dismiss();
                } catch (JSONException ignored) {

                }
            }
        });
    }
}
