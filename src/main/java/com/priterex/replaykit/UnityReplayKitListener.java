/*
 * Turns each recording listener event into a Unity message sent to the game object named below,
 * with the event as the method name and a single string argument. Events without data send an
 * empty string, the share result sends "true" or "false", and a null initialise or recording error
 * is replaced before sending.
 */
package com.priterex.replaykit;

import android.util.Log;

import com.elvitro.xlogger.xlog.XLog;
import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IReplayKitListener;

public class UnityReplayKitListener implements IReplayKitListener {
    private final String TAG = "UnityReplayKitListener";
    /**
     * Must match the name of the Unity game object that defines these receiving methods, or the
     * messages reach nothing.
     */
    final static String NativeGameObjectName = "ReplayKitInternal";

    @Override
    public void onPreviewOpened() {
        SendMessage("OnReplayKitPreviewOpened", "");
    }

    @Override
    public void onPreviewClosed() {
        SendMessage("OnReplayKitPreviewClosed", "");
    }

    @Override
    public void onPreviewShared(boolean success) {
        SendMessage("OnReplayKitPreviewShared", success ? "true" : "false");
    }

    @Override
    public void onInitialiseSuccess() {
        SendMessage("OnReplayKitInitialiseSuccess", "");
    }

    @Override
    public void onInitialiseFailed(String errorMessage) {
        // A null message is sent as an empty string.
        String message = errorMessage != null ? errorMessage : "";
        SendMessage("OnReplayKitInitialiseFailed", message);
    }

    @Override
    public void onRecordingStarted() {
        SendMessage("OnReplayKitRecordingStarted", "");
    }

    @Override
    public void onRecordingAvailable(String filePath) {
        XLog.e("xcrash:",  " filepath ==" + filePath);
        SendMessage("OnReplayKitRecordingAvailable", filePath);
    }

    @Override
    public void onRecordingStopped() {
        SendMessage("OnReplayKitRecordingStopped", "");
    }

    @Override
    public void onRecordingFailed(String errorMessage) {
        // A null message is sent as "Unknown Error".
        String message = errorMessage!= null ? errorMessage : "Unknown Error";
        SendMessage("OnReplayKitRecordingFailed", message);
    }

    @Override
    public void onPreviewSaveSuccess() {
        SendMessage("OnReplayKitPreviewSaveSuccess", "");
    }

    @Override
    public void onPreviewSaveFailed(String errorMessage) {
        SendMessage("OnReplayKitPreviewSaveFailed", errorMessage);
    }

    // Action to send message to native gameobject
    private void SendMessage(String methodName, String message) {
        Log.d(TAG, "[Method : " + methodName + "] [Message : " + message + "]");
        // Unity calls the method of this name on the named game object, passing the message as its
        // only argument.
        UnityPlayer.UnitySendMessage(NativeGameObjectName, methodName, message);
    }
}
