/*
 * Static helpers for a screen-recording library: the real display size, where recordings are kept,
 * permission checks and requests, copying files, and keeping the gallery in step with recordings
 * by scanning, deleting and sharing them. No method keeps state. getFileProviderAuthoityName
 * supplies the authority that shareVideo needs, and getApplicationName names the public recordings
 * folder.
 */
package com.priterex.replaykit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class Helper {

    private static final String TAG = "Helper";

    public static Size getDefaultScreenSize(Context context) {
        // getRealMetrics measures the whole display, system bars included, so the size can be
        // larger than the area an app window gets.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Must match the authorities of the app's FileProvider in the manifest.
     */
    public static String getFileProviderAuthoityName(Context context) {
        // For a package named com.example.app this gives com.example.app.fileprovider.
        return context.getPackageName() + ".fileprovider";
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Movies/<app name> on shared storage when isPublic, else the app's own Movies folder.
     */
    public static String getRecordingsFolder(Context context, boolean isPublic) {
        File dir = isPublic
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), getApplicationName(context))
                : context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // The folder is not created here, so the returned path may not exist yet.
        return dir.getAbsolutePath();
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Returns false at the first permission that is not granted; an empty array gives true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Context context, String permission, String reason, IPermissionRequestCallback callback) {
        // The reason is only logged and never shown to the user. The request is wrapped as a
        // one-item mutable list and handed to PermissionRequestFragment together with the
        // callback.
        Log.d(TAG, reason);
        PermissionRequestFragment.requestPermissions(context, new ArrayList<>(Collections.singletonList(permission)), callback);
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream, which ends the loop. Try-with-resources
            // closes both streams even when a write throws, and an existing dst is overwritten.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    /**
     * Removes the file's gallery entry, then the file itself.
     */
    public static void deleteFileFromMediaStore(Context context, File file) {
        // Only gallery rows whose DATA column equals this exact absolute path are removed, so a
        // row stored under a different path string for the same file stays.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        if (file.exists()) {
            file.delete();
        }
    }

    public static void scanMedia(Context context, String path) {
        // Asks the media scanner to index the file so that it shows up in the gallery.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    public static void shareVideo(Context context, String path, String title, String description) {
        // A FileProvider content URI plus the read grant lets the receiving app open the file.
        // getUriForFile throws IllegalArgumentException when the path lies outside the provider's
        // configured roots.
        Uri uri = FileProvider.getUriForFile(context, getFileProviderAuthoityName(context), new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, description)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
