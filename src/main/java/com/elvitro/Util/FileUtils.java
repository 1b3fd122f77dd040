/*
 * Writes UTF-8 text to a path, either replacing the file or appending to it, and renders the app's
 * launcher icon into a PNG kept in the app's private files directory. Both writers share one
 * private routine that differs only in the append flag. I/O errors in either part are printed and
 * swallowed, so callers get no sign of failure.
 */
package com.elvitro.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 写文件，覆盖原有内容
     */
    public static void writeFile(String filePath, String content) {
        write(filePath, content, false);
    }

    /**
     * 以追加方式写文件
     */
    public static void appendFileWithFOS(String filePath, String content) {
        write(filePath, content, true);
    }

    /**
     * With append true the stream opens at the end of the file; with false the file is truncated
     * first. Try-with-resources closes the stream even when the write throws.
     */
    private static void write(String filePath, String content, boolean append) {
        try (FileOutputStream fos = new FileOutputStream(filePath, append)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The app icon as a PNG file, written on the first call, for shares that need a picture.
     */
    public static String getAppIconPath(Context context) {
        File file = new File(context.getFilesDir(), "app_icon.png");
        // Once the PNG exists it is reused as is, so a later change of launcher icon shows up only
        // after the file is removed.
        if (!file.exists()) {
            Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
            // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below
            // 1, so each side is clamped to at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The path is returned whether or not the PNG was written.
        return file.getAbsolutePath();
    }
}
