/*
 * Checks the app's utility classes against Robolectric's device in one running sequence.
 * Main-thread events reach the live Unity activity, storage figures come from the registered file
 * system stats, dates follow the default time zone, and sizes follow the xhdpi qualifier. Exiting
 * the app finishes every open Unity activity, and a second test pins how formatSize groups digits
 * and picks its unit.
 */
package com.elvitro.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import com.elvitro.music.IMusicApplication;
import com.elvitro.music.util.ListUtil;
import com.elvitro.music.util.UIHelper;
import com.elvitro.unity.UnityPlayerActivity;
import com.elvitro.xlogger.MainThreadTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HelpersTest {

    @Test
    public void helpersUnityCallsAnswerFromTheDevice() {
        Message message = Message.obtain();
        Activity[] ranOn = new Activity[1];
        // Called before any Unity activity exists. The assertion after the idle only shows that an
        // event posted once the activity is up runs with that activity.
        MainThreadTools.UITherahEvent(message, (activity, msg) -> ranOn[0] = activity);
        ActivityController<UnityPlayerActivity> first = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        MainThreadTools.UITherahEvent(message, (activity, msg) -> ranOn[0] = activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first.get(), ranOn[0]);
        first.destroy();
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        // With 100 total blocks and 10 available, the expected figures are those block counts
        // times the shadow's block size.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, MemoryStatus.getAvailableInternalMemorySize());
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, MemoryStatus.getTotalInternalMemorySize());
        assertTrue(MemoryStatus.getMaxMemory().matches("\\d+M"));

        // UTC fixes the expected strings. true reads the value as seconds and false as
        // milliseconds, which is why inputs a factor of 1000 apart land on the same day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("2023-11-14", TimeUtils.getDataStr(1700000000000L, false));
        assertEquals("2023.11.14_22:13:20", TimeUtils.getDataStr(1700000000L, true, TimeUtils.PATTERN_TIME1));

        // At xhdpi one dp is two pixels, so the 360dp width gives 720 and 10dp gives 20.
        assertEquals(720, UIHelper.getScreenWidth(unity));
        assertEquals(640, UIHelper.getScreenHeightLG(unity));
        assertEquals(20, UIHelper.dip2px(10));

        MainThreadTools.UITherahEvent(message, (activity, msg) -> ranOn[0] = activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The first activity has been destroyed, so the event must now run with the newer one.
        assertSame(unity, ranOn[0]);

        ToastUtil.shortToast(unity, "已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(ListUtil.isEmpty(null));

        Activity other = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        IMusicApplication.getInstance().exitApp();
        // exitApp must reach every Unity activity still open, not only the most recent one.
        assertTrue(unity.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void formatSizeGroupsDigitsAndStopsAtMiB() {
        assertEquals("1,023", MemoryStatus.formatSize(1023));
        assertEquals("1KiB", MemoryStatus.formatSize(1024));
        // 2,000,000,000 divided by 1,048,576 is about 1,907.3, and the fraction is dropped. 2 to
        // the 40th is 2 to the 20th MiB, which shows no unit above MiB is used.
        assertEquals("1,907MiB", MemoryStatus.formatSize(2000000000L));
        assertEquals("1,048,576MiB", MemoryStatus.formatSize(1L << 40));
    }
}
