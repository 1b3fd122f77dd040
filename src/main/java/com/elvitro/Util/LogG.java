/*
 * Sends debug messages to logcat under one fixed tag.
 */
package com.elvitro.Util;

import android.util.Log;

/**
 * 调试日志
 */
public class LogG {

    private static final String TAG = "LogG";

    public static void dv(String msg) {
        Log.d(TAG, msg);
    }
}
