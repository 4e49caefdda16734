/*
 * Serializable pair of a data string and an int type code.
 */
package com.selbevia.mashinakg.models;

import java.io.Serializable;

public class UserPhoneItem implements Serializable {
    public String data;
    public int type;

    public UserPhoneItem(String data, int type) {
        this.data = data;
        this.type = type;
    }
}
