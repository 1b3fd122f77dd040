package com.elvitro.Util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具类
 *
 */
public class ToastUtil {

    /**
     * 短时显示消息内容
     *
     * @param context 上下文对象
     * @param msg 消息内容
     */
    public static void shortToast(Context context, String msg) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时显示消息内容
     *
     * @param context 上下文对象
     * @param msg 消息内容
     */
    public static void longToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
