package com.elvitro.music;

import android.app.Application;
import android.os.Process;

import com.elvitro.Util.MusicActivityLifecycleCallbacks;

/**
 * The application: keeps the instance for the static helpers and tracks every screen so that
 * exitApp can close them all.
 */
public class IMusicApplication extends Application {

    public static final String LOG_TAG = "IMusicApplication";

    private static IMusicApplication sInstance;
    private MusicActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    public static IMusicApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mActivityLifecycleCallbacks = new MusicActivityLifecycleCallbacks();
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    /**
     * 关闭所有页面并结束进程
     */
    public void exitApp() {
        mActivityLifecycleCallbacks.removeAllActivities();
        Process.killProcess(Process.myPid());
    }
}
