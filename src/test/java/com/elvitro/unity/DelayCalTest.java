/*
 * Checks the latency calibration screen opened over the Unity screen. The start button shows only
 * when the volume is high enough and no headset is plugged in. The screen reacts to volume changes
 * through the system settings URI and to headset broadcasts. A finished calibration reports its
 * result through the printed bridge message and then closes the screen within two seconds of
 * looper time.
 */
package com.elvitro.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.elvitro.UnityMessages;
import com.elvitro.musiclass.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DelayCalTest {

    private UnityPlayerActivity unity;
    private AudioManager audio;

    @Before
    public void openUnityScreen() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        audio = (AudioManager) unity.getSystemService(Context.AUDIO_SERVICE);
        // Full volume is the state in which the start button is shown, so each test begins with it
        // available.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    private DelayCalActivity open() {
        return Robolectric.buildActivity(DelayCalActivity.class).setup().get();
    }

    private static String text(DelayCalActivity activity) {
        return ((TextView) activity.findViewById(R.id.delay_text)).getText().toString();
    }

    private static int button(DelayCalActivity activity) {
        return activity.findViewById(R.id.btn_delay_cal).getVisibility();
    }

    @Test
    public void calibrationRunsAndItsResultClosesTheScreen() throws Exception {
        // Fixes the minimum buffer size that the audio track shadow reports while calibration
        // runs.
        ShadowAudioTrack.setMinBufferSize(3528);
        // Started before the screen opens, so messages sent while it opens and calibrates are
        // collected.
        UnityMessages.start();
        DelayCalActivity activity = open();
        File audio3 = new File(UnityUtil.getCacheDirectory(activity), "audio3.mp3");
        // The asset is copied to audio3.mp3 in the cache directory. Because the copy may still be
        // running when open returns, the loop polls up to 100 times 20 ms, 2 seconds in all, for
        // the copy to reach the asset's size.
        for (int i = 0; i < 100 && audio3.length() < activity.getAssets().open("audio3.mp3").available(); i++) {
            Thread.sleep(20);
        }
        assertEquals(activity.getAssets().open("audio3.mp3").available(), audio3.length());

        activity.onBackPressed();
        // Back is ignored before calibration has run.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_delay_cal).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_right).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("声音已校准", text(activity));
        assertTrue(UnityMessages.sent().contains("NativeBridgeHelper.onDelayCalFinish(40.0|0.04)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time are enough for the screen to close after the result.
        assertTrue(activity.isFinishing());

        DelayCalActivity again = open();
        again.findViewById(R.id.delay_finish).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void lowVolumeAndHeadsetHideTheStartButton() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        DelayCalActivity activity = open();
        assertEquals(activity.getString(R.string.delay_text_volume), text(activity));
        assertEquals(View.INVISIBLE, button(activity));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // Announces the change on the music stream's volume settings URI, which the screen
        // observes.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS_INT[AudioManager.STREAM_MUSIC]), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.delay_text_normal), text(activity));
        assertEquals(View.VISIBLE, button(activity));

        // With full volume set, a headset plug broadcast with state 1 hides the button and state 0
        // shows it again.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.delay_text_headset), text(activity));
        assertEquals(View.INVISIBLE, button(activity));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.delay_text_normal), text(activity));
        assertEquals(View.VISIBLE, button(activity));
    }
}
