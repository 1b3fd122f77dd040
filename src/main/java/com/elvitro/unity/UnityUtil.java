/*
 * Static helpers for the Unity side. getCacheDirectory falls back from external to internal cache.
 * The toast helpers hand a resource string or text to ToastUtil or to a new UIHelper.
 */
package com.elvitro.unity;

import android.content.Context;

import com.elvitro.Util.ToastUtil;
import com.elvitro.music.IMusicApplication;
import com.elvitro.music.util.UIHelper;

import java.io.File;

public class UnityUtil {

    /**
     * The app's external cache directory, or its internal one when external storage is absent.
     */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is not available, and then the
        // internal cache is used.
        return dir != null ? dir : context.getCacheDir();
    }

    public static void toastMsg(int stringId) {
        // Resolves the string through the application instance, so IMusicApplication.onCreate must
        // have run.
        ToastUtil.shortToast(IMusicApplication.getInstance(), IMusicApplication.getInstance().getString(stringId));
    }

    public static void toastMsgLong(int stringId) {
        new UIHelper().toastMsg(stringId);
    }

    public static void toastMsgLong(String msg) {
        new UIHelper().toastMsg(msg);
    }
}
