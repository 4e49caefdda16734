/*
 * Adapts an ordered map of SearchItem rows to a search list, choosing each row's layout from its
 * type and reporting user input through an AdapterCallback. setData must supply the map before the
 * list asks for its count, and setCallback must be called before any switch or keyword row is
 * used, since both call it. Position n means the nth value in the map's iteration order. Switch
 * and keyword rows report a string made of the quoted key, a colon and a JSON object holding value
 * and operator, together with the key and the raw value.
 */
package com.selbevia.mashinakg;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.selbevia.mashinakg.models.SearchItem;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends ArrayAdapter<SearchItem> {

    /**
     * Called with the query fragment, the field key and the raw value each time a switch flips or
     * a keyword is committed.
     */
    public interface AdapterCallback {
        void itemPressed(String paramStr, String keyStr, String value);
    }

    /**
     * Overwritten on every getView call, so the listeners read the key from the view's tag instead
     * of from this field.
     */
    private SearchItem curSearchItem;

    private LinkedHashMap<String, SearchItem> list;
    public void setData(LinkedHashMap<String, SearchItem> list) {
        this.list = list;
    }

    /**
     * Counts rows from the map, not from the ArrayAdapter's own storage, which this class never
     * fills.
     */
    public int getCount() {
        return this.list.size();
    }
    private final Context context;

    @Override
    public boolean areAllItemsEnabled() { return true; }

    /**
     * Disabled items cannot be tapped; the map's values are copied to an array to reach the given
     * position.
     */
    @Override
    public boolean isEnabled(int position) {
        SearchItem item = (SearchItem)list.values().toArray()[position];
        return item.isEnabled;
    }

    private AdapterCallback callback;

    /**
     * search_switch_list is only the resource handed to ArrayAdapter; getView inflates its own
     * layout for each type.
     */
    public SearchAdapter(Activity context) {
        super(context, R.layout.search_switch_list);
        this.context = context;
        list = null;
    }

    /**
     * Inflates a fresh row on every call without reusing convertView. Types 0 and 12 show title
     * and description, 1 shows a switch, 2 shows an empty row, and 11 shows a keyword field.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        curSearchItem = (SearchItem) list.values().toArray()[position];

        View rowView;
        switch (curSearchItem.type) {
            case 0:
                rowView = inflater.inflate(R.layout.search_list, parent, false);
                TextView titleTxtView = (TextView) rowView.findViewById(R.id.title_txt);
                titleTxtView.setText(curSearchItem.title);

                TextView descriptionTxtView = (TextView) rowView.findViewById(R.id.description_txt);
                descriptionTxtView.setText(curSearchItem.description);
                break;
            case 1:
                rowView = inflater.inflate(R.layout.search_switch_list, parent, false);
                TextView titleTxtSwView = (TextView) rowView.findViewById(R.id.title_txt);
                titleTxtSwView.setText(curSearchItem.title);

                Switch toggle = (Switch) rowView.findViewById(R.id.switchToggle);
                toggle.setTag(curSearchItem.key);
                // The stored state is applied before the listener is attached, so restoring "1" as
                // checked does not report a change.
                toggle.setChecked(false);
                if (curSearchItem.dataStr != null && curSearchItem.dataStr.equals("1"))
                    toggle.setChecked(true);

                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            String jSONStr = new String();
                            JSONObject jsonObj = new JSONObject();
                            // video_url uses inverted values: checked sends value "" and unchecked
                            // sends "1", both with operator "!=". Every other key sends "1" or "0"
                            // with "=". For example, switching blur on yields the quoted key blur,
                            // a colon, and an object with value "1" and operator "=".
                            if (buttonView.getTag().toString().equals("video_url")) {
                                String value = isChecked?"":"1";
                                jsonObj.put("value", value);
                                jsonObj.put("operator", "!=");
                            } else {
                                String value = isChecked?"1":"0";
                                jsonObj.put("value", value);
                                jsonObj.put("operator", "=");
                            }
                            jSONStr = "\"" + buttonView.getTag().toString() + "\":" + jsonObj.toString();
                            // The raw value is "1" or "0" from the switch state, even for
                            // video_url.
                            callback.itemPressed(jSONStr,buttonView.getTag().toString(), isChecked ? "1" : "0");
                        } catch (JSONException ignored) {}
                    }
                });
                break;
            case 2:
                rowView = inflater.inflate(R.layout.search_empty_list, parent, false);
                break;
            case 11:
                rowView = inflater.inflate(R.layout.search_keyword_list, parent, false);

                final TextView keywordTxtView = (TextView) rowView.findViewById(R.id.title_txt);
                keywordTxtView.setHint(curSearchItem.title);
                // The tag holds the key, but the keyword listeners always report under the fixed
                // key search.
                keywordTxtView.setTag(curSearchItem.key);
                keywordTxtView.setText(curSearchItem.dataStr);
                keywordTxtView.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {}
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });
                keywordTxtView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Done hides the keyboard and commits the text; other IME actions return
                        // false and keep their default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, 0);
                            delegateChangeComplete(v.getText().toString());
                            handled = true;
                        }
                        return handled;
                    }
                });
                keywordTxtView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Losing focus also commits the current text, so the value is reported
                        // even without Done.
                        if (!hasFocus) {
                            delegateChangeComplete(((TextView) view).getText().toString());
                        }
                    }
                });
                break;
            case 12:
                rowView = inflater.inflate(R.layout.search_list, parent, false);
                TextView keywordtitleView = (TextView) rowView.findViewById(R.id.title_txt);
                keywordtitleView.setText(curSearchItem.title);

                TextView keyworddescriptionView = (TextView) rowView.findViewById(R.id.description_txt);
                keyworddescriptionView.setText(curSearchItem.description);
                break;
            default:
                rowView = null;
                break;
        }

        // Disabled rows are dimmed after they are built.
        if (!curSearchItem.isEnabled) {
            rowView.setAlpha(0.5f);
        }

        // A hidden item replaces the row just built with a blank layout, so hidden takes
        // precedence over the dimming.
        if (curSearchItem.hidden) {
            rowView = inflater.inflate(R.layout.blank_layout, parent, false);
        }

        return rowView;
    }

    /**
     * Wraps the text as the quoted key search, a colon, and an object with the keyword as value
     * and operator "="; for example, typing audi sends value "audi" with key search.
     */
    private void delegateChangeComplete(String keyword) {
        try {
            String jSONStr = new String();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("value", keyword);
            jsonObj.put("operator", "=");
            jSONStr = "\"search\":" + jsonObj.toString();
            callback.itemPressed(jSONStr, "search", keyword);
        } catch (JSONException ignored) {}
    }

    public void setCallback(AdapterCallback _callback) {
        callback = _callback;
    }

}
