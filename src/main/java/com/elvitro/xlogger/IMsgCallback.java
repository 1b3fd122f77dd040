/*
 * Receives crash summaries from CrashHandler as message, level and text.
 */
package com.elvitro.xlogger;

public interface IMsgCallback {
    void onCallback(String method, int level, String value);
}
