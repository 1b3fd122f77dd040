/*
 * Runs UnityPlayerActivity under Robolectric and checks three behaviours through Android's shadows
 * rather than through Unity. The keyboard test reaches the MusicUnity view inside the activity and
 * reads the shadow input method manager after each call. The connectivity test sets network states
 * on the shadow connectivity manager, broadcasts a change, runs the main looper, and then reads
 * the latest toast and the messages collected through UnityMessages. The last test reads each
 * transparent activity's declared orientation and advances the main looper clock to find when the
 * activity finishes.
 */
package com.elvitro.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.elvitro.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityScreenTest {

    @Test
    public void unityScreenShowsUnityAndDrivesTheKeyboard() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Relies on the activity placing its MusicUnity as the first child of the content frame;
        // any other layout fails here with a ClassCastException.
        MusicUnity unity = (MusicUnity) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Only whether the keyboard shows is checked; the argument values play no part in the
        // assertions.
        unity.showSoftInput("", 0, false, false, false, false, "", 0, false, false);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        unity.hideSoftInput();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void connectivityChangesReachUnityAndAreToasted() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are detailed state, network type, subtype, availability and state; mobile
        // starts disconnected and Wi-Fi connected.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        wifi.setExtraInfo("HomeWifi");
        UnityMessages.start();

        // No active network at all is the disconnected case.
        shadowOf(cm).setActiveNetworkInfo(null);
        connectivityChanged(activity);
        assertEquals("网络已断开", ShadowToast.getTextOfLatestToast());
        assertTrue(UnityMessages.sent().contains("NativeBridgeHelper.onNetWorkChanged"));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivityChanged(activity);
        assertEquals("已连接WiFi(HomeWifi)", ShadowToast.getTextOfLatestToast());

        // The active network is still Wi-Fi here, so the expected mobile toast shows that a
        // connected TYPE_MOBILE entry is reported ahead of Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        connectivityChanged(activity);
        assertEquals("已连接移动网络", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Broadcast delivery goes through the main looper, so idling it makes the receiver, and the
     * toast it shows, run before the caller asserts.
     */
    private static void connectivityChanged(Context context) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void transparentScreensOpenInTheirOrientationAndCloseAfter200ms() {
        TransparentLandActivity land = Robolectric.buildActivity(TransparentLandActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation(land));
        // After 150 ms the activity must still be open; 50 ms more reaches 200 ms and it must be
        // finishing, which pins the delay between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(land.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(land.isFinishing());

        TransparentVerticalActivity vertical = Robolectric.buildActivity(TransparentVerticalActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation(vertical));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(vertical.isFinishing());
    }

    /**
     * Reads the orientation declared for the activity in the manifest, not one requested at run
     * time; a missing entry fails the test as an AssertionError.
     */
    private static int orientation(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
