package com.selbevia.mashinakg.helpers;

/**
 * Decodes Base64 text in either alphabet ("+/" or the URL-safe "-_"), with or without "="
 * padding, such as the payload part of a login token.
 */
public class Base64 {

    public static byte[] decodeFast(String s) {
        return android.util.Base64.decode(s.replace('-', '+').replace('_', '/'), android.util.Base64.DEFAULT);
    }
}
