/*
 * Receives the outcome of asking for screen capture: the grant's result Intent, or a message on
 * denial.
 */
package com.priterex.replaykit.interfaces;

import android.content.Intent;

public interface IScreenRecorderPermissionRequestCallback {
    void onScreenRecordingPermissionGranted(Intent data);

    void onScreenRecordingPermissionDenied(String message);
}
