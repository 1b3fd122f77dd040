/*
 * Runs a sound delay calibration screen. onCreate copies an MP3 asset into the cache directory,
 * passes its path to the native create call, and then waits for the user to start testDelay. A
 * broadcast receiver and a settings content observer keep the prompt text and the start button in
 * step with headset plugging and music-stream volume, and they share the mode field to remember
 * the low-volume state. A calibration-finished broadcast shows success and closes the screen after
 * two seconds, and onDestroy unregisters both listeners before calling stopCal.
 */
package com.elvitro.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.Util.LogG;
import com.elvitro.base.BaseActivity;
import com.elvitro.musiclass.R;
import com.elvitro.widgets.CustomStatusView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 描述：UI机器延迟校准
 */
public class DelayCalActivity extends BaseActivity implements View.OnClickListener{

    private CustomStatusView statusView;
    private SettingsContentObserver mObserver;
    /**
     * Maximum music-stream volume, read once in onCreate; both volume checks compare against 30%
     * of it.
     */
    private int mMaxVolume;

    private TextView mTextView;
    private TextView mButton;

    /**
     * Handles the two actions registered in onCreate: the calibration-finished broadcast and
     * headset plug changes. An intent with no state extra, or with a state other than 0 or 1,
     * leaves the UI unchanged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("message_broadcastreceiver_action_delay_cal".equals(action)){
                mTextView.setText("声音已校准");
                statusView.loadSuccess();
                // The finish is posted on the text view's handler, two seconds after the success
                // text is shown.
                mTextView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }else if(Intent.ACTION_HEADSET_PLUG.equals(action)){
                // 当插拔状态改变时 会通过Intent来过去信息的
                if (intent.hasExtra("state")){
                    int state = intent.getIntExtra("state", 0);
                    // A plugged headset hides the start button whatever the volume.
                    if (state == 1){ // 1表示有耳机插入
                        mTextView.setText(R.string.delay_text_headset);
                        mButton.setVisibility(View.INVISIBLE);
                    }else if (state == 0) { // 0表示已经拔出耳机
                        //当前声音
                        if(mode == 2) {
                            // On unplug, mode 2 (set when volume is below 30% of max) keeps the
                            // low-volume prompt; otherwise the normal prompt and the start button
                            // come back.
                            mTextView.setText(R.string.delay_text_volume);
                            mButton.setVisibility(View.INVISIBLE);
                        }else{
                            mTextView.setText(R.string.delay_text_normal);
                            mButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };

    /**
     * 0 means normal volume and 2 means low volume; only the volume checks set it, and only the
     * headset-unplug branch reads it.
     */
    int mode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setHideVirtualKey(getWindow());
        setContentView(R.layout.activity_delay_cal);
        // Starts the asset copy on a background thread, and onCreate carries on without waiting
        // for it.
        saveMp3Music("audio3.mp3");
        mode = 0;
        statusView = findViewById(R.id.img_right);
        ImageView bottomAnimation = findViewById(R.id.bottom_animation);
        mButton = findViewById(R.id.btn_delay_cal);
        mButton.setOnClickListener(this);
        findViewById(R.id.delay_finish).setOnClickListener(this);
        mTextView = findViewById(R.id.delay_text);
        AnimationDrawable animationDrawable = (AnimationDrawable) bottomAnimation.getDrawable();
        animationDrawable.setOneShot(false);
        animationDrawable.start();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LogG.dv("volume" + currVolume + mMaxVolume);
        //判断音量大小调整提示
        if(currVolume < mMaxVolume * 0.3){
            // Example: with a maximum of 15 the threshold is 4.5, so volume 4 gives the low-volume
            // prompt and mode 2, while volume 5 keeps the normal prompt.
            mTextView.setText(R.string.delay_text_volume);
            mButton.setVisibility(View.INVISIBLE);
            mode = 2;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("message_broadcastreceiver_action_delay_cal");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // From API 33 a receiver registered on a context takes an explicit export flag; here it is
        // marked not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        //监听音量变化
        registerVolumeChangeReceiver();
        //初始化
        String audioPath = new File(UnityUtil.getCacheDirectory(this), "audio3.mp3").getAbsolutePath();
        // Builds the cache path the same way saveMp3Music does and hands it to the native side.
        create(audioPath);
    }

    /**
     * Native entry points: create receives the audio file path at startup, testDelay is triggered
     * by the start button, and stopCal is called from onDestroy.
     */
    public native void create(String path);

    public native void stopCal();

    public native void testDelay();

    @Override
    protected void onDestroy() {
        // Listeners are removed first, then the native calibration is stopped, then the base class
        // tears down.
        unregisterReceiver(mReceiver);
        unregisterVolumeChangeReceiver();
        stopCal();
        super.onDestroy();
    }

    /**
     * Back does nothing here; the screen closes only through the finish button or after the
     * calibration-finished broadcast.
     */
    @Override
    public void onBackPressed() {
        // 校准过程中屏蔽返回键
    }

    private void registerVolumeChangeReceiver(){
        Handler handler = new Handler();
        mObserver = new SettingsContentObserver(this, handler);
        // Observes all of Settings.System with descendants included; onChange does not check which
        // setting changed and simply rereads the music volume.
        this.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mObserver);
    }

    private void unregisterVolumeChangeReceiver(){
        // Uses the same application-context resolver that registration used.
        this.getApplicationContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Inner class, so onChange can update the activity's views, mMaxVolume and mode directly. The
     * Handler is created in onCreate, so callbacks arrive on the main thread.
     */
    public class SettingsContentObserver extends ContentObserver {
        Context context;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            //判断音量大小调整提示
            if(currentVolume < mMaxVolume * 0.3){
                // Same 30% threshold as onCreate, but this branch also resets mode to 0 and shows
                // the button again when the volume rises.
                mTextView.setText(R.string.delay_text_volume);
                mButton.setVisibility(View.INVISIBLE);
                mode = 2;
            }else {
                mTextView.setText(R.string.delay_text_normal);
                mButton.setVisibility(View.VISIBLE);
                mode = 0;
            }

            LogG.dv("currVolume:" + currentVolume);
        }
    }

    private void saveMp3Music(final String name){
        // The copy is skipped when the file already exists, so the asset is copied once per cache
        // directory.
        final File file = new File(UnityUtil.getCacheDirectory(this), name);
        if (file.exists()){
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = getAssets().open(name);
                    os = new FileOutputStream(file);

                    // Copies in 1 KB chunks until read returns -1 at the end of the asset.
                    byte[] buffer = new byte[1024];
                    int length;
                    while((length = is.read(buffer)) != -1){
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                    LogG.dv("添加完成");
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partial copy would pass the exists check on every later launch.
                    file.delete();
                } finally {
                    // Closes both streams even after a failure; a close error is only logged.
                    try {
                        if (is != null)
                            is.close();
                        if (os != null)
                            os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Start button: shows the loading status and hides the button, so it can't be tapped again
        // during the test, then calls into native code.
        if(id == R.id.btn_delay_cal){
            statusView.setVisibility(View.VISIBLE);
            statusView.loadLoading();
            mTextView.setText(R.string.delay_text_ing);
            mButton.setVisibility(View.INVISIBLE);
            //开始播放进行延迟测试
            testDelay();
        }else if(id == R.id.delay_finish){
            finish();
        }
    }

    /**
     * 隐藏虚拟按键
     * */
    public void setHideVirtualKey(Window window){
        //保持布局状态
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                //布局位于状态栏下方
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                //全屏
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                //隐藏导航栏
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Immersive sticky exists only from API 19; older releases get low-profile instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        // The flags go on the decor view; onCreate calls this before setContentView.
        window.getDecorView().setSystemUiVisibility(uiOptions);
    }
}
