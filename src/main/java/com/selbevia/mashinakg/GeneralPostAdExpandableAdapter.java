/*
 * Feeds an ExpandableListView from a list of JSON group objects and a map from each group object
 * to its child objects. Group rows show "name" and an icon drawable looked up by name; child rows
 * show the child's "name". Group 0 always reports zero children, so it never expands into rows
 * whatever the map holds. The adapter keeps the caller's list and map, so the caller fills them
 * and then calls notifyDataSetChanged.
 */
package com.selbevia.mashinakg;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralPostAdExpandableAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<JSONObject> listDataGroup;
    /**
     * Keys are the group JSONObject instances themselves; JSONObject does not override equals or
     * hashCode, so lookups succeed only with the same objects held in listDataGroup.
     */
    private final HashMap<JSONObject, List<JSONObject>> listDataChild;

    public GeneralPostAdExpandableAdapter(Context context,
                                       List<JSONObject> listDataGroup, HashMap<JSONObject, List<JSONObject>> listChildData) {
        this.context = context;
        this.listDataGroup = listDataGroup;
        this.listDataChild = listChildData;
    }

    @Override
    public JSONObject getChild(int groupPosititon, int childPosititon) {
        // Every group except 0 needs a map entry; a group without one has no list to read from.
        return this.listDataChild.get(this.listDataGroup.get(groupPosititon)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        JSONObject childObj = (JSONObject) getChild(groupPosition, childPosition);
        String childText  = "";
        try {
            // A child without "name" shows empty text instead of failing.
            childText = childObj.getString("name");
        } catch (JSONException e) {}

        // A recycled row is reused as-is and only its text is replaced.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.content_groupchild_item, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.title_txt);
        txtListChild.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group 0 is treated as childless so that expanding it can act on its own.
        if ( groupPosition == 0 ) {
            return 0;
        }
        return this.listDataChild.get(this.listDataGroup.get(groupPosition)).size();
    }

    @Override
    public JSONObject getGroup(int groupPosition) {
        return this.listDataGroup.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.listDataGroup.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        JSONObject groupObj = (JSONObject) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.content_groupicon_item, null);
        }

        // A group without "icon" makes get throw; the catch then leaves the icon cleared but keeps
        // the name already set.
        try {
            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.title_txt);
            // optString yields an empty string when "name" is missing.
            lblListHeader.setText(groupObj.optString("name"));
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img_ico);
            // Cleared first so a recycled row does not keep the previous group's icon.
            imageView.setImageDrawable(null);

            // For example, icon "car" resolves to drawable menu_car. getIdentifier returns 0 for
            // an unknown name, and then the icon is left empty.
            String ico = "@drawable/menu_" + groupObj.get("icon");
            int imageResource = context.getResources().getIdentifier(ico, null, context.getPackageName());
            if (imageResource != 0) {
                Drawable ico_d = context.getResources().getDrawable(imageResource);
                imageView.setImageDrawable(ico_d);
            }
        } catch (JSONException e) {}
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // All children are selectable, which lets the activity's child click listener fire.
        return true;
    }
}
