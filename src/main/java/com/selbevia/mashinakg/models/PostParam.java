/*
 * Serializable pair of a string key and an arbitrary data value.
 */
package com.selbevia.mashinakg.models;

import java.io.Serializable;

public class PostParam implements Serializable {
    public String key;
    public Object data;


    public PostParam(String key, Object data) {
        this.key = key;
        this.data = data;
    }
}
