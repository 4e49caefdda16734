/*
 * Holds a single title string, empty by default; the constructor sets nothing.
 */
package com.selbevia.mashinakg.models;

public class SelectLocationSlot {

    public String title = "";

    public SelectLocationSlot() {

    }
}
