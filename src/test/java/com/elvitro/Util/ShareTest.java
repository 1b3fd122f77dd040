/*
 * Checks that ShareUtils sends images and links to the right ShareSDK platform with the right
 * parameters. Before each test every platform gets the same listener, whose completions fill
 * platforms and shared in call order. UnityMessages starts collecting after the Unity screen is
 * built, so only messages sent during the test itself are seen.
 */
package com.elvitro.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elvitro.UnityMessages;
import com.elvitro.unity.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static final String[] PLATFORMS = {"SinaWeibo", "Wechat", "QQ", "WechatMoments", "QZone"};
    /**
     * Each code must reach the platform at the same position in PLATFORMS; the order check in
     * sharesReachTheirPlatforms relies on this.
     */
    private static final int[] CODES = {1, 22, 24, 23, 6};
    private static final String URL = "http://musicapp.example/share/7";

    private Activity unity;
    private final List<String> platforms = new ArrayList<>();
    private final List<HashMap<String, Object>> shared = new ArrayList<>();
    /**
     * Only completions are recorded. An error or cancel leaves both lists unchanged, so a failed
     * share shows up as a missing or stale entry.
     */
    private final PlatformActionListener recorder = new PlatformActionListener() {
        public void onComplete(Platform platform, int action, HashMap<String, Object> params) {
            platforms.add(platform.getName());
            shared.add(params);
        }
        public void onError(Platform platform, int action, Throwable throwable) { }
        public void onCancel(Platform platform, int action) { }
    };

    @Before
    public void openUnityScreen() {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        for (String name : PLATFORMS) {
            ShareSDK.getPlatform(name).setPlatformActionListener(recorder);
        }
        UnityMessages.start();
    }

    private HashMap<String, Object> last() {
        // If no share has completed yet, shared.size() - 1 is -1 and get throws
        // IndexOutOfBoundsException.
        return shared.get(shared.size() - 1);
    }

    @Test
    public void sharesReachTheirPlatforms() {
        for (int code : CODES) {
            ShareUtils.ShareImage("/sdcard/score.png", code, unity, recorder);
            assertEquals(Platform.SHARE_IMAGE, last().get("shareType"));
            assertEquals("/sdcard/score.png", last().get("imagePath"));
        }
        // List equality checks both which platforms completed and the order they completed in.
        assertEquals(List.of(PLATFORMS), platforms);
        assertTrue(UnityMessages.sent().contains("NativeBridgeHelper.onShared(11)"));
        assertTrue(UnityMessages.sent().contains("NativeBridgeHelper.onShared(12)"));
        assertTrue(UnityMessages.sent().contains("NativeBridgeHelper.onShared(13)"));

        ShareUtils.ShareUrl(URL, "来听我弹的曲子", 24, unity, recorder);
        assertEquals(Platform.SHARE_WEBPAGE, last().get("shareType"));
        assertEquals(URL, last().get("url"));
        assertEquals("来听我弹的曲子", last().get("text"));

        ShareUtils.ShareUrl(URL, "我的作品", "http://musicapp.example/cover.jpg", 22, unity, recorder);
        assertEquals(Platform.SHARE_WEBPAGE, last().get("shareType"));
        assertEquals("我的作品", last().get("title"));
        assertEquals("http://musicapp.example/cover.jpg", last().get("imageUrl"));
        // No text is passed to this overload, so the default text is expected.
        assertEquals("音乐课", last().get("text"));

        ShareUtils.ShareImage("/sdcard/score.png", 99, unity, recorder);
        // An unknown code such as 99 falls back to the first platform in the list.
        assertEquals("SinaWeibo", platforms.get(platforms.size() - 1));
    }

    @Test
    public void emptyTitleAndTextTakeDefaultsAndWechatLinksGetTheAppIcon() {
        ShareUtils.ShareUrl(URL, "", 6, unity, recorder);
        assertEquals("分享", last().get("title"));
        assertEquals("音乐课", last().get("text"));
        assertEquals(URL, last().get("titleUrl"));

        ShareUtils.ShareUrl(URL, "", 22, unity, recorder);
        assertEquals(Platform.SHARE_WEBPAGE, last().get("shareType"));
        // The image path must name a file with content; a missing file has length 0 and fails this
        // check.
        assertTrue(new File((String) last().get("imagePath")).length() > 0);

        ShareUtils.ShareUrl(URL, "听听看", 1, unity, recorder);
        // With a non-empty text on code 1, the URL is appended directly after the text with no
        // separator.
        assertEquals("听听看" + URL, last().get("text"));
    }
}
