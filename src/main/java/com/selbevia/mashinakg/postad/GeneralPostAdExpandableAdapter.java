/*
 * Backs an ExpandableListView from two structures the caller owns: an ordered list of group JSON
 * objects and a map from each group object to its child objects. The constructor keeps the
 * caller's references, so the caller can fill them later and call notifyDataSetChanged. Group rows
 * show "name" plus an icon resolved from "icon", and child rows show "name". Group 0 always
 * reports no children.
 */
package com.selbevia.mashinakg.postad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbevia.mashinakg.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralPostAdExpandableAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * Keyed by JSONObject instance, since JSONObject does not override equals, so lookups only
     * work with the very objects stored in listDataGroup.
     */
    private final HashMap<JSONObject, List<JSONObject>> listDataChild;
    private final List<JSONObject> listDataGroup;

    public GeneralPostAdExpandableAdapter(Context context, List<JSONObject> listDataGroup,
                                          HashMap<JSONObject, List<JSONObject>> listDataChild) {
        this.context = context;
        this.listDataGroup = listDataGroup;
        this.listDataChild = listDataChild;
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosititon) {
        // Goes from the group position to the group object and then to that object's child list;
        // every group other than position 0 needs an entry in the map.
        return this.listDataChild.get(this.listDataGroup.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        JSONObject object = getChild(groupPosition, childPosition);
        // An item without "name" is shown with an empty title.
        String headerTitle = "";
        try {
            headerTitle = object.getString("name");
        } catch (JSONException ignored) {
        }
        // Recycled rows are reused and only their title is rewritten; a new row is inflated
        // without a parent.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.content_groupchild_item, null);
        }
        ((TextView) convertView.findViewById(R.id.title_txt)).setText(headerTitle);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The first group opens the form directly and never shows children
        if (groupPosition == 0)
            return 0;
        else {
            // Same lookup as getChild, so the group at this position must be a key in the map.
            return this.listDataChild.get(this.listDataGroup.get(groupPosition)).size();
        }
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        JSONObject object = getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.content_groupicon_item, null);
        }
        try {
            ((TextView) convertView.findViewById(R.id.title_txt)).setText(object.getString("name"));

            ImageView imgIcon = convertView.findViewById(R.id.img_ico);
            // An "icon" of "car" gives "@drawable/menu_car", which getIdentifier resolves to a
            // resource id in this package.
            String iconPath = "@drawable/menu_" + object.get("icon");
            int icon = context.getResources().getIdentifier(iconPath, null, context.getPackageName());
            imgIcon.setImageDrawable(context.getResources().getDrawable(icon));

        } catch (JSONException ignored) {
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for the list's child click listener to fire.
        return true;
    }

}
