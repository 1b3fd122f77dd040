package com.priterex.replaykit.interfaces;

/**
 * Every step of a recording, from initialise to saving the preview.
 */
public interface IRecordingListener {
    void onInitialiseSuccess();

    void onInitialiseFailed(String message);

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingAvailable(String filePath);

    void onRecordingFailed(String message);

    void onPreviewSaveSuccess();

    void onPreviewSaveFailed(String message);
}
