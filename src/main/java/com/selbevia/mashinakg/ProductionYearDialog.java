/*
 * Dialog for choosing a production-year range with two NumberPickers. Index 0 of each shows a from
 * or to label, and index k above it shows year 1949 + k, up to the current year. onCreate builds
 * both lists, then restores the pickers from itemObj.dataStr. Both buttons write the result into
 * the shared itemObj (title, dataStr and filterStr), hand it to the parent fragment by calling its
 * onActivityResult with request code 1 and RESULT_OK, and close the dialog. Clear resets both
 * indexes to 0, and Set builds a year filter from the chosen ends.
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

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductionYearDialog extends Dialog {
    private final Activity activity;
    private NumberPicker fromPicker, toPicker;
    private final ItemObj itemObj;
    private ArrayList<String> fromPickerList, toPickerList;
    private String title, mode;
    private final Fragment parentFragment;
    private String data;
    private Toast toastObj;

    public ProductionYearDialog(Activity a, ItemObj itemObj, Fragment fragment) {
        super(a);
        this.activity = a;
        this.itemObj = itemObj;
        this.parentFragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine_volume);
        ((TextView) findViewById(R.id.dialog_title)).setText(activity.getResources().getString(R.string.year_from_to));
        toastObj = null;

        // The year list runs from 1950 through the current calendar year and only grows at its
        // end, so index k keeps meaning year 1949 + k.
        int endyear = Calendar.getInstance().get(Calendar.YEAR);
        int startyear = 1950;

        fromPickerList = new ArrayList<>();
        fromPickerList.add(activity.getResources().getString(R.string.from));
        for (int i = startyear; i <= endyear; i++) {
            fromPickerList.add(String.valueOf(i));
        }
        fromPicker = findViewById(R.id.fromPicker);
        fromPicker.setMinValue(0);
        fromPicker.setMaxValue(fromPickerList.size() - 1);
        // Displayed values replace the numeric labels, so picker value k shows
        // fromPickerList.get(k).
        fromPicker.setDisplayedValues(fromPickerList.toArray(new String[fromPickerList.size()]));
        fromPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fromPicker.setWrapSelectorWheel(true);

        fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        toPickerList = new ArrayList<>();
        toPickerList.add(activity.getResources().getString(R.string.to));
        for (int i = startyear; i <= endyear; i++) {
            toPickerList.add(String.valueOf(i));
        }

        toPicker = findViewById(R.id.toPicker);
        toPicker.setMinValue(0);
        toPicker.setMaxValue(toPickerList.size() - 1);
        toPicker.setDisplayedValues(toPickerList.toArray(new String[toPickerList.size()]));
        toPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                String tmpStr = String.valueOf(value);
                if (value == 1949) {
                    tmpStr = activity.getResources().getString(R.string.to);
                }
                return tmpStr;
            }
        };
        toPicker.setFormatter(formatter);
        toPicker.setWrapSelectorWheel(true);

        toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            }
        });
        if (itemObj.dataStr != null) {
            try {
                JSONObject curJsonObj = new JSONObject(itemObj.dataStr);
                int fromYear = 0, toYear = 0;
                // A stored fromIndex takes priority; otherwise the from year is matched against
                // the list text, e.g. from "2005" selects index 56. JSON with neither key makes
                // getString throw, which ends restoring at that point.
                if (!curJsonObj.has("fromIndex") && curJsonObj.has("from")) {
                    for (int i = 0; i < fromPickerList.size(); i++) {
                        if (fromPickerList.get(i).equals(curJsonObj.getString("from"))) {
                            fromYear = i;
                        }
                    }
                } else
                    fromYear = Integer.valueOf(curJsonObj.getString("fromIndex"));
                fromPicker.setValue(fromYear);

                // Same rule for the upper end: toIndex first, else a match on the to year text. A
                // year that matches nothing leaves index 0, the to label.
                if (!curJsonObj.has("toIndex") && curJsonObj.has("to")) {
                    for (int i = 0; i < toPickerList.size(); i++) {
                        if (toPickerList.get(i).equals(curJsonObj.getString("to"))) {
                            toYear = i;
                        }
                    }
                } else
                    toYear = Integer.valueOf(curJsonObj.getString("toIndex"));
                toPicker.setValue(toYear);
            } catch (JSONException ignored) {
            }
        }

        Button btn = findViewById(R.id.clear_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject curJsonObj = SharedData.getEmptyJsonObj();
                    // Indexes of 0 select the from and to labels, so reopening the dialog shows no
                    // range; a null filterStr means no year condition.
                    curJsonObj.put("fromIndex", 0);
                    curJsonObj.put("toIndex", 0);
                    itemObj.title = "";
                    itemObj.dataStr = curJsonObj.toString();
                    itemObj.filterStr = null;
                    Intent intent = new Intent();
                    intent.putExtra("data", itemObj);
                    // The result reaches the fragment through a direct call to its
                    // onActivityResult, so the fragment passed in must be non-null and must handle
                    // request code 1.
                    parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                    dismiss();
                } catch (JSONException ignored) {
                }
            }
        });

        Button setBtn = findViewById(R.id.set_btn);
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String titleStr = "", curFilter = "";
                    int curFromIndex = fromPicker.getValue();
                    int curToIndex = toPicker.getValue();
                    String curFromValue = fromPickerList.get(curFromIndex);
                    String curToValue = toPickerList.get(curToIndex);

                    JSONObject curJsonObj = new JSONObject();

                    // Four cases, by which ends are still on their labels. Neither chosen leaves
                    // the title empty and adds no from or to key. One chosen gives a title like
                    // the to label followed by 2010. Both chosen require the from index to be no
                    // greater than the to index.
                    if (curFromValue.equals(activity.getResources().getString(R.string.from)) && curToValue.equals(activity.getResources().getString(R.string.to))) {
                    } else if (curFromValue.equals(activity.getResources().getString(R.string.from)) && !curToValue.equals(activity.getResources().getString(R.string.to))) {
                        titleStr = activity.getResources().getString(R.string.to) + " " + curToValue;
                        curJsonObj.put("to", curToValue);
                    } else if (!curFromValue.equals(activity.getResources().getString(R.string.from)) && curToValue.equals(activity.getResources().getString(R.string.to))) {
                        titleStr = activity.getResources().getString(R.string.from) + " " + curFromValue;
                        curJsonObj.put("from", curFromValue);
                    } else if (!curFromValue.equals(activity.getResources().getString(R.string.from)) && !curToValue.equals(activity.getResources().getString(R.string.to))) {
                        // An inverted range, e.g. from 2015 (index 66) with to 2010 (index 61),
                        // returns before any result is sent, so the dialog stays open and itemObj
                        // is unchanged.
                        if (curFromIndex > curToIndex) {
                            if (toastObj != null) {
                                toastObj.cancel();
                            }
                            return;
                        }
                        titleStr = activity.getResources().getString(R.string.from) + " " + curFromValue + " " + activity.getResources().getString(R.string.to) + " " + curToValue;
                        curJsonObj.put("from", curFromValue);
                        curJsonObj.put("to", curToValue);
                    }
                    JSONArray filterArr = new JSONArray();

                    // Each chosen end becomes one condition: from 2005 to 2010 gives one entry
                    // with value 2005 and operator >= and one with value 2010 and operator <=.
                    if (curJsonObj.has("from")) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("value", Integer.valueOf(curFromValue));
                        jsonObj.put("operator", ">=");
                        filterArr.put(jsonObj);
                    }
                    if (curJsonObj.has("to")) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("value", Integer.valueOf(curToValue));
                        jsonObj.put("operator", "<=");
                        filterArr.put(jsonObj);
                    }

                    // dataStr keeps the picker indexes and the display name alongside from and to,
                    // so the next onCreate can restore the pickers by index.
                    curJsonObj.put("fromIndex", curFromIndex);
                    curJsonObj.put("toIndex", curToIndex);
                    curJsonObj.put("name", titleStr);
                    itemObj.title = titleStr;
                    itemObj.dataStr = curJsonObj.toString();

                    if (filterArr.length() > 0) {
                        // filterStr is the quoted key year followed by a colon and the condition
                        // array; with no end chosen it is null instead.
                        curFilter = "\"year\":" + filterArr;
                        itemObj.filterStr = curFilter;
                    } else {
                        itemObj.filterStr = null;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("data", itemObj);
                    parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                    dismiss();
                } catch (JSONException ignored) {
                }
            }
        });
    }

    /**
     * Parses with the default locale's NumberFormat from position 0 and returns true only when the
     * parse consumed the whole string; "2010" gives true, while "2010a" stops at index 4 and gives
     * false.
     */
    public static boolean isNumeric(String str) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);

        formatter.parse(str, pos);
        return str.length() == pos.getIndex();
    }
}
