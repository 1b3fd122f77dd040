/*
 * Sends info and error messages to logcat, under a fixed tag or under a tag the caller passes.
 */
package com.elvitro.xlogger.xlog;

import android.util.Log;

/**
 * 日志输出
 */
public class XLog {

    private static final String TAG = "XLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
