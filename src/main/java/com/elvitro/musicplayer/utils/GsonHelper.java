/*
 * Shares one Gson instance, created when the class loads, among its callers.
 */
package com.elvitro.musicplayer.utils;

import com.google.gson.Gson;

public class GsonHelper {

    private static final Gson sGson = new Gson();

    public static Gson getGson() {
        return sGson;
    }
}
