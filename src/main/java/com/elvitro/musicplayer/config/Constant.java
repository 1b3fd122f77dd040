/*
 * Declares five string tag constants, each equal to its own name, and an integer debug level.
 */
package com.elvitro.musicplayer.config;

public interface Constant {
    String TAG_FLAG_1 = "TAG_FLAG_1";
    String TAG_FLAG_2 = "TAG_FLAG_2";
    String TAG_FLAG_3 = "TAG_FLAG_3";
    String TAG_FLAG_4 = "TAG_FLAG_4";
    String TAG_FLAG_5 = "TAG_FLAG_5";

    int DEBUG_LEVEL = 10;
}
