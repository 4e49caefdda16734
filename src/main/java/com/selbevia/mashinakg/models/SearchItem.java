package com.selbevia.mashinakg.models;

import java.io.Serializable;

/**
 * One row of the older post, edit and search forms (the older twin of ItemObj). pageTitle titles
 * the screen that picks the row's value; description shows the chosen value. Passed between
 * screens as the "item" extra, so it is Serializable.
 */
public class SearchItem implements Serializable {
    public String pageTitle;
    public String title;
    public String description;
    public int type;
    public String key;
    public boolean isEnabled;
    public int selectedIndex;
    public boolean isRequired;
    public int selectedSegment;
    public boolean hidden;
    public String dataStr;
    public String extraDataStr;
    public String hiddenDescription;
    public String selectedData;
    public String anyChoiceStr = "";
    public String valStatus = "normal";

    public SearchItem(String pageTitle, String title, String description, int type, String key, boolean isEnabled, int selectedIndex, boolean isRequired) {
        this.pageTitle = pageTitle;
        this.title = title;
        this.description = description;
        this.type = type;
        this.key = key;
        this.isEnabled = isEnabled;
        this.selectedIndex = selectedIndex;
        this.isRequired = isRequired;
    }
}
