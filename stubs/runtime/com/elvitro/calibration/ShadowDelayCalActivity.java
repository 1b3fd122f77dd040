package com.elvitro.calibration;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.elvitro.unity.DelayCalActivity;
import com.elvitro.unity.OnTuneListener;
import com.unity3d.player.UnityPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native audio engine behind DelayCalActivity's native methods (not in this
 * repository), as a Robolectric shadow listed in robolectric.properties. Between create and
 * stopCal, testDelay reports to the Unity activity's OnTuneListener the output delay of the
 * device's audio buffer: the smallest buffer AudioTrack takes at the engine's sample rate, in
 * milliseconds, and as a share of a second.
 */
@Implements(DelayCalActivity.class)
public class ShadowDelayCalActivity extends ShadowActivity {

    private static final int SAMPLE_RATE = 44100;

    private String mAudioPath;

    @Implementation
    public void create(String path) {
        mAudioPath = path;
    }

    @Implementation
    public void testDelay() {
        if (mAudioPath == null) {
            // Not created, or stopped: nothing plays, nothing is measured.
            return;
        }
        int bufferBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        float delayMs = bufferBytes / 2f / SAMPLE_RATE * 1000;
        ((OnTuneListener) UnityPlayer.currentActivity).onDelayCalFinish(delayMs, delayMs / 1000);
    }

    @Implementation
    public void stopCal() {
        mAudioPath = null;
    }
}
