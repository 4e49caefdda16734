/*
 * Adapts a list of country code items for a spinner, showing each item's id in the closed spinner
 * and its name in the open drop-down list. Both views are inflated fresh from the same layout on
 * every call, and the passed-in convert view is ignored. Rows are read by position from the list
 * kept at construction, so that list must be the one the base adapter holds.
 */
package com.selbevia.mashinakg.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbevia.mashinakg.models.CountryCodeItem;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends ArrayAdapter<CountryCodeItem> {
    Context mContext;
    int mTextViewResourceId;
    ArrayList<CountryCodeItem> mObjects;
    public CustomSpinnerAdapter(Context ctx, int txtViewResourceId, ArrayList<CountryCodeItem> objects) {
        super(ctx, txtViewResourceId, objects);
        mContext = ctx;
        mTextViewResourceId = txtViewResourceId;
        mObjects = objects;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for its layout params and the view is left unattached. The
        // layout's root must be a TextView, or this cast throws.
        TextView dropDownText = (TextView) inflater.inflate(mTextViewResourceId, prnt, false);
        dropDownText.setText((mObjects.get(position)).getName());
        return dropDownText;
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getCustomView(pos, cnvtView, prnt);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView main_text = (TextView) inflater.inflate(mTextViewResourceId, parent, false);
        // The collapsed spinner shows the id, while getDropDownView shows the name for the same
        // position.
        main_text.setText((mObjects.get(position)).getId());
        return main_text;
    }

}
