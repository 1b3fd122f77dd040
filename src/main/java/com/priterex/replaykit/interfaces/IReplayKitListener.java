package com.priterex.replaykit.interfaces;

/**
 * The recording steps plus the preview screen's.
 */
public interface IReplayKitListener extends IRecordingListener {
    void onPreviewOpened();

    void onPreviewClosed();

    void onPreviewShared(boolean success);
}
