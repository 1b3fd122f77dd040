/*
 * Routes player debug and error messages, with a throwable's stack trace where one is given, to
 * logcat under one fixed tag.
 */
package com.elvitro.musicplayer.utils;

import android.util.Log;

/**
 * 播放器日志
 */
public class LogUtil {

    private static final String TAG = "MusicPlayer";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
