package com.selbevia.mashinakg.libs;

/**
 * Flag that the older post and edit screens read to ignore taps while a photo picker is open.
 * Nothing sets it, so it stays false.
 */
public class ImagePicker {
    public static boolean isActive;
}
