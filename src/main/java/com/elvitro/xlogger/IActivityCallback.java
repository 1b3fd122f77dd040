/*
 * Receives the Activity and Message that MainThreadTools.UITherahEvent delivers on the UI thread.
 */
package com.elvitro.xlogger;

import android.app.Activity;
import android.os.Message;

public interface IActivityCallback {
    void onCallback(Activity currentActivity, Message msg);
}
