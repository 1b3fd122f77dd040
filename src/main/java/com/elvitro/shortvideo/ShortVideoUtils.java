package com.elvitro.shortvideo;

import android.app.Application;

import com.elvitro.xlogger.xlog.XLog;

/**
 * 短视频模块入口
 */
public class ShortVideoUtils {

    private static Application sApplication;

    /**
     * Called once the user has agreed to the privacy terms; keeps the application for the module.
     */
    public static void init(Application application) {
        sApplication = application;
        XLog.i("短视频模块初始化");
    }
}
