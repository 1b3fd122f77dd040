/*
 * Catches uncaught exceptions for the whole process. init registers the single instance as the
 * default handler and keeps the handler that was there before. Each crash then goes through
 * uncaughtException, which writes a report file, passes a text summary to the IMsgCallback and
 * hands off to the earlier handler or exits the app. The directory and file name are fixed once in
 * init and kept in static fields, so init (through S_Init) must run before any report can be
 * saved.
 */
package com.elvitro.xlogger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.elvitro.Util.FileUtils;
import com.elvitro.Util.TimeUtils;
import com.elvitro.music.IMusicApplication;
import com.elvitro.xlogger.xlog.XLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Process-wide singleton that writes a crash report to a file, hands the crash to the caller's
 * IMsgCallback, then passes it on to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Crash";
    /**
     * Created eagerly with the class, so GetInstance never returns null and every caller shares
     * one handler.
     */
    private static final CrashHandler sInstance = new CrashHandler();
    private Context mContext;
    /**
     * This is only a default. init replaces it with a name stamped at init time, so every report
     * written during one process run, test dumps included, goes to that same file.
     */
    private static  String logPath =  "/storage/emulated/0/crash.trace.txt";
    /**
     * Holds the handler that was installed before init. When it is null, uncaughtException exits
     * the app itself instead of chaining.
     */
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    /**
     * Holds the crash directory and stays null until init sets it. dumpExceptionToSDCard and
     * getCrashPath both treat an empty value as not initialised.
     */
    private static  String o_PATH ;

    private IMsgCallback msgCallback;

    /**
     * Uses the application singleton as the Context. A path longer than five characters replaces
     * the default crash directory.
     */
    public void S_Init(IMsgCallback msgCallback,String path){
        init(IMusicApplication.getInstance(),msgCallback,path);
    }

    private CrashHandler() {
    }

    public static CrashHandler GetInstance() {
        return sInstance;
    }

    private void init(Context context, IMsgCallback msgCallback, String path) {
        if (context == null){ return;}

        XLog.i(TAG, "getCacheDir== "+context.getCacheDir().getPath());
        XLog.i(TAG, "getFilesDir== "+context.getFilesDir().getPath());
        // Both are null while shared storage is unavailable.
        XLog.i(TAG, "getExternalCacheDir== "+context.getExternalCacheDir());
        XLog.i(TAG, "getExternalFilesDir== "+context.getExternalFilesDir(""));
        XLog.i(TAG, "getExternalStorageDirectory== "+Environment.getExternalStorageDirectory().getPath());

        // The trailing separator matters because logPath is built by plain concatenation onto
        // o_PATH.
        // Null as well while shared storage is unavailable; o_PATH then stays unset unless a path
        // is given below.
        File crashDir = context.getExternalFilesDir("logList/currLogList/2382_4.6.3/crash_log");
        if (crashDir != null) {
            o_PATH = crashDir.getPath()+ File.separator;
        }

        this.msgCallback = msgCallback;
        // 传入的路径有效时覆盖默认路径
        if (path != null && path.length() > 5 ){
            // The given path is used verbatim, so it needs its own trailing separator: "/a/logs"
            // yields a file named like "/a/logs<time>_crash.txt".
            o_PATH = path;
        }

        // The previous handler must be read before it is replaced; otherwise the hand-off in
        // uncaughtException would have nothing to pass to.
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mContext = context.getApplicationContext();
        // Computed once here, so the timestamp in the name is the init time, not the crash time.
        logPath = o_PATH +
                TimeUtils.getDataFormatStr("yyyy.MM.dd_HH:mm:ss") + "_" +
                "crash.txt";
    }

    /**
     * Writes a test report into the crash file without calling the callback or the previous
     * handler, so the process keeps running.
     */
    public void S_test_crash01(){
        XLog.e(TAG,"test crash");
        try {
            dumpExceptionToSDCard(new Throwable("test crash"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        XLog.i(TAG,"捕获到了异常");
        try {
            // The file is written first, before the callback and the hand-off. Its failures are
            // caught so the remaining steps still run.
            dumpExceptionToSDCard(throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadExceptionToServer(throwable);
        throwable.printStackTrace();
        //如果系统提供了默认的异常处理器，则交给系统去结束程序，否者就由自己结束
        if (mDefaultCrashHandler != null) {
            XLog.i(TAG,"交给系统异常处理器处理");
            mDefaultCrashHandler.uncaughtException(thread, throwable);
        } else {
            //退出程序
            XLog.i(TAG,"杀掉进程");
            IMusicApplication.getInstance().exitApp();
        }
    }

    /**
     * Builds the whole report in memory and writes it in one call: a start marker, the current
     * time, device info, the stack trace and an end marker. Nothing is written when shared storage
     * is not mounted or o_PATH was never set.
     */
    private void dumpExceptionToSDCard(Throwable throwable) {

        //sd卡存在
        if (!Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            XLog.e(TAG, "sdcard unmounted,skip dump exception");
            return;
        }
        if (TextUtils.isEmpty(o_PATH)) {return; }
        File dir = new File(o_PATH);
        if (!dir.exists()) {
            //创建文件夹
            dir.mkdirs();
        }
        String curDateTime = TimeUtils.getDataFormatStr("yyyy.MM.dd_HH:mm:ss");

        File crashFile = new File(logPath);

        StringWriter sw = new StringWriter();//将出错的栈信息输出打印在内存中
        PrintWriter pw = new PrintWriter(sw);
        pw.println("--------------------------------------->start<--------------------------------------------");
        pw.println(curDateTime);
        dumpPhoneInfo(pw);
        pw.println();
        throwable.printStackTrace(pw);
        pw.println("---------------------------------------->end<---------------------------------------------");

        pw.close();
        String err = sw.toString();
        if (crashFile.exists()){
            FileUtils.appendFileWithFOS(logPath,err);
        }else {
            FileUtils.writeFile(logPath,err);
        }

        XLog.e(TAG,"保存崩溃信息__logPath..." + logPath);
    }

    /**
     * Writes one labelled line each for app version name and code, OS release and API level,
     * maker, model and CPU ABIs. Prints nothing without a Context, and any failure is logged and
     * swallowed, so a report may hold only the lines written before it.
     */
    private void dumpPhoneInfo(PrintWriter pw) {
        try {
            if (mContext == null){
                return;
            }
            // 应用的版本名称和版本号
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            pw.print("App Version: ");
            pw.print(pi.versionName);
            pw.print("_");
            pw.println(pi.versionCode);
            pw.print("OS Version: ");
            pw.print(Build.VERSION.RELEASE);
            pw.print("_");
            pw.println(Build.VERSION.SDK_INT);
            pw.print("Vendor: ");
            pw.println(Build.MANUFACTURER);
            pw.print("Model: ");
            pw.println(Build.MODEL);
            pw.print("CPU ABI: ");
            // From Lollipop on, the full list is printed in Arrays.toString form, such as
            // "[arm64-v8a, armeabi-v7a]". Older releases expose only the single CPU_ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pw.println(Arrays.toString(Build.SUPPORTED_ABIS));
            } else {
                pw.println(Build.CPU_ABI);
            }
        } catch (Exception e) {
            XLog.i(TAG,"崩溃日志，获取手机各项信息出错");
            e.printStackTrace();
        }
    }
    /**
     * Runs only when a callback was given. Builds one string of stack frames, each on its own
     * line, followed by the same device fields as dumpPhoneInfo with no separators between them.
     * That string is passed with the throwable's message, which can be null, at level 4.
     */
    private void uploadExceptionToServer(Throwable e) {
        if (msgCallback != null){
          StringBuffer sb = new StringBuffer();
          StackTraceElement[] trackes = e.getStackTrace();
          for (int i = 0, length = trackes.length; i < length; i++) {
              sb.append("\n " + trackes[i]);
          }
          try {
              // A null mContext throws here and is caught, so the version is simply left out.
              PackageManager pm = mContext.getPackageManager();
              PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(),
                      PackageManager.GET_ACTIVITIES);
              sb.append("App Version: ");
              sb.append(pi.versionName);
              sb.append("_");
              sb.append(pi.versionCode);
          } catch (Exception e1) {
              Log.e(TAG, "dump crash info failed");
          }
          sb.append("OS Version: ");
          sb.append(Build.VERSION.RELEASE);
          sb.append("_");
          sb.append(Build.VERSION.SDK_INT);
          sb.append("Vendor: ");
          sb.append(Build.MANUFACTURER);
          sb.append("Model: ");
          sb.append(Build.MODEL);
          sb.append("CPU ABI: ");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              sb.append(Arrays.toString(Build.SUPPORTED_ABIS));
          } else {
              sb.append(Build.CPU_ABI);
          }

         msgCallback.onCallback(e.getMessage(), 4, sb.toString());
      }



    }
    /**
     * 保存错误信息到文件中
     *
     * @param filePath
     * @param errorReport
     */
    private  void saveToFile(String filePath,
                                    String errorReport, Throwable ex) {
        PrintWriter printWriter = null;
        try {
            // FileWriter without the append flag replaces any existing content with this one
            // report.
            printWriter =
                    new PrintWriter(new BufferedWriter(new FileWriter(filePath)));
            printWriter.println(errorReport);
            dumpPhoneInfo(printWriter);
            printWriter.println();
            ex.printStackTrace(printWriter);
            printWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the directory with its trailing separator, or a fixed notice text instead of a path
     * when init has not set it.
     */
    public static String getCrashPath() {

        if (TextUtils.isEmpty(o_PATH)) {
            return "崩溃日志未初始化！！！";
        } else {
            return o_PATH;
        }
    }
}
