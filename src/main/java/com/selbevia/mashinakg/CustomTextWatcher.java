/*
 * Formats a number typed into an EditText with space-separated thousands and reports it as the
 * mileage value through PostAdAdapter.AdapterCallback after every non-empty change. The formatted
 * value is only passed to the callback; it is not written back into the field here.
 */
package com.selbevia.mashinakg;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CustomTextWatcher implements TextWatcher {
    private EditText editText;
    private PostAdAdapter.AdapterCallback callback;
    private String from;

    // Constructor
    public CustomTextWatcher(EditText e, PostAdAdapter.AdapterCallback adapterCallback) {
        editText = e;
        callback = adapterCallback;
    }

    public void afterTextChanged(Editable s) {
        String value = s.toString();
        if (value != null && !value.equals("")) {
            try {
                // Whitespace, including earlier separators, is stripped before parsing. With a
                // comma-grouping default locale, "12 3456" becomes 123456, then "123,456", then
                // "123 456". Text that fails to parse is passed on with its whitespace removed.
                value = value.replaceAll("\\s","");
                value = String.format("%,d", Long.valueOf(value));
                value = value.replace(',', ' ');
            } catch ( NumberFormatException nfe ) {}

            // Empty text reports nothing.
            callback.itemPressed("mileage", value);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
