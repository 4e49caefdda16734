/*
 * Describes one form field as a Serializable bag of public values: labels, a type code, a key,
 * enabled and required flags, a selected index, and optional data, filter and display settings.
 * The three constructors set the core values and differ only in whether they also set rowPosition
 * or dataStr. Every other field keeps its initializer until it is assigned. clone builds a copy
 * field by field, so a new field must also be copied there or clones will carry its default.
 */
package com.selbevia.mashinakg.models;

import java.io.Serializable;

public class ItemObj implements Serializable {
    public String hint;
    public String title;
    public int type;
    public int inputType = 0;
    public String key;
    public boolean isEnabled;
    public int selectedIndex;
    public boolean isRequired;
    public String dataStr = null;
    public String filterStr = null;
    public String selectedData = null;
    public int rowPosition = 0;
    public String jsonkey = null;
    public String subkey = null;
    public boolean isHidden = false;
    public String anyChoiceStr = "";
    public boolean isShowClearIcon = false;
    public boolean isShowArrowIcon = false;
    public boolean isSkipSearch = false;
    public String valStatus = "normal";
    /**
     * Stays null until assigned, unlike the int fields that default to 0.
     */
    public Integer adapterPosition = null;

    /**
     * Marked transient, so it is left out when the object is serialized and is null after
     * deserialization.
     */
    public transient Object obj = null;

    public String defaultTitle;


    public ItemObj(String hint, String title, int type, String key, boolean isEnabled, boolean isRequired, int selectedIndex) {
        this.hint = hint;
        this.title = title;
        this.type = type;
        this.key = key;
        this.isEnabled = isEnabled;
        this.selectedIndex = selectedIndex;
        this.isRequired = isRequired;
    }

    public ItemObj(String hint, String title, int type, String key, boolean isEnabled, boolean isRequired, int selectedIndex, int rowPosition) {
        this.hint = hint;
        this.title = title;
        this.type = type;
        this.key = key;
        this.isEnabled = isEnabled;
        this.selectedIndex = selectedIndex;
        this.isRequired = isRequired;
        this.rowPosition = rowPosition;
    }

    public ItemObj(String hint, String title, int type, String key, boolean isEnabled, boolean isRequired, int selectedIndex, String dataStr) {
        this.hint = hint;
        this.title = title;
        this.type = type;
        this.key = key;
        this.isEnabled = isEnabled;
        this.selectedIndex = selectedIndex;
        this.isRequired = isRequired;
        this.dataStr = dataStr;
    }

    @Override
    public ItemObj clone() {
        ItemObj item = new ItemObj(this.hint, this.title, this.type, this.key, this.isEnabled, this.isRequired, this.selectedIndex);
        item.jsonkey = this.jsonkey;
        item.subkey = this.subkey;
        item.isHidden = this.isHidden;
        item.valStatus = this.valStatus;
        item.dataStr = this.dataStr;
        item.selectedData = this.selectedData;
        item.rowPosition = this.rowPosition;
        item.anyChoiceStr = this.anyChoiceStr;
        item.adapterPosition = this.adapterPosition;
        item.obj = this.obj;
        item.inputType = this.inputType;
        item.isShowClearIcon = this.isShowClearIcon;
        item.isShowArrowIcon = this.isShowArrowIcon;
        item.filterStr = this.filterStr;
        item.isSkipSearch = this.isSkipSearch;
        item.defaultTitle = this.defaultTitle;
        return item;
    }
}
