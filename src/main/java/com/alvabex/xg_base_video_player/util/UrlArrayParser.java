/*
 * Copies a JSON array of URLs into a String array of the same length and order.
 */
package com.alvabex.xg_base_video_player.util;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Dart's list of URLs.
 */
public class UrlArrayParser {

    public static String[] parse(JSONArray urls) throws JSONException {
        String[] parsed = new String[urls.length()];
        for (int i = 0; i < urls.length(); i++) {
            // Reads each entry by index with getString, which coerces non-string values to text
            // where it can.
            parsed[i] = urls.getString(i);
        }
        return parsed;
    }
}
