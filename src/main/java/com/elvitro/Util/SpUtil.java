/*
 * Wraps a private SharedPreferences file of the given name with int get and put. Each getInstance
 * call builds a new wrapper, and put saves in the background with apply.
 */
package com.elvitro.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvitro.music.IMusicApplication;

/**
 * SharedPreferences 工具类
 */
public class SpUtil {

    private final SharedPreferences mSp;

    private SpUtil(String name) {
        // Needs IMusicApplication.onCreate to have set the instance first, or this call has
        // nothing to fetch preferences from.
        mSp = IMusicApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SpUtil getInstance(String name) {
        return new SpUtil(name);
    }

    public int getInt(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    public void put(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }
}
