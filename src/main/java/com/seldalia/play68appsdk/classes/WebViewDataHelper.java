/*
 * Prepares WebView storage on Android 9 and later. A process other than the main one gets its own
 * data directory suffix. The lock file in that process's WebView directory is then probed; if it
 * cannot be locked, it is deleted and recreated. WebView.setDataDirectorySuffix only takes effect
 * before the process first uses WebView, so initDataDirectory belongs early in startup. Any
 * failure is printed, never thrown.
 */
package com.seldalia.play68appsdk.classes;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.seldalia.play68appsdk.utils.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class WebViewDataHelper {


    public static void initDataDirectory(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        try {

            String processSuffix = "";


            String processName = Application.getProcessName();
            // A null or empty process name also lands here and falls back to the package name, so
            // the suffix set is never empty.
            if (!TextUtils.equals(context.getPackageName(), processName)) {
                if (TextUtils.isEmpty(processName)) {
                    processName = context.getPackageName();
                }

                WebView.setDataDirectorySuffix(processName);
                processSuffix = "_" + processName;
            }

            checkWebViewLock(context, processSuffix);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void checkWebViewLock(Context ctx, String processSuffix) {

        // Example: process "pkg:remote" gives <data dir>/app_webview_pkg:remote/webview_data.lock,
        // while the main process uses app_webview with no suffix.
        String lockFilePath = ctx.getDataDir().getAbsolutePath()
                + "/app_webview" + processSuffix + "/webview_data.lock";

        File lockFile = new File(lockFilePath);
        if (!lockFile.exists()) {
            return;
        }

        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
             FileChannel ch = raf.getChannel()) {

            // tryLock returns null when another process holds the lock. Only then is the file
            // deleted and recreated; a lock taken here is released at once.
            FileLock lock = ch.tryLock();
            if (lock != null) {
                lock.close();
            } else {
                ensureLockFile(lockFile, lockFile.delete());
            }

        } catch (Exception e) {
            e.printStackTrace();

            boolean deleted = false;
            if (lockFile.exists()) {
                deleted = lockFile.delete();
            }

            ensureLockFile(lockFile, deleted);
        }
    }


    /**
     * Recreates an empty lock file only when the delete succeeded and the file has not reappeared
     * since.
     */
    private static void ensureLockFile(File lockFile, boolean deleted) {
        try {
            if (deleted && !lockFile.exists()) {
                boolean created = lockFile.createNewFile();
                Util.log(created ? "yes" : "no");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
