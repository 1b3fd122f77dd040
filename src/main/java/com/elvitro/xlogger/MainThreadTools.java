/*
 * Finds a live Activity by reading the framework's ActivityThread records through reflection, then
 * uses it to run callbacks on the UI thread. UITherahEvent asks GetMainActivity for an Activity.
 * GetMainActivity reuses the cached m_mainActivity while it is not destroyed and otherwise rescans
 * through GetAllActivitys. UITherahEvent then posts the callback through runOnUiThread.
 */
package com.elvitro.xlogger;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainThreadTools {

    static String TAG = "MainThreadTools";

    /**
     * Needs at least one live Activity; with none, GetMainActivity logs the error and the callback
     * does not run.
     */
    public static void UITherahEvent(Message msg, IActivityCallback callback) {

        final Activity activity = GetMainActivity();
        if (activity == null) {
            return;
        }
        Log.e(TAG,"进入UI线程............."+"当前Activity............"+activity.getClass().getName());

        // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
        // queues it, so the callback may run after this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onCallback(activity,msg);
            }
        });
    }

    /**
     * Reads the hidden mActivities map of the current ActivityThread and takes each record's
     * activity field. Any reflection failure is printed, and the list gathered so far, possibly
     * empty, is returned instead of an exception.
     */
    public static List<Activity> GetAllActivitys(){
        List<Activity> activities = new ArrayList<Activity>();
        try {
            // 通过反射读取 ActivityThread 中记录的所有 Activity
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method activityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            activityThreadMethod.setAccessible(true);
            Object activityThread = activityThreadMethod.invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities2 = (Map<Object, Object>) activitiesField.get(activityThread);
            Iterator iterator = activities2.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry entry = (Map.Entry) iterator.next();
                Object activityRecord = entry.getValue();
                Class<?> activityRecordClass = activityRecord.getClass();
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                activities.add(activity);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  activities;
    }

    /**
     * Cached after the first non-null lookup and reused until that Activity is destroyed.
     */
    public static Activity m_mainActivity;

    public static Activity GetMainActivity() {

        Log.e(TAG,"当前线程："+ Thread.currentThread().getName());

        if(m_mainActivity != null && !m_mainActivity.isDestroyed()) {
            return m_mainActivity;
        }
        List<Activity> activities  = GetAllActivitys();
        Log.e(TAG,"当前线程activity栈size："+ activities.size());
        Activity o_mainActivity = null;

        // Every entry overwrites the candidate, so the last Activity in the map's iteration order
        // wins, not necessarily the one in front.
        for (int i = 0 ; i < activities.size(); i++) {
            Log.e(TAG,"Activity列表___" +i+"_________"+ activities.get(i).getLocalClassName());
            o_mainActivity = activities.get(i);
        }
        // The cache is updated even to null, so the next call rescans.
        m_mainActivity = o_mainActivity;

        if (o_mainActivity == null){
            Log.e(TAG,"严重错误.........."+"o_mainActivity==null............"+activities.size());
        }
        return o_mainActivity;
    }
}
