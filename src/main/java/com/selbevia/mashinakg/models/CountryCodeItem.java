package com.selbevia.mashinakg.models;

/**
 * A phone country code: name is the list text (e.g. "+996 Kyrgyzstan"), id the dial code ("+996").
 */
public class CountryCodeItem {
    private final String name;
    private final String id;

    public CountryCodeItem(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
