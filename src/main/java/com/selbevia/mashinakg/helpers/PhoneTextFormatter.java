/*
 * Formats phone input in an EditText against a pattern string as the user types. In the pattern,
 * '9' marks a free position and every other character is a literal that gets inserted. The
 * constructor limits the input length to the pattern's length, and onTextChanged inserts missing
 * literals whenever the text no longer fits the pattern.
 */
package com.selbevia.mashinakg.helpers;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class PhoneTextFormatter implements TextWatcher {

    private final EditText mEditText;
    private final String mPattern;

    public PhoneTextFormatter(EditText editText, String pattern) {
        mEditText = editText;
        mPattern = pattern;
        int maxLength = pattern.length();
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        StringBuilder stringBuilder = new StringBuilder(s);
        String regex = "^0";
        // matches needs the whole text to fit, so only a text of exactly "0" is cleared.
        if (stringBuilder.toString().matches(regex)) {
            mEditText.setText("");
        }
        if (count > 0) {
            // Literals are inserted only after the following character is typed, because the check
            // skips the last position. With pattern "+996 999", typing "1" passes; typing "12"
            // fails at index 0 and becomes "+12".
            if (!isValid(stringBuilder.toString())) {
                for (int i = 0; i < stringBuilder.length() - 1; i++) {
                    try {
                        char mChar = mPattern.charAt(i);
                        if (mChar != '9' && mChar != stringBuilder.charAt(i)) {
                            stringBuilder.insert(i, mChar);
                        }
                    } catch (
                            StringIndexOutOfBoundsException ignored) {
                        mEditText.setText("");
                    }
                }
                mEditText.setText(stringBuilder);
                // Puts the cursor at the end after the text is rewritten.
                mEditText.setSelection(mEditText.getText().length());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Checks every position except the last against the pattern's literals. '9' positions accept
     * any character.
     */
    private boolean isValid(String text) {
        for (int i = 0; i < text.length() - 1; i++) {
            char mChar = mPattern.charAt(i);
            if (mChar != '9' && mChar != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
