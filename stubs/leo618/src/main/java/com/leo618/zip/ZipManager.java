// Small replacement for the com.leo618 zip library: unzips on a worker thread with java.util.zip
// and reports start, progress (percent of the archive's bytes) and the result on the main thread.
package com.leo618.zip;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * onStart is posted before the worker starts, so it comes before the other callbacks on the main
 * thread. An IOException stops extraction and still posts exactly one onFinish(false).
 */
public class ZipManager {

    public static void unzip(final String targetZipFilePath, final String destFolderPath, final IZipCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                try (ZipFile zip = new ZipFile(targetZipFilePath)) {
                    long total = Math.max(1, new File(targetZipFilePath).length());
                    long done = 0;
                    File dest = new File(destFolderPath);
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        File out = new File(dest, entry.getName());
                        if (entry.isDirectory()) {
                            out.mkdirs();
                            continue;
                        }
                        out.getParentFile().mkdirs();
                        try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                os.write(buffer, 0, n);
                            }
                        }
                        // For example, compressed entries of 300 and 700 bytes in a 2000-byte
                        // archive report 15, then 50.
                        done += Math.max(0, entry.getCompressedSize());
                        final int percent = (int) Math.min(100, done * 100 / total);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(percent);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                final boolean result = success;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish(result);
                    }
                });
            }
        }, "unzip").start();
    }
}
