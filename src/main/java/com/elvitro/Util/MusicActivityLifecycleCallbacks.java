/*
 * Logs every activity lifecycle callback and tracks the activities that were created but not yet
 * destroyed, so removeAllActivities can finish them all at once. onActivityCreated adds to the
 * list and onActivityDestroyed removes from it; the other callbacks only log.
 */
package com.elvitro.Util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elvitro.music.IMusicApplication;
import com.elvitro.xlogger.xlog.XLog;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * 用于管理应用界面activity的生命周期
 */
public class MusicActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * 活动对象列表
     */
    private List<Activity> activities = new LinkedList<>();

    /**
     * Exit transition resource passed to overridePendingTransition when all activities are
     * finished. It is static and public, so any code can set it; 0 means no animation.
     */
    public static int sAnimationId = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        XLog.i(IMusicApplication.LOG_TAG, "activity 生命周期回调 onActivityCreated " + activity.getLocalClassName());
        addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        XLog.i(IMusicApplication.LOG_TAG, "activity 生命周期回调 onActivityStarted " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        XLog.i(IMusicApplication.LOG_TAG, "activity 生命周期回调 onActivityResumed " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        XLog.i(IMusicApplication.LOG_TAG, "activity 生命周期回调 onActivityPaused " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        XLog.i(IMusicApplication.LOG_TAG, "activity 生命周期回调 onActivityStopped " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        XLog.i(IMusicApplication.LOG_TAG, "activity 生命周期回调 onActivitySaveInstanceState " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        XLog.i(IMusicApplication.LOG_TAG, "activity 生命周期回调 onActivityDestroyed " + activity.getLocalClassName());
        removeActivity(activity);
    }

    /**
     * 添加活动对象
     *
     * @param activity 要添加的活动对象
     */
    public void addActivity(Activity activity) {
        // Creates the list if it is null, and skips an activity already present, so a repeated
        // create callback adds no duplicate.
        if (activities == null) {
            activities = new LinkedList<>();
        }
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    /**
     * 移除活动对象
     *
     * @param activity 要移除的活动对象
     */
    public void removeActivity(Activity activity) {
        if (activities == null) {
            return;
        }
        // Removes the first equal entry; since addActivity never stores duplicates, that is the
        // only one.
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    /**
     * 关闭所有的Activity
     */
    public void removeAllActivities() {
        if (activities == null) {
            return;
        }
        // Calls finish on each tracked activity and sets its transition, with enter animation 0
        // and exit sAnimationId. The list is not cleared here; an entry leaves it only when
        // removeActivity runs, as onActivityDestroyed does.
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
                activity.overridePendingTransition(0, sAnimationId);
            }
        }
    }
}
