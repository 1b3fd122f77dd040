/*
 * Hosts a MusicUnity view as the whole content of a title-less activity and forwards each
 * lifecycle, focus, memory and configuration event to it. The audio engine's OnTuneListener
 * results go to one Unity object by UnitySendMessage, with the values packed by sendToUnity into a
 * single '|'-joined string and arrays turned into text by Arrays.toString. Recorded audio bytes go
 * to ReplayKitHandler instead of Unity. A connectivity receiver is registered in onCreate and
 * unregistered in onDestroy, so the two calls must stay paired.
 */
package com.elvitro.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Window;

import com.elvitro.receiver.NetWorkReceiver;
import com.priterex.replaykit.ReplayKitHandler;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

/**
 * The Unity screen: hosts MusicUnity, forwards the activity's lifecycle to it, and passes the
 * audio engine's results on to Unity.
 */
public class UnityPlayerActivity extends Activity implements OnTuneListener {

    /**
     * Name of the object in the Unity scene that receives every message sent from this class.
     */
    private static final String UNITY_OBJECT = "NativeBridgeHelper";

    protected UnityPlayer mUnityPlayer;
    private NetWorkReceiver mNetWorkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mUnityPlayer = new MusicUnity(this);
        setContentView(mUnityPlayer);
        // Focus goes to the Unity view so that it, and not the window, gets input.
        mUnityPlayer.requestFocus();
        // CONNECTIVITY_ACTION reaches only receivers registered at runtime since API 24.
        mNetWorkReceiver = new NetWorkReceiver();
        registerReceiver(mNetWorkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 通知 Unity 网络发生变化
     */
    public static void netWorkChanged() {
        // This event carries no data, so the message is an empty string.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onNetWorkChanged", "");
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate; without it the receiver would outlive the
        // activity. This happens before the player is destroyed.
        unregisterReceiver(mNetWorkReceiver);
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unity is paused after the activity's own pause, and in onResume it is resumed after the
        // activity's own resume.
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public void onDelayCalFinish(float delayMs, float delayRatio) {
        // DelayCalActivity waits for this broadcast to show the calibrated state.
        sendBroadcast(new Intent("message_broadcastreceiver_action_delay_cal").setPackage(getPackageName()));
        // For example, 12.5 and 0.8 reach Unity as "12.5|0.8".
        sendToUnity("onDelayCalFinish", delayMs, delayRatio);
    }

    @Override
    public void onVolumeCalFinish(float volume) {
        sendToUnity("onVolumeCalFinish", volume);
    }

    @Override
    public void onTuneFinish(float frequency, float adjustHz) {
        sendToUnity("onTuneFinish", frequency, adjustHz);
    }

    @Override
    public void onRecognizeFinish(int recognizedState, int recognizedScore, int score, int correctNum, int accuNum, int continuousNum) {
        sendToUnity("onRecognizeFinish", recognizedState, recognizedScore, score, correctNum, accuNum, continuousNum);
    }

    @Override
    public void onChordFinish(int[] chords, float[] scores, int music_log_state, int score, int lastScore) {
        // Arrays become bracketed text inside the '|' string. For example, chords {1, 4}, scores
        // {0.5}, 2, 90 and 80 give "[1, 4]|[0.5]|2|90|80". The commas inside the brackets do not
        // clash with the separator.
        sendToUnity("onChordFinish", Arrays.toString(chords), Arrays.toString(scores), music_log_state, score, lastScore);
    }

    @Override
    public void recordCallback(byte[] data) {
        // Raw audio bytes go to the screen recorder, not to Unity.
        ReplayKitHandler.getInstance().recordCallback(data);
    }

    @Override
    public void onPlayOverCallback(int index, float progress) {
        sendToUnity("onPlayOverCallback", index, progress);
    }

    /**
     * Unity takes one string a message: the values are joined with '|'.
     */
    private static void sendToUnity(String method, Object... values) {
        // The separator goes before each value except the first, so the values 3 and 1.5f give
        // "3|1.5", and no values give an empty string. append(Object) uses String.valueOf, so a
        // null value becomes "null".
        StringBuilder message = new StringBuilder();
        for (Object value : values) {
            if (message.length() > 0) {
                message.append('|');
            }
            message.append(value);
        }
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, message.toString());
    }
}
