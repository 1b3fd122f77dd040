/*
 * Checks that CrashHandler, once initialised, installs itself as the default uncaught-exception
 * handler. Each crash report is appended to a single file under its crash path. Real crashes are
 * handed on to the handler installed before it and reported to its listener.
 */
package com.elvitro.xlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    /**
     * Captured when the test instance is built, before the test changes it, so restoreHandler can
     * put it back.
     */
    private final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
    }

    /**
     * Fails unless the crash path holds exactly one file, then returns that file's text decoded as
     * UTF-8.
     */
    private static String report() throws Exception {
        File[] files = new File(CrashHandler.getCrashPath()).listFiles();
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }

    @Test
    public void crashesAreWrittenToOneReportAndPassedOn() throws Exception {
        // Must run before S_Init: until then getCrashPath returns a fixed message instead of a
        // directory.
        assertEquals("崩溃日志未初始化！！！", CrashHandler.getCrashPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Throwable[] passedOn = new Throwable[1];
        // Installed before S_Init so that CrashHandler finds it as the previous handler and passes
        // crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn[0] = throwable);
        List<String> heard = new ArrayList<>();
        CrashHandler.GetInstance().S_Init((method, level, value) -> heard.add(method + " " + level), null);
        assertSame(CrashHandler.GetInstance(), Thread.getDefaultUncaughtExceptionHandler());

        CrashHandler.GetInstance().S_test_crash01();
        String first = report();
        assertTrue(first.contains(">start<"));
        assertTrue(first.contains("App Version: 1.0_1"));
        assertTrue(first.contains("java.lang.Throwable: test crash"));
        assertTrue(first.contains(">end<"));
        // The test crash writes a report but does not reach the listener.
        assertTrue(heard.isEmpty());

        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        String both = report();
        assertTrue(both.startsWith(first));
        assertTrue(both.contains("java.lang.IllegalStateException: boom"));
        assertSame(crash, passedOn[0]);
        // The listener gets the exception message as its first argument and level 4.
        assertEquals(Collections.singletonList("boom 4"), heard);
    }
}
