/*
 * Drives one screen recording by starting and binding ScreenRecordingService and handing it the
 * capture settings. startRecording stores the microphone, quality, bitrate, size and
 * capture-intent values in fields and then binds. When the connection arrives, onServiceConnected
 * builds a timestamped .mp4 path in the recordings folder and calls the service's startRecording
 * with those stored values. The service reports back through this class's
 * IServiceTaskStatusListener methods, and onServiceTaskEnded reads the final path and unbinds.
 * mService is the shared state: it is non-null from connection until unbind or disconnect, and
 * isRecording, stopRecording and recordCallback all depend on it.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.screenrecoder.Utils;
import com.priterex.replaykit.utils.Helper;

import java.io.File;

public class ScreenRecorderController implements IServiceTaskStatusListener {

    private final String TAG = "RecorderController";

    private Context mContext;
    private IRecordingListener mListener;
    private ScreenRecordingService mService;
    private String mRecordingPath;

    /**
     * These settings are held between startRecording and onServiceConnected, because binding is
     * asynchronous and the service is only reachable once the connection callback runs.
     */
    private boolean mIsMicEnabled;
    private int mPreferredQuality;
    private float mBitRateFactor;
    private int mWidth;
    private int mHeight;

    private boolean mPrioritiseAppAudioWhenUsingMicrophone;

    /**
     * Result Intent from the screen-capture consent dialog; the service turns it into a
     * MediaProjection, paired with RESULT_OK.
     */
    private Intent mCapturePermissionResult;


    public ScreenRecorderController(Context context, IRecordingListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * True from the moment the service connects, which can be before the recorder has actually
     * started, until it is unbound or disconnected.
     */
    public boolean isRecording() {
        return mService != null;
    }

    public void startRecording(boolean isMicEnabled, int qualityLevel, float bitRateFactor, int width, int height, Intent captureIntent, boolean prioritiseAppAudioWhenUsingMicrophone) {
        // ScreenRecordingService calls startForeground in its onCreate for the same API level,
        // which a service started this way must do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {                                      //Android 10 need sevice run in foreground
            Intent serviceIntent = new Intent(mContext, ScreenRecordingService.class);
            mContext.startForegroundService(serviceIntent);
        }
        mIsMicEnabled = isMicEnabled;
        mPreferredQuality = qualityLevel;
        mWidth = width;
        mHeight = height;
        mBitRateFactor = bitRateFactor;
        mCapturePermissionResult = captureIntent;
        mPrioritiseAppAudioWhenUsingMicrophone = prioritiseAppAudioWhenUsingMicrophone;
        // Binding has to come after the fields are set, since onServiceConnected reads them.
        bindService();
    }

    public void stopRecording() {
        // This only asks the service to quit its recorder; the final path and the unbinding arrive
        // later through onServiceTaskEnded.
        if (mService != null) {
            mService.stopRecording();
        } else {
            Log.d(TAG,"您当前没有开启录屏服务~");
            // Without a bound service, the listener gets a failure message instead of a stop.
            if (mListener != null)
                mListener.onRecordingFailed("您当前没有开启录屏服务~");
        }
    }

    @Override
    public void onServiceTaskStarted() {
        Log.d(TAG, "Service Task Started!");
    }

    @Override
    public void onServiceTaskEnded() {
        Log.d(TAG, "Service Task ended!");
        //Unbind service if it is bound
        if (mService != null) {
            // The path is read before unbinding because unbindService clears mService.
            mRecordingPath = mService.getRecordedPath();
            Log.d(TAG, "Recording is available at path : " + mRecordingPath);
            unbindService();
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "On recording service connected!");
            // The cast holds because the service is bound in-process and its onBind returns a
            // ScreenRecordingServiceBinder.
            ScreenRecordingService.ScreenRecordingServiceBinder binder = (ScreenRecordingService.ScreenRecordingServiceBinder) service;
            mService = binder.getService();
            String recordingFile;
            String pathDir;
            pathDir = Helper.getRecordingsFolder(mContext, false);
            // Example: a current time of 1234 ms gives pathDir + "/1234.mp4", so each recording
            // gets its own file name.
            recordingFile = pathDir + "/" + System.currentTimeMillis() + ".mp4";
            // The parent folder is created before the recorder tries to write into it.
            Utils.createDirIfNotExist(new File(recordingFile).getParent());
            // Listeners are set before startRecording so that the started and ended callbacks
            // reach this controller.
            mService.setListeners(mListener, ScreenRecorderController.this);
            mService.startRecording(Activity.RESULT_OK, mCapturePermissionResult, recordingFile, mIsMicEnabled, mPreferredQuality, mBitRateFactor, mPrioritiseAppAudioWhenUsingMicrophone, mWidth, mHeight);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "On recording service disconnected!");
            // Runs only when the connection is lost unexpectedly; mService is dropped without
            // calling unbindService.
            mService = null;
        }
    };

    private void bindService() {
        Log.d(TAG, "Binding recording service...");
        Intent intent = new Intent(mContext, ScreenRecordingService.class);
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    private void unbindService() {
        Log.d(TAG, "Unbinding recording service...");
        mContext.unbindService(connection);
        mService = null;
    }

    /**
     * Forwards externally supplied audio bytes to the service while one is bound; otherwise they
     * are dropped.
     */
    public void recordCallback(byte[] audio) {
        if (mService != null) {
            mService.recordCallback(audio);
        }
    }
}
