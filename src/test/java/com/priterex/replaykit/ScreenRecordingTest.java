/*
 * Drives ReplayKitHandler inside UnityPlayerActivity from the start of a recording to a finished
 * MP4, with the test answering each request the handler raises. Setup registers encoders, opens
 * the activity, replaces the handler singleton and binds the recording service. A test then calls
 * startRecording, answers the microphone fragment and the capture-consent request, and waits for
 * the recorder's Unity messages. Those messages come from another thread, so waitFor polls for
 * them, while main-thread work is run by idling the looper.
 */
package com.priterex.replaykit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;

import com.elvitro.UnityMessages;
import com.elvitro.unity.UnityPlayerActivity;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.priterex.replaykit.internal.ScreenRecordingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part is played here where Robolectric has none: the device's encoders, the user's
 * answers to the permission and capture-consent requests, the media projection the system hands
 * over, and binding the recording service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenRecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UnityPlayerActivity unity;
    private ReplayKitHandler handler;
    /**
     * Names of every method called on the fake media projection, in call order.
     */
    private final List<String> projectionCalls = new ArrayList<>();
    /**
     * The callback the recorder passes to the projection's start, kept so a test can end the
     * projection as the system would.
     */
    private IMediaProjectionCallback projectionCallback;

    @Before
    public void openUnityScreen() {
        // Registered before the activity and handler exist, so any encoder lookup they make
        // already sees them: AVC video at 1920 by 1080 and AAC audio at 48 kHz in stereo.
        addEncoder("c2.device.avc.encoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080));
        addEncoder("c2.device.aac.encoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2));
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Clears the static singleton so each test gets a new handler; without this, recording
        // state would carry over from the previous test.
        ReflectionHelpers.setStaticField(ReplayKitHandler.class, "INSTANCE", null);
        handler = ReplayKitHandler.getInstance();
        ScreenRecordingService service = Robolectric.setupService(ScreenRecordingService.class);
        // Robolectric does not bind services by itself, so bindService for this component is
        // answered with the binder of a service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordingService.class), service.onBind(null));
        // The microphone starts denied, so a recording with audio must go through
        // PermissionRequestFragment.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        UnityMessages.start();
    }

    private static void addEncoder(String name, MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true);
        // Only the video format has a width, so only the video encoder advertises Surface input.
        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(capabilities.build()).build());
    }

    /**
     * Idles first so pending fragment transactions are committed, then returns the first fragment
     * of the type in the activity's framework fragment manager.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : unity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The user answers the microphone request (request code 1112 of PermissionRequestFragment).
     */
    private void answerMicrophone(boolean grant) {
        PermissionRequestFragment asking = fragment(PermissionRequestFragment.class);
        if (grant) {
            // Granted before the callback runs, so a permission check made after the answer sees
            // the grant.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        asking.onRequestPermissionsResult(1112, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * The user answers the capture-consent screen (request code 1111); on consent the system hands
     * over a media projection.
     */
    private void answerCapture(boolean consent) {
        shadowOf(Looper.getMainLooper()).idle();
        // The consent request must target the system capture intent's component and be started for
        // result from the Unity activity.
        Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
        assertEquals(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent().getComponent(), request.getComponent());
        Intent data = null;
        if (consent) {
            Binder token = new Binder();
            // A dynamic proxy plays the projection: start keeps the callback, asBinder returns the
            // token, and applyVirtualDisplayFlags returns its flags unchanged; other methods
            // return true when they return boolean, and null otherwise.
            IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                        projectionCalls.add(method.getName());
                        switch (method.getName()) {
                            case "start": projectionCallback = (IMediaProjectionCallback) args[0]; return null;
                            case "asBinder": return token;
                            case "applyVirtualDisplayFlags": return args[0];
                            default: return method.getReturnType() == boolean.class ? true : null;
                        }
                    });
            // Attaching the proxy makes a local interface lookup on the token with the
            // IMediaProjection descriptor return it in-process, so the projection rebuilt from the
            // extra is this proxy.
            token.attachInterface(projection, IMediaProjection.class.getName());
            data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        }
        // A refusal sends RESULT_CANCELED with no data, as the system does.
        fragment(ScreenRecorderPermissionFragment.class).onActivityResult(1111, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls at most 500 times, 10 ms apart, for about five seconds, and fails with the method name
     * if the message never appears.
     */
    private static void waitFor(String unityMethod) throws InterruptedException {
        for (int i = 0; i < 500 && !UnityMessages.sent().contains(unityMethod); i++) {
            Thread.sleep(10);
        }
        assertTrue(unityMethod, UnityMessages.sent().contains(unityMethod));
    }

    /**
     * Every byte of a 700-byte frame holds its index, so each frame can be found in the written
     * file.
     */
    private static byte[] frame(int value) {
        byte[] frame = new byte[700];
        java.util.Arrays.fill(frame, (byte) value);
        return frame;
    }

    @Test
    public void recordingGivesUnityAnMp4WithTheAppsAudio() throws Exception {
        handler.initialise();
        assertTrue(UnityMessages.sent().contains("ReplayKitInternal.OnReplayKitInitialiseSuccess()"));
        // With true the microphone is asked for first; the tests that pass false go straight to
        // capture consent.
        handler.startRecording(true, 3, 1f);
        answerMicrophone(true);
        answerCapture(true);
        waitFor("OnReplayKitRecordingStarted");
        assertTrue(handler.isRecording());

        for (int i = 1; i <= 10; i++) {
            unity.recordCallback(frame(i));
        }
        handler.stopRecording();
        waitFor("OnReplayKitRecordingAvailable");
        assertTrue(UnityMessages.sent().contains("OnReplayKitRecordingStopped"));
        File mp4 = new File(handler.getRecordingPath());
        assertTrue(mp4.getName().endsWith(".mp4"));
        assertTrue(UnityMessages.sent().contains("OnReplayKitRecordingAvailable(" + mp4.getPath() + ")"));
        // ISO-8859-1 maps each byte to one character, so runs of bytes can be searched as text.
        String written = new String(Files.readAllBytes(mp4.toPath()), "ISO-8859-1");
        // The first six frames (0.1 s at 60 fps) are dropped for the audio delay.
        for (int i = 1; i <= 10; i++) {
            // Searching for 100 equal bytes rather than a whole frame finds a frame even if the
            // file splits it: frames 1 to 6 must be absent and 7 to 10 present.
            assertEquals("frame " + i, i > 6, written.contains(new String(frame(i), "ISO-8859-1").substring(0, 100)));
        }

        assertTrue(handler.isPreviewAvailable());
        assertTrue(handler.previewRecording());
        shadowOf(Looper.getMainLooper()).idle();
        // Preview starts a view intent for video/mp4 with a content URI rather than a file path.
        Intent view = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("content", view.getData().getScheme());

        handler.sharePreviewRecording("我的演奏", "来听听");
        // The started intent carries the send intent in its EXTRA_INTENT, and the second argument
        // of sharePreviewRecording becomes the text.
        Intent send = shadowOf(unity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("来听听", send.getStringExtra(Intent.EXTRA_TEXT));

        handler.savePreviewRecordingToGallery("我的演奏");
        assertTrue(UnityMessages.sent().contains("OnReplayKitPreviewSaveSuccess"));
        // The first insert into the media store is named with the title given to save.
        assertEquals("我的演奏", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().get(MediaStore.MediaColumns.DISPLAY_NAME));
        byte[] recorded = Files.readAllBytes(mp4.toPath());
        // Deleting the file forces the save to fail; the same bytes are then written back so
        // discard has a file to remove.
        assertTrue(mp4.delete());
        handler.savePreviewRecordingToGallery("我的演奏");
        assertTrue(UnityMessages.sent().contains("OnReplayKitPreviewSaveFailed(保存录屏文件到相册失败)"));
        Files.write(mp4.toPath(), recorded);

        assertTrue(handler.discardRecording());
        assertFalse(mp4.exists());
        assertFalse(handler.isPreviewAvailable());
        // After discard no preview remains, so saving fails with a different message than for a
        // missing file.
        handler.savePreviewRecordingToGallery("");
        assertTrue(UnityMessages.sent().contains("OnReplayKitPreviewSaveFailed(预览文件不可用)"));
    }

    @Test
    public void refusingTheMicrophoneOrTheCaptureFailsTheRecording() {
        handler.startRecording(true, 3, 1f);
        // A denied microphone fails the recording with its own message.
        answerMicrophone(false);
        assertTrue(UnityMessages.sent().contains("OnReplayKitRecordingFailed(录音权限未开启~)"));

        handler.startRecording(true, 3, 1f);
        answerMicrophone(true);
        // With the microphone granted, refusing capture fails the recording with another message
        // and leaves nothing recording.
        answerCapture(false);
        assertTrue(UnityMessages.sent().contains("OnReplayKitRecordingFailed(录屏权限未开启)"));
        assertFalse(handler.isRecording());
    }

    @Test
    public void aProjectionEndedFromOutsideOrRefusingTheDisplayEndsTheRecording() throws Exception {
        // Without audio no microphone request is made, so the test answers capture consent
        // directly.
        handler.startRecording(false, 3, 1f);
        answerCapture(true);
        waitFor("OnReplayKitRecordingStarted");
        // Calls the recorder's callback as the system does when a projection is ended from
        // outside.
        projectionCallback.onStop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityMessages.sent().contains("OnReplayKitRecordingFailed(录屏失败，请确认是否有投屏或其他录屏服务~)"));
        // The ended recorder hands over what it wrote, so its worker is done before the next start.
        waitFor("OnReplayKitRecordingAvailable");

        // Restarts the message log and clears the projection's calls, so later checks see only the
        // second attempt.
        UnityMessages.start();
        projectionCalls.clear();
        // The system's display manager refuses the projection, as when another app is casting.
        DisplayManagerGlobal displays = DisplayManagerGlobal.getInstance();
        // The real display manager binder is kept so that every other call is delegated to it.
        IDisplayManager system = ReflectionHelpers.getField(displays, "mDm");
        ReflectionHelpers.setField(displays, "mDm", Proxy.newProxyInstance(IDisplayManager.class.getClassLoader(),
                new Class<?>[]{IDisplayManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("createVirtualDisplay")) {
                        throw new SecurityException("Invalid media projection");
                    }
                    return method.invoke(system, args);
                }));
        handler.startRecording(false, 3, 1f);
        answerCapture(true);
        waitFor("OnReplayKitRecordingFailed(录屏失败，请确认是否有投屏或其他录屏服务~)");
        shadowOf(Looper.getMainLooper()).idle();
        // After the refused display, the handler stops the projection it was given.
        assertTrue(projectionCalls.contains("stop"));
        assertFalse(handler.isRecording());
    }

    @Test
    public void aRequestedResolutionCapsTheRecordedSize() throws Exception {
        // The requested 480 by 640 is below the 720 by 1280 pixel screen of the config qualifiers
        // (360 by 640 dp at xhdpi, which doubles the pixels).
        ReplayKitHandler.setScreenResolution(480, 640);
        handler.startRecording(false, 3, 1f);
        answerCapture(true);
        waitFor("OnReplayKitRecordingStarted");
        Display[] displays = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
        Point size = new Point();
        // The test takes the last display listed as the recording's virtual display.
        displays[displays.length - 1].getSize(size);
        assertEquals(new Point(480, 640), size);
        // The resolution is static and would otherwise reach later tests.
        ReplayKitHandler.setScreenResolution(ReplayKitHandler.DEFAULT_SCREEN_WIDTH, ReplayKitHandler.DEFAULT_SCREEN_HEIGHT);
        // The recorder's worker is done only once the recording is handed over.
        handler.stopRecording();
        waitFor("OnReplayKitRecordingAvailable");
    }
}
