/*
 * Drives the app in Robolectric from whatever activity answers the launcher intent, saving a
 * drawing of each screen, and can also run as a plain program through main. open builds the
 * activity named by any intent and passes it to screen. screen lets the main looper settle before
 * drawing, so each picture shows the screen after its pending work has run.
 */
package com.elvitro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvitro.musiclass.R;
import com.priterex.replaykit.ReplayKitHandler;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric as a user would: the launcher screen, tick and agree, the Unity
 * screen. Each screen goes to target/screens/*.png; the Unity stand-in prints what reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    public static void main(String[] args) {
        // JUnitCore keeps the Robolectric runner, so a plain java launch still works. The exit
        // code is 0 only when every test passed.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match, so an app with several launcher activities starts with whichever
        // one the package manager lists first.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity splash = open(new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name), "1-consent");

        splash.findViewById(R.id.iv_select_protocol).performClick();
        screen(splash, "2-ticked");
        splash.findViewById(R.id.tvSplashAgree).performClick();

        // Robolectric only records the intent the agree click starts, so open builds that activity
        // itself.
        Activity unity = open(shadowOf(splash).getNextStartedActivity(), "3-unity");
        System.out.println("Unity screen: " + unity.getClass().getName());
        // What Unity's scripts do first: initialise screen recording.
        ReplayKitHandler.getInstance().initialise();
    }

    private static Activity open(Intent intent, String name) throws Exception {
        // The class named in the intent's component must be an Activity subclass, or asSubclass
        // throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        screen(activity, name);
        return activity;
    }

    private static void screen(Activity activity, String name) throws IOException {
        // Runs posted work and layout first, so the drawing shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException when the decor view has zero width or
        // height, so the activity must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getPath());
    }
}
