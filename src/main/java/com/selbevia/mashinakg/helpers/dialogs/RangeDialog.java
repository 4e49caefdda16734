/*
 * Lets the user type a numeric lower and upper bound for a filter field named by itemObj.key, with
 * the heading supplied by the caller. onCreate fills both text fields with any non-empty "from"
 * and "to" values saved in itemObj.dataStr. Set builds a display title, stores the raw text for
 * the next opening and produces a filter fragment keyed by itemObj.key. clearFilter, used by both
 * Clear and an all-empty Set, resets the item. Either path hands itemObj to the parent fragment's
 * onActivityResult with request code 1 and dismisses the dialog.
 */
package com.selbevia.mashinakg.helpers.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.mashinakg.R;
import com.selbevia.mashinakg.common.SharedData;
import com.selbevia.mashinakg.models.ItemObj;
import com.google.android.material.textfield.TextInputEditText;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RangeDialog extends Dialog {

    private final Activity activity;
    private final Fragment parentFragment;
    private final ItemObj itemObj;
    /**
     * Used as the dialog heading, so one class can serve several numeric fields.
     */
    private final String title;
    private TextInputEditText titleFrom_txt, titleTo_txt;

    public RangeDialog(Activity activity, ItemObj itemObj, Fragment parentFragment, String title) {
        super(activity);
        this.activity = activity;
        this.itemObj = itemObj;
        this.parentFragment = parentFragment;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_range_dialog);

        TextView dialog_title = findViewById(R.id.dialog_title);
        dialog_title.setText(this.title);

        titleFrom_txt = findViewById(R.id.titleFrom_txt);
        titleTo_txt = findViewById(R.id.titleTo_txt);

        // Empty saved strings, which clearFilter writes, are skipped so the fields stay blank.
        if (itemObj.dataStr != null) {
            try {
                JSONObject dataObj = new JSONObject(itemObj.dataStr);
                if (dataObj.has("from")) {
                    if (!dataObj.getString("from").isEmpty()) {
                        titleFrom_txt.setText(dataObj.getString("from"));
                    }
                }
                if (dataObj.has("to")) {
                    if (!dataObj.getString("to").isEmpty()) {
                        titleTo_txt.setText(dataObj.getString("to"));
                    }
                }
            } catch (JSONException ex) {
                // text not in JSON format
            }
        }

        Button clear_btn = findViewById(R.id.clear_btn);
        clear_btn.setOnClickListener(v -> clearFilter());

        Button set_btn = findViewById(R.id.set_btn);
        set_btn.setOnClickListener(v -> {
            try {
                String title = "";
                String titleFromTmp = titleFrom_txt.getText().toString();
                String titleToTmp = titleTo_txt.getText().toString();

                // When both fields are empty, Set behaves exactly like Clear.
                if (titleFromTmp.isEmpty() && titleToTmp.isEmpty()) {
                    clearFilter();
                    return;
                } else if (titleFromTmp.isEmpty() && !titleToTmp.isEmpty()) {
                    // BigInteger normalises the number shown in the title, e.g. "007" becomes
                    // "7". The stored value keeps the raw text.
                    title = (activity.getResources().getString(R.string.to) +
                            " " + new BigInteger(titleTo_txt.getText().toString()));
                } else if (!titleFromTmp.isEmpty() && titleToTmp.isEmpty()) {
                    title = (activity.getResources().getString(R.string.from) +
                            " " + new BigInteger(titleFrom_txt.getText().toString()));
                } else if (!titleFromTmp.isEmpty() && !titleToTmp.isEmpty()) {
                    // With both bounds present, the raw text goes into the title without
                    // BigInteger normalisation, so "007" stays "007".
                    title = (activity.getResources().getString(R.string.from) +
                            " " + titleFrom_txt.getText().toString() + " " +
                            activity.getResources().getString(R.string.to) + " " + titleTo_txt.getText().toString());
                }

                // Each non-empty field adds one bound: ">=" for the from text and "<=" for the to
                // text.
                JSONArray filterArr = new JSONArray();

                if (!titleFrom_txt.getText().toString().isEmpty()) {
                    JSONObject newOpj = new JSONObject();
                    newOpj.put("value", titleFrom_txt.getText());
                    newOpj.put("operator", ">=");
                    filterArr.put(newOpj);
                }
                if (!titleTo_txt.getText().toString().isEmpty()) {
                    JSONObject newOpj = new JSONObject();
                    newOpj.put("value", titleTo_txt.getText().toString());
                    newOpj.put("operator", "<=");
                    filterArr.put(newOpj);
                }

                // Keeps the raw field contents under "from" and "to" so the next onCreate can put
                // them back into the fields.
                JSONObject json = new JSONObject();
                json.put("from", titleFrom_txt.getText());
                json.put("to", titleTo_txt.getText());

                itemObj.title = title;
                itemObj.dataStr = json.toString();
                // At least one bound exists here, because the all-empty case returned earlier. The
                // fragment is therefore always replaced, with itemObj.key quoted as its name and
                // followed by the bounds array.
                if (filterArr.length() > 0)
                    itemObj.filterStr = "\"" + itemObj.key + "\":" + filterArr;

                Intent intent = new Intent();
                intent.putExtra("data", itemObj);
                parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
                dismiss();
            } catch (JSONException e) {
            }
        });
    }

    /**
     * Writes "from" and "to" as empty strings on a copy of the shared empty object. The onCreate
     * restore then leaves both fields blank, and the null filterStr removes the filter in the
     * parent.
     */
    private void clearFilter() {
        try {
            JSONObject data_obj = new JSONObject(SharedData.getEmptyJsonObj().toString());
            data_obj.put("from", "");
            data_obj.put("to", "");

            itemObj.title = "";
            itemObj.dataStr = data_obj.toString();
            itemObj.filterStr = null;
            Intent intent = new Intent();
            intent.putExtra("data", itemObj);
            parentFragment.onActivityResult(1, Activity.RESULT_OK, intent);
            dismiss();
        } catch (JSONException e) {
        }
    }

}
