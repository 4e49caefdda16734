/*
 * Dialog for entering a free-text numeric range for the filter field named by itemObj.key, with
 * from and to text boxes prefilled from itemObj.dataStr. Both buttons rewrite itemObj, pass it to
 * the parent fragment by calling its onActivityResult with request code 1 and RESULT_OK, and
 * dismiss. Set turns each filled box into a >= or <= condition, and Clear stores empty bounds with
 * no filter.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.ItemObj;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RangeDialog extends Dialog {
    private final Activity activity;
    private final ItemObj itemObj;
    private TextInputEditText titleFrom_txt, titleTo_txt;
    private final String title;
    private final Fragment parentFragment;

    public RangeDialog(Activity a, ItemObj itemObj, Fragment fragment, String title) {
        super(a);
        this.activity = a;
        this.itemObj = itemObj;
        this.parentFragment = fragment;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_range_dialog);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        titleFrom_txt = (TextInputEditText) findViewById(R.id.titleFrom_txt);
        titleTo_txt = (TextInputEditText) findViewById(R.id.titleTo_txt);
        if(itemObj.dataStr != null) {
            try {
                JSONObject json = new JSONObject(itemObj.dataStr);
                // Only non-empty stored bounds are copied back, so after Clear both boxes start
                // blank.
                if(json.has("from") && !json.getString("from").isEmpty())
                    titleFrom_txt.setText(json.getString("from"));
                if(json.has("to") && !json.getString("to").isEmpty())
                    titleTo_txt.setText(json.getString("to"));
            } catch (JSONException ignored) { }
        }

        Button btn = findViewById(R.id.clear_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject curJsonObj = SharedData.getEmptyJsonObj();
                    curJsonObj.put("from", "");
                    curJsonObj.put("to", "");
                    itemObj.title = "";
                    itemObj.dataStr = curJsonObj.toString();
                    itemObj.filterStr = null;
                    Intent intent = new Intent();
                    intent.putExtra("data", itemObj);
                    parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                    dismiss();
                } catch (JSONException ignored) { }
            }
        });

        Button setBtn = findViewById(R.id.set_btn);
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String titleStr = "";
                    String titleFromStr = titleFrom_txt.getText().toString();
                    String titleToStr = titleTo_txt.getText().toString();
                    // The title depends on which boxes are filled: only to gives the to label and
                    // the number, only from gives the from label and the number, and both give
                    // both bounds; neither leaves it empty. A single bound passes through
                    // normaliseNumber, so typing 0050 shows 50.
                    if(titleFromStr.isEmpty() && !titleToStr.isEmpty())
                        titleStr = activity.getResources().getString(R.string.to) + " " + normaliseNumber(titleTo_txt.getText().toString());
                    else if(!titleFromStr.isEmpty() && titleToStr.isEmpty())
                        titleStr = activity.getResources().getString(R.string.from) + " " + normaliseNumber(titleFrom_txt.getText().toString());
                    else if(!titleFromStr.isEmpty() && !titleToStr.isEmpty())
                        titleStr = activity.getResources().getString(R.string.from) + " " + titleFrom_txt.getText().toString() + " " + activity.getResources().getString(R.string.to) + " " + titleTo_txt.getText().toString();
                    // Each filled box adds one condition, so from 100 and to 500 give a >=
                    // condition on 100 and a <= condition on 500.
                    JSONArray filterArr = new JSONArray();
                    if (!titleFrom_txt.getText().toString().isEmpty()) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("value", titleFrom_txt.getText());
                        jsonObj.put("operator", ">=");
                        filterArr.put(jsonObj);
                    }
                    if (!titleTo_txt.getText().toString().isEmpty()) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("value", titleTo_txt.getText().toString());
                        jsonObj.put("operator", "<=");
                        filterArr.put(jsonObj);
                    }
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("from", titleFrom_txt.getText());
                    jsonObj.put("to", titleTo_txt.getText());

                    itemObj.title = titleStr;
                    itemObj.dataStr = jsonObj.toString();
                    if (filterArr.length() > 0) {
                        // The condition array is stored under itemObj.key, e.g. "mileage":[...]
                        // when the key is mileage; with both boxes empty, filterStr is null.
                        String curFilter =  "\"" + itemObj.key + "\":" + filterArr;
                        itemObj.filterStr = curFilter;
                    } else {
                        itemObj.filterStr = null;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("data", itemObj);
                    parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                    dismiss();
                } catch (JSONException ignored) { }
            }
        });
    }

    /**
     * Strips leading zeros by round-tripping the text through Integer, so "0050" becomes "50".
     * Text that is not an int, such as "1.5" or a value past Integer.MAX_VALUE, throws
     * NumberFormatException and comes back unchanged.
     */
    private static String normaliseNumber(String text) {
        try {
            return String.valueOf(Integer.valueOf(text));
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
