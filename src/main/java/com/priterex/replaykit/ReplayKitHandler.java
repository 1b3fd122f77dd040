/*
 * Connects a Unity game to Android screen recording through one lazily created instance tied to
 * the Unity activity. A start request discards any earlier file on a background thread and asks
 * for the microphone permission when audio is wanted. It then adds a fragment that gets the screen
 * capture grant and passes the returned intent to the recorder controller. The controller reports
 * back through the IRecordingListener methods here, which keep the current file path and forward
 * each event to the listener. Game frames arrive through recordCallback, which drops a fixed
 * number of early frames after each start; the stored path drives preview, discard, share and
 * gallery save.
 */
package com.priterex.replaykit;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvitro.xlogger.xlog.XLog;
import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.priterex.replaykit.internal.ScreenRecorderController;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.priterex.replaykit.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ReplayKitHandler implements IRecordingListener{
    /**
     * Default capture size, used when setScreenResolution is never called.
     */
    public static int DEFAULT_SCREEN_WIDTH = 1280;
    public static int DEFAULT_SCREEN_HEIGHT = 720;
    // Member variables
    private IReplayKitListener mListener;
    /**
     * Created once in the constructor with this object as its listener, so every recording event
     * comes back through the overrides below.
     */
    private ScreenRecorderController screenRecorderController;
    private ScreenRecorderPermissionFragment screenRecorderPermissionFragment;
    /**
     * The Unity activity captured at construction; it is later cast to Activity for UI-thread
     * work, fragments and toasts, so the instance must be created while an activity exists.
     */
    private Context mContext;
    /**
     * Path of the latest finished recording, set by onRecordingAvailable and cleared by
     * onRecordingFailed and discardRecording; null means there is nothing to preview, save or
     * share.
     */
    private String mRecordingPath;
    /**
     * Read only when recording starts, so a change takes effect at the next start.
     */
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;
    private static String TAG = "ReplayKitHandler";
    // Singleton instance for class
    private static ReplayKitHandler INSTANCE;
    /**
     * Static so that a resolution set before getInstance is still used; it is read when the
     * runtime permissions are granted, not when recording is requested.
     */
    private static int mWidth = DEFAULT_SCREEN_WIDTH;
    private static int mHeight = DEFAULT_SCREEN_HEIGHT;

    private ReplayKitHandler() {
        // Private constructor for Singleton pattern

        setListener(new UnityReplayKitListener());
        // Reads the activity at this moment, so the first getInstance call must come after Unity
        // has an activity.
        mContext = UnityPlayer.currentActivity;
        screenRecorderController = new ScreenRecorderController(mContext, this);

        // The shared preferences file named after the package plus the ".v2.playerprefs" suffix.
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName() + ".v2.playerprefs",
                Context.MODE_PRIVATE);
        // When the key is missing, delay keeps its 0.1 initializer, because field initializers run
        // before the constructor body. For example, 0.1 gives count (int)(0.5 + 6) = 6 frames and
        // 0.25 gives (int)(15.5) = 15; the added 0.5 rounds to the nearest frame.
        if(prefs.contains("android_audio_delay_new")){
            delay = prefs.getFloat("android_audio_delay_new",0.1f);
        }
        Log.e("ReplayKitHandler","初始化时延为" + delay);
        // Number of frames to drop at 60 fps for the configured audio delay
        count = (int)(0.5f + 60 * delay) ;
    }

    // Method which returns singleton instance
    public static ReplayKitHandler getInstance() {
        // Created on the first call and reused afterwards; the constructor also installs the Unity
        // listener.
        if (INSTANCE == null) {
            INSTANCE = new ReplayKitHandler();
        }
        return INSTANCE;
    }

    // Setter method for providing listener
    public void setListener(IReplayKitListener listener) {
        mListener = listener;
    }

    // Method will initialise ReplayKit
    public void initialise() {
        // No setup happens beyond the constructor, so success is reported at once.
        onInitialiseSuccess();
    }

    // Setter method
    public void setIsAppAudioPriorityOverMicrophone(boolean val) {
        mPrioritiseAppAudioWhenUsingMicrophone = val;
    }

    // Method will check if build version supports recording
    public boolean isRecordingApiAvailable() {
        // MediaProjection is available only on Android versions from Lollipop
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Takes effect at the next start, because the values are read only when permissions are
     * granted.
     */
    public static void  setScreenResolution(int width , int height){
        mWidth = width;mHeight = height;
    }

    public static String getDefaultScreenSize() {
        // Returned as "widthxheight", for example "1920x1080".
        Size size = Helper.getDefaultScreenSize(UnityPlayer.currentActivity);

        return size.getWidth() + "x" + size.getHeight();
    }


    // Method will start the recording
    public void startRecording(final boolean isMicEnabled, final int preferredQuality, final float bitRateFactor) {

        // A second start while recording only logs and returns, without calling back the listener.
        if (isRecording()) {
            XLog.e(TAG, "Already recording in progress!");
            return;
        }
        // 每次开始需要丢弃的model数量恢复
        delCount = count;
        XLog.e(TAG, "Start Recording");
        // The drop countdown was reset just above, so each session skips the same number of
        // leading frames. When the API is unavailable, failure goes through onRecordingFailed,
        // which also clears the stored path.
        if (isRecordingApiAvailable()) {
            // Discard the previous recording if available
            discardRecordingAsync();

            // Get list of required permissions
            ArrayList<String> permissions = getRequiredPermissions(isMicEnabled);

            // Request for permission and start recording
            PermissionRequestFragment.requestPermissions(mContext, permissions, new IPermissionRequestCallback() {
                // Granting leads to the screen capture request, using whatever static resolution
                // is current at this point.
                @Override
                public void onPermissionGrant() {
                    // Once all permissions are granted, start the recording
                    onPermissionGrantForRecording(isMicEnabled, preferredQuality, bitRateFactor,mWidth,mHeight);
                }

                @Override
                public void onPermissionDeny() {
                    // Show error message " which permission need to give to start recording"
                    String message = getPermissionDeniedForRecordingMessage(isMicEnabled);
                    // Goes through onRecordingFailed, so any stored path is cleared before the
                    // listener hears of the failure.
                    onRecordingFailed(message);
                }
            });
        } else {
            onRecordingFailed("当前录屏服务异常，请退出重试~");
        }
    }

    // Method to stop recording
    public void stopRecording() {
        // Zeroing the countdown means any frames still arriving after stop are forwarded rather
        // than dropped.
        delCount = 0;
        XLog.e(TAG, "Stop Recording");
        // On unsupported versions the failure goes straight to the listener, bypassing
        // onRecordingFailed, so the stored path is kept.
        if (isRecordingApiAvailable()) {
            if (null != screenRecorderController) {
                screenRecorderController.stopRecording();
            }
        } else if (null != mListener){
            mListener.onRecordingFailed("当前录屏服务异常，请退出重试~");
        }
    }

    // Check if recording in progress
    public boolean isRecording() {
        //returns screen recording frame's status
        return screenRecorderController != null && screenRecorderController.isRecording();
    }

    // Method check if there is any recorded video available to preview
    public boolean isPreviewAvailable() {
        // True from a finished recording until it is discarded or a later recording fails.
        return mRecordingPath != null;
    }


    // Method will open Video preview screen for showing preview
    public boolean previewRecording() {
//Open recording preview
        if (!isRecordingApiAvailable()) return false;

        if (mRecordingPath != null) {
            final Context context = mContext;
            File pFile = new File(mRecordingPath);

            // A FileProvider content URI, together with the read-grant flag below, lets the
            // external player open a file it could not read by path.
            Uri videoURI = FileProvider.getUriForFile(mContext,
                    Helper.getFileProviderAuthoityName(mContext), pFile);

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(videoURI, "video/mp4");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Asks the player to stay open after playback ends.
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);

            Runnable run = new Runnable() {
                public void run() {
                    context.startActivity(intent);

                }
            };

            ((Activity) context).runOnUiThread(run);
            // True means the viewer launch was posted to the UI thread, not that it opened.
            return true;
        } else {
            Log.e(TAG, "No recording found!");
        }
        return false;
    }

    /**
     * Returns false when the API is unavailable or no recording is stored.
     */
    public boolean discardRecording() {
        if (!isRecordingApiAvailable()) return false;
        if (mRecordingPath != null) {
            File file = new File(mRecordingPath);
            // Paths under external storage are removed through MediaStore so the gallery entry
            // goes too; any other path is deleted as a plain file if it exists.
            if(mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())){
                Helper.deleteFileFromMediaStore(mContext,file);
            }else{
                if(file.exists()){
                    file.delete();
                }
            }
            // Cleared whether or not the delete succeeded.
            mRecordingPath = null;
            return true;
        }
        return false;
    }

    public String getRecordingPath(){
        return mRecordingPath;
    }

    /**
     * Deletion runs on a new thread so file and MediaStore work does not block the caller;
     * startRecording does not wait for it.
     */
    private void discardRecordingAsync() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                discardRecording();
            }
        });
        t.start();
    }


    // Method will initialise screen recording permission fragment to request for screen record permission
    private void requestScreenRecordingPermissionFragment(IScreenRecorderPermissionRequestCallback callback) {
        // A new fragment is made for every request and placed on the activity's content view.
        screenRecorderPermissionFragment = new ScreenRecorderPermissionFragment();
        FragmentTransaction ft = ((Activity) mContext).getFragmentManager().beginTransaction();
        ft.add(android.R.id.content, screenRecorderPermissionFragment);
        // The callback is set before commit, since the commit runs later and the fragment needs
        // its listener by then.
        screenRecorderPermissionFragment.setListener(callback);
        ft.commit();
    }

    @Override
    public void onInitialiseSuccess() {
        // Each forwarding callback null-checks the listener, so events are dropped silently when
        // none is set.
        if (null != mListener) {
            mListener.onInitialiseSuccess();
        }
    }

    @Override
    public void onInitialiseFailed(String message) {
        if (null != mListener) {
            mListener.onInitialiseFailed(message);
        }
    }

    @Override
    public void onRecordingStarted() {
        XLog.e("ReplayKitHandler", "On recording started.");
        if (null != mListener) {
            mListener.onRecordingStarted();
        }
    }

    @Override
    public void onRecordingStopped() {
        XLog.e("ReplayKitHandler", "On recording stopped.");
        if (null != mListener) {
            mListener.onRecordingStopped();
        }
        // Drops this object's reference to the capture fragment once recording has stopped.
        if(screenRecorderPermissionFragment != null){
            screenRecorderPermissionFragment = null;
        }
    }

    @Override
    public void onRecordingAvailable(String filePath) {
        XLog.e("ReplayKitHandler", "onRecordingAvailable : " + filePath);
        // Stored before forwarding, so the listener can preview or save at once from its callback.
        mRecordingPath = filePath;
        if (null != mListener) {
            mListener.onRecordingAvailable(filePath);
        }
    }

    @Override
    public void onRecordingFailed(String message) {
        XLog.e("ReplayKitHandler", "onRecordingFailed : " + message);
        mRecordingPath = null;
        if (null != mListener) {
            mListener.onRecordingFailed(message);
        }
    }

    @Override
    public void onPreviewSaveSuccess() {
        XLog.e("ReplayKitHandler", "On preview save success : ");
        if (null != mListener) {
            mListener.onPreviewSaveSuccess();
        }
    }

    @Override
    public void onPreviewSaveFailed(String message) {
        XLog.e("ReplayKitHandler", "On preview save failed : ");
        if (null != mListener) {
            mListener.onPreviewSaveFailed(message);
        }
    }


    /**
     * Camera preview is not supported; the method always returns false.
     */
    public boolean showCameraPreviewAt(int normalizedCameraPreviewPostionX, int normalizedCameraPreviewPostionY) {
        return false;
    }

    public void hideCameraPreview() {
    }

    /**
     * Copies the stored recording into the shared video collection and reports the result through
     * onPreviewSaveSuccess or onPreviewSaveFailed.
     */
    public void savePreviewRecordingToGallery(String albumName)  {
        if( mRecordingPath == null || mRecordingPath.equals("")){
            onPreviewSaveFailed("预览文件不可用");
            return;
        }
        if (TextUtils.isEmpty(albumName)) {
            // An empty name becomes the current time in milliseconds.
            albumName = "" + System.currentTimeMillis();
        }
        Context context = mContext;
        // On Q and later the row is inserted with IS_PENDING set to 1, so other apps do not see it
        // while it is written. After the copy the flag is reset to 0 and success is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, albumName);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, albumName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + Helper.getApplicationName(mContext));

            Uri uri = mContext.getContentResolver().insert(MediaStore.Video.Media.getContentUri("external_primary"), values);
            //write
            File tempFile = new File(mRecordingPath);
            // The streams close in reverse order, whether or not the copy fails.
            try (FileInputStream fis = new FileInputStream(tempFile);
                 ParcelFileDescriptor wfd = mContext.getContentResolver().openFileDescriptor(uri, "w");
                 FileOutputStream fos = new FileOutputStream(wfd.getFileDescriptor())) {
                //read from input to output!
                byte[] bytes = new byte[2048];
                int length;
                // Copies in 2048-byte chunks until read returns -1 at end of file.
                while ((length = fis.read(bytes)) > 0) {
                    fos.write(bytes, 0, length);
                }
            } catch (Exception e) {
                // Also reached when the insert gave no uri.
                e.printStackTrace();
                onPreviewSaveFailed("保存录屏文件到相册失败");
                return;
            }
            // Cleared so the update below changes only the pending flag.
            values.clear();
            values.put(MediaStore.Audio.Media.IS_PENDING, 0);
            mContext.getContentResolver().update(uri, values, null, null);
            onPreviewSaveSuccess();
        } else {
            final String finalFileName = albumName;
            // Before Q, writing to public storage needs the WRITE_EXTERNAL_STORAGE runtime
            // permission, so the copy runs only in the grant callback.
            Helper.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Need external storage access for saving video to gallery", new IPermissionRequestCallback() {
                @Override
                public void onPermissionGrant() {
                    try {
                        String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
                        String brand = Build.MANUFACTURER;
                        // One manufacturer gets a fixed public folder; every other device gets
                        // Movies plus the application name.
                        if (!TextUtils.isEmpty(brand) && "vivo".equals(brand.toLowerCase())) {
                            dcimPath = Environment.getExternalStoragePublicDirectory("相机").getAbsolutePath();
                        }else{
                            dcimPath += File.separator + Helper.getApplicationName(context);
                        }
                        File videoDirectory = new File(dcimPath);
                        if (!videoDirectory.exists()) {
                            videoDirectory.mkdirs();
                        }

                        File currentFile = new File(mRecordingPath);
                        // The target file name is the album name with ".mp4" appended.
                        File newFile = new File(videoDirectory + "/" +  finalFileName + ".mp4");

                        Helper.copyFile(currentFile, newFile);
                        // Media scanning makes the new file show up in gallery apps.
                        MediaScannerConnection.scanFile(context,
                                new String[]{newFile.getPath()}, null, null);

                        Helper.scanMedia(context, newFile.getAbsolutePath());
                        onPreviewSaveSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                        onPreviewSaveFailed("保存录屏文件到相册失败");
                    }

                }

                @Override
                public void onPermissionDeny() {
                    // A denied permission reports failure without touching any file.
                    onPreviewSaveFailed("未获取到文件读取权限");
                }
            });
        }
    }

    public void sharePreviewRecording(String contentTile, String contentDescription) {
        // Returns silently with no callback when no recording is stored.
        if( mRecordingPath == null || mRecordingPath.equals("")) return;
        Helper.shareVideo(mContext, mRecordingPath, contentTile, contentDescription);

    }

    /**
     * Logs the message, then shows it as a long toast posted to the UI thread.
     */
    public void showMessage(String message){
        Log.w(TAG, message);
        final Activity activity = (Activity) mContext;
        if (activity != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message,Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    // Method will prepare permission list which need to be given by user before starting recording
    private ArrayList<String> getRequiredPermissions(boolean isMicEnabled) {
        ArrayList<String> permissions = new ArrayList<>();
        if (isMicEnabled) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        return permissions;
    }

    /**
     * Audio delay in seconds, replaced in the constructor by the stored preference when present.
     */
    float delay = 0.1f;


    /**
     * Runs after the runtime permissions are granted; the capture grant intent from the fragment
     * is what lets the controller start.
     */
    private void onPermissionGrantForRecording(final boolean isMicEnabled, final int preferredQuality, final float bitRateFactor, final int width, final int height) {
        requestScreenRecordingPermissionFragment(new IScreenRecorderPermissionRequestCallback() {
            @Override
            public void onScreenRecordingPermissionGranted(Intent data) {
                // Quality is passed on inverted as 6 - preferredQuality, for example 2 becomes 4.
                screenRecorderController.startRecording(isMicEnabled, 6 - preferredQuality,  bitRateFactor, width, height , data, mPrioritiseAppAudioWhenUsingMicrophone);
            }

            @Override
            public void onScreenRecordingPermissionDenied(String message) {
                onRecordingFailed(message);
            }
        });
    }


    /**
     * Number of frames to drop after each start, computed once in the constructor from delay.
     */
    static int count = 0;
    /**
     * Frames still to drop in the current session, counting down from count.
     */
    int delCount = 0;

    /**
     * Entry point for game frames. While the countdown is positive each frame is dropped and the
     * countdown falls by one; after that, frames go to the controller.
     */
    public void recordCallback(byte[] frame){
        if (!isRecordingApiAvailable()) return;
        // Drop the first frames after start to compensate for the audio delay
        if(delCount > 0) {
            delCount --;
            return;
        }
        if(screenRecorderController != null){
            screenRecorderController.recordCallback(frame);
        }
    }

    /**
     * Without the microphone no runtime permission is requested, so the generic message is used
     * only when the request comes back denied anyway.
     */
    private String getPermissionDeniedForRecordingMessage(boolean isMicEnabled) {
        String message = "未知异常~";
        if (isMicEnabled) {
            message = "录音权限未开启~";
        }
        return message;
    }

}
