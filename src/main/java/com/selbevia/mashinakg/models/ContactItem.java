package com.selbevia.mashinakg.models;

import com.mikepenz.iconics.typeface.IIcon;

import org.json.JSONObject;

/**
 * One row of a dealer's contacts. type: 100 phone (data holds the number and messenger flags),
 * 101 link, 102 address (data may hold the coordinates), 103 opening hours (dataStr, dataStr2).
 * icon may be null.
 */
public class ContactItem {
    public int type;
    public IIcon icon;
    public String title;
    public JSONObject data;
    public String dataStr;
    public String dataStr2;

    public ContactItem(JSONObject data, IIcon icon, int type) {
        this.data = data;
        this.icon = icon;
        this.type = type;
    }

    public ContactItem(String title, IIcon icon, int type) {
        this.title = title;
        this.icon = icon;
        this.type = type;
    }
}
