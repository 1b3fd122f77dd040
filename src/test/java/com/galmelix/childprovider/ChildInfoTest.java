/*
 * Checks BoeChildUtils' queries against the launcher's ChildProvider as registered in Robolectric.
 * Rows inserted at the all-children, current-child and device-info URIs come back as Child and
 * DeviceInfo objects. Without the provider, every query returns an empty list.
 */
package com.galmelix.childprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.galmelix.homeworklauncher.ChildProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChildInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds one child row; with a null grade neither grade nor parentPhone is put, so the row
     * lacks both columns.
     */
    private static ContentValues child(int id, String nickName, String grade, String parentPhone) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("nickName", nickName);
        values.put("headPhoto", "head" + id + ".png");
        values.put("slogan", "加油");
        values.put("sex", 1);
        values.put("birth", "2015-06-01");
        values.put("createUid", "u" + id);
        if (grade != null) {
            values.put("grade", grade);
            values.put("parentPhone", parentPhone);
        }
        return values;
    }

    @Test
    public void childrenAndDeviceInfoComeFromTheLaunchersProvider() {
        // Registers the provider under its authority so the URIs from BoeChildUtils resolve; the
        // second test skips this step.
        Robolectric.setupContentProvider(ChildProvider.class, ChildProvider.AUTHORITY);
        context.getContentResolver().insert(Uri.parse(BoeChildUtils.INSTANCE.getAllUrl()), child(1, "小明", "三年级", "13800000000"));
        context.getContentResolver().insert(Uri.parse(BoeChildUtils.INSTANCE.getAllUrl()), child(2, "小红", null, null));
        // Child 2 is also written to the current-child URI, so queryCurrentChild returns only that
        // child.
        context.getContentResolver().insert(Uri.parse(BoeChildUtils.INSTANCE.getChildInfoUrl()), child(2, "小红", null, null));
        ContentValues device = new ContentValues();
        device.put("launcherSN", "SN0001");
        device.put("launcherMac", "00:11:22:33:44:55");
        context.getContentResolver().insert(Uri.parse(BoeChildUtils.INSTANCE.getDeviceInfoUrl()), device);

        List<Child> children = BoeChildUtils.INSTANCE.queryAllChildren(context);
        // The constructor takes parentPhone before grade, unlike the order in which the columns
        // are put.
        assertEquals(new Child(1, "小明", "head1.png", "加油", 1, "2015-06-01", "u1", "13800000000", "三年级"), children.get(0));
        assertEquals(2, children.size());
        List<Child> current = BoeChildUtils.INSTANCE.queryCurrentChild(context);
        assertEquals(1, current.size());
        assertEquals("小红", current.get(0).getNickName());
        // Missing columns come back differently: an absent grade reads as an empty string, while
        // an absent parentPhone reads as null.
        assertEquals("", current.get(0).getGrade());
        assertNull(current.get(0).getParentPhone());
        assertEquals(new DeviceInfo("SN0001", "00:11:22:33:44:55"), BoeChildUtils.INSTANCE.queryDeviceInfo(context).get(0));
    }

    @Test
    public void withoutTheLauncherEveryQueryIsEmpty() {
        // With no provider for the authority, each query returns an empty list rather than null or
        // an exception.
        assertTrue(BoeChildUtils.INSTANCE.queryAllChildren(context).isEmpty());
        assertTrue(BoeChildUtils.INSTANCE.queryCurrentChild(context).isEmpty());
        assertTrue(BoeChildUtils.INSTANCE.queryDeviceInfo(context).isEmpty());
    }
}
