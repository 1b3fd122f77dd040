/*
 * Runs the actual screen capture inside a bound service that becomes a foreground service of
 * media-projection type from API 29. A client binds, sets its listeners and calls startRecording.
 * On a worker thread, that call turns the consent Intent into a MediaProjection, builds the video
 * and audio encoder configs, creates a virtual display and a ScreenRecorder writing to the given
 * file, and starts it. Recording ends either through stopRecording, which quits the recorder, or
 * through the projection's onStop. The recorder's stop callback notifies the media scanner,
 * reports the stop and the file or error on another thread, and, when a recording listener is set,
 * calls cleanup, which releases the display and projection, signals the task-ended listener and
 * stops the service.
 */
package com.priterex.replaykit.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.widget.Toast;

import com.elvitro.xlogger.xlog.XLog;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.screenrecoder.AudioEncodeConfig;
import com.priterex.replaykit.screenrecoder.ScreenRecorder;
import com.priterex.replaykit.screenrecoder.Utils;
import com.priterex.replaykit.screenrecoder.VideoEncodeConfig;
import com.priterex.replaykit.utils.Helper;

import java.io.File;

// Screen recorder class which takes screen capture
public class ScreenRecordingService extends Service {

    private final String TAG = "ScreenRecordingService";
    /**
     * The same id names the channel and is passed to Notification.Builder, so the notification
     * posts to this channel.
     */
    private final String NOTIFICATION_CHANNEL_ID = "Screen Recording Service Channel Id";
    private final String NOTIFICATION_CHANNEL_NAME = "Screen Recording Service Channel";
    /**
     * Id of the ongoing notification; startForeground requires a non-zero value.
     */
    private final int FOREGROUND_SERVICE_ID = 1;

    /**
     * Created by getOrCreateVirtualDisplay and reused, resized if needed, while it exists; cleanup
     * releases it and sets it to null.
     */
    private VirtualDisplay mVirtualDisplay;
    private MediaProjection mMediaProjection;
    private MediaProjectionCallback mMediaProjectionCallback;

    private String mRecordingPath;
    private ScreenRecordingServiceBinder mBinder = new ScreenRecordingServiceBinder();

    private int mWidth;
    private int mHeight;

    private IRecordingListener mRecordingListener;

    private IServiceTaskStatusListener mServiceTaskStatusListener;

    /**
     * Set true by the recorder's onStart and false by its onStop; MediaProjectionCallback reads it
     * to detect a projection that stopped mid-recording.
     */
    private boolean isRecording = false;


    /**
     * Assigned on the worker thread in startCapturing, and read by stopRecording and
     * recordCallback on the caller's thread.
     */
    ScreenRecorder mRecorder;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media-projection foreground type matches the capture this service performs; the
            // controller starts the service with startForegroundService from the same API level,
            // which requires this call.
            startForeground(FOREGROUND_SERVICE_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying service");
    }

    public void setListeners(IRecordingListener recordListener, IServiceTaskStatusListener taskListener) {
        mRecordingListener = recordListener;
        mServiceTaskStatusListener = taskListener;
    }

    public void startRecording(final int resultCode, final Intent data, final String filePath, final boolean isMicEnabled, final int preferredQuality, final float bitRateFactor, final boolean prioritiseAppAudioWhenUsingMicrophone, final int width, final int height) {

        try {
            // Setup runs on a new thread so the caller, the controller's onServiceConnected on the
            // main thread, is not blocked by encoder and display creation; the surrounding try
            // only covers creating and starting that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // These fields are assigned before setup because createVideoConfig and
                    // startCapturing read mWidth, mHeight and mRecordingPath.
                    mRecordingPath = filePath;
                    mWidth = width;
                    mHeight = height;
                    //Setup media projection
                    setupMediaProjection(resultCode, data);
                    //Start screen capturing
                    startCapturing(mMediaProjection);
                    //Inform user that recording has started
                    if (mServiceTaskStatusListener != null) {
                        mServiceTaskStatusListener.onServiceTaskStarted();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupMediaProjection(int resultCode, Intent data) {
        Log.d(TAG, "Setup media projection");
        mMediaProjectionCallback = new MediaProjectionCallback();
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        // Registering on the main looper means the projection's onStop is delivered on the main
        // thread.
        mMediaProjection.registerCallback(mMediaProjectionCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * Unlike the public startRecording, this only notifies the recording listener; startRecorder
     * calls it right after the recorder starts.
     */
    private void startRecording() {
        Log.d(TAG, "Start recording");
        if (mRecordingListener != null) {
            mRecordingListener.onRecordingStarted();
        }
    }

    public void stopRecording() {
        Log.d(TAG, "Stop recording");
        // The outcome of the stop arrives through the ScreenRecorder.Callback set in newRecorder,
        // not from this method; with no recorder, nothing happens.
        if (mRecorder != null)
            mRecorder.quit();
    }

    public String getRecordedPath() {
        Log.i(TAG, mRecordingPath);
        return mRecordingPath;
    }

    /**
     * The display is released before the projection stops, and the callback is unregistered so
     * that stopping the projection does not re-enter MediaProjectionCallback.onStop; on a second
     * call the null checks skip the releases, but the listener and stopSelf run again.
     */
    private void cleanup() {
        Log.i(TAG, "cleanup" + "   mVirtualDisplay = " + mVirtualDisplay + "mMediaProjection = " + mMediaProjection);
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }

        if (mMediaProjection != null) {
            mMediaProjection.unregisterCallback(mMediaProjectionCallback);
            mMediaProjection.stop();
            mMediaProjection = null;
        }

        if (mServiceTaskStatusListener != null) {
            mServiceTaskStatusListener.onServiceTaskEnded();
        }
        //Remove from foreground service
        stopForeground(true);
        stopSelf();
    }

    /**
     * Handles the projection being stopped from outside the recorder, for example by the system.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            XLog.i("录屏服务终止！！！");
            Log.d(TAG, "Media recorder stopped");
            File recordedFile = new File(mRecordingPath);
            // Reports a failure when the recorder was still running, or when the output file is
            // missing or empty; after a clean recorder stop that wrote, say, a 2 MB file, nothing
            // is reported here.
            if (isRecording || !recordedFile.exists() || recordedFile.length() == 0) {
                mRecordingListener.onRecordingFailed("录屏失败，请确认是否有投屏或其他录屏服务~");
            }
            isRecording = false;
            // A recorder still running is ended too; its own onStop then reports what it wrote.
            stopRecording();
            cleanup();
        }
    }

    private Notification createNotification() {
        // IMPORTANCE_MIN gives the channel the lowest visibility in the shade, and
        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
            // Looks up a raw resource named replaykit_service_icon in the host app's package;
            // getIdentifier yields 0 when no such resource exists.
            int replaykitServiceIcon = getResources().getIdentifier("replaykit_service_icon", "raw", getPackageName());                            //Icon to be show as a part of notification
            Log.d("Icon id : ", replaykitServiceIcon + "");
            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(replaykitServiceIcon).setContentTitle("Recording in progress");
            return builder.build();
        }

        // Returns null only when the notification service is unavailable.
        return null;
    }

    public class ScreenRecordingServiceBinder extends Binder {
        public ScreenRecordingService getService() {
            // Return this instance so clients can call public methods
            return ScreenRecordingService.this;
        }
    }

    private void startCapturing(MediaProjection mediaProjection) {
        // Both configs are built before the check, but only a null video config stops capture
        // here.
        VideoEncodeConfig videoConfig = createVideoConfig();
        AudioEncodeConfig audioConfig = createAudioConfig();
        if (videoConfig == null) {
            Toast.makeText(this, "create_screenRecorder_failure", Toast.LENGTH_LONG);
            return;
        }
        // The path was set by the worker thread in startRecording before this method runs.
        final File file = new File(getRecordedPath());
        Log.d("@@", "Create recorder with :" + videoConfig + " \n " + audioConfig + "\n " + getRecordedPath());
        try {
            // A SecurityException from creating the display or starting the recorder is reported
            // as a failure, and cleanup then also stops the service.
            mRecorder = newRecorder(mediaProjection, videoConfig, audioConfig, file);
            startRecorder();
            return;
        } catch (SecurityException e ){
            mRecordingListener.onRecordingFailed("录屏失败，请确认是否有投屏或其他录屏服务~");
            XLog.e("录屏失败，请确认是否有投屏或其他录屏服务~");
            cleanup();
        }
    }

    private void startRecorder() {
        final ScreenRecorder r = mRecorder;
        if (r == null) {
            return;
        }
        r.start();
        startRecording();
    }

    private VideoEncodeConfig createVideoConfig() {
        // Takes the first encoder reported for H.264 (video/avc).
        final String codec = Utils.findEncodersByType("video/avc")[0].getName();
        if (codec == null) {
            // no selected codec ??
            return null;
        }

        Size specifiedSize = Helper.getDefaultScreenSize(this);
        // Clamping applies only when both requested sizes are positive. Example: a default of
        // 1080x2400 with a request of 720x1280 becomes 720x1280, because 1080 > 720, and the
        // height check then leaves it. A request of 1440x1600 keeps the width of 1080 and cuts the
        // height to 1600.
        if (mWidth > 0 && mHeight > 0) {
            if (specifiedSize.getWidth() > mWidth) {
                specifiedSize = new Size(mWidth, mHeight);
            }

            if (specifiedSize.getHeight() > mHeight) {
                specifiedSize = new Size(specifiedSize.getWidth(), mHeight);
            }
        }

        final int width = specifiedSize.getWidth();
        final int height = specifiedSize.getHeight();
        // Fixed encoder settings: 15 frames per second, key-frame interval 5 and 4,000,000 bits
        // per second, whatever size was chosen above.
        int framerate = 15;
        int iframe = 5;
        int bitrate = 4000000;

        final String codecProfile = "Default";
        MediaCodecInfo.CodecProfileLevel profileLevel = Utils.toProfileLevel(codecProfile);
        final VideoEncodeConfig config = new VideoEncodeConfig(width, height, bitrate,
                framerate, iframe, codec, "video/avc", profileLevel);
        return config;
    }

    private AudioEncodeConfig createAudioConfig() {
        final String codec = Utils.findEncodersByType("audio/mp4a-latm")[0].getName();

        // Mono AAC at 64,000 bits per second and a 32,000 Hz sample rate, using the first AAC
        // encoder found.
        final int channelCount = 1;
        final int bitrate = 64 * 1000;
        final int samplerate = 32 * 1000;
        AudioEncodeConfig audioEncodeConfig = new AudioEncodeConfig(codec, "audio/mp4a-latm",
                bitrate, samplerate, channelCount, 1);
        return audioEncodeConfig;
    }

    private ScreenRecorder newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video,
                                       AudioEncodeConfig audio, final File output) {
        // Reuses the service's display if one exists, resized to the config's size, so only the
        // first recording creates it.
        final VirtualDisplay display = getOrCreateVirtualDisplay(mediaProjection, video);
        final ScreenRecorder r = new ScreenRecorder(video, audio, display, output.getAbsolutePath());
        r.setCallback(new ScreenRecorder.Callback() {
            @Override
            public void onStop(final Throwable error) {
                // This is cleared first so that a projection stop arriving afterwards is not
                // treated as an interrupted recording.
                isRecording = false;
                if (error != null) {
                    error.printStackTrace();
                    // A failed recording's partial file is deleted, so MediaProjectionCallback
                    // later sees the file as missing.
                    output.delete();
                } else {
                    // notify media scanner
                    try {
                        Uri uri = Uri.fromFile(output);
                        // The scan broadcast makes the new file visible to gallery apps; a failure
                        // here is only logged and does not change the reported result.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .setData(uri);
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        XLog.i("录屏完成，将录屏文件插入相册异常~");
                        e.printStackTrace();
                    }
                }
                // Listener calls and cleanup run on a new thread, off whichever thread
                // ScreenRecorder uses for this callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                    // cleanup runs only when a recording listener is set; exceptions thrown by the
                    // listener are caught and printed, so the thread ends quietly.
                    if (mRecordingListener != null) {
                        mRecordingListener.onRecordingStopped();
                        if (error != null) {
                            mRecordingListener.onRecordingFailed(error.toString());
                        } else {
                            // The listener receives mRecordingPath, the same path the output File
                            // was built from.
                            mRecordingListener.onRecordingAvailable(mRecordingPath);
                        }
                        cleanup();
                    }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onStart() {
                isRecording = true;
            }

            @Override
            public void onRecording(long presentationTimeUs) {
            }
        });
        return r;
    }

    private VirtualDisplay getOrCreateVirtualDisplay(MediaProjection mediaProjection, VideoEncodeConfig config) {
        if (mVirtualDisplay == null) {
            // Public flag with a null surface; the display is created at the config's width and
            // height.
            mVirtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder-display0",
                    config.width, config.height, 1 /*dpi*/,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    null /*surface*/, null, null);
        } else {
            // resize if size not matched
            Point point = new Point();
            mVirtualDisplay.getDisplay().getSize(point);
            // Example: an existing 1080x2400 display and a 720x1280 config trigger a resize to
            // 720x1280 at density 1.
            if (point.x != config.width || point.y != config.height) {
                mVirtualDisplay.resize(config.width, config.height, 1);
            }
        }
        return mVirtualDisplay;
    }

    public void recordCallback(byte[] audio) {
        // Audio bytes are dropped until startCapturing has created the recorder.
        if (mRecorder != null) {
            mRecorder.recordCallback(audio);
        }
    }

}
