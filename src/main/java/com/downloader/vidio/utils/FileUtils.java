/*
 * Finds storage roots by taking the app-specific directories from getExternalFilesDirs and cutting
 * off the "/Android/data/<package>/files" suffix, leaving the volume path. getSdCard returns the
 * first volume. getExtSdCard prefers the SECONDARY_STORAGE environment variable and falls back to
 * the second volume. extSdCardWritable tests that second path by writing a small text file at its
 * root.
 */
package com.downloader.vidio.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.downloader.vidio.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * TargetApi only silences the lint check; getExternalFilesDirs itself needs API 19, so callers
     * on older releases must not reach this.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getSdCard() {
        String sdcard = null;

        // Entries can be null for a volume that is not available, hence the null check. Example:
        // with package p, "/storage/emulated/0/Android/data/p/files" becomes
        // "/storage/emulated/0".
        File[] filedir = context.getExternalFilesDirs(null);
        if (filedir != null && filedir.length > 0) {
            for (int i = 0; i < filedir.length; i++) {
                File getDir = filedir[i];
                if (getDir != null) {
                    String path = getDir.toString().replace("/Android/data/" + context.getApplicationContext().getPackageName() + "/files", "");
                    File file = new File(path);
                    if (file.exists() && file.isDirectory() && file.canRead()) {
                        // Only index 0, the primary volume, is kept; other readable entries are
                        // checked but ignored, and null is returned if the first entry is null or
                        // not a readable directory.
                        if (i == 0) {
                            sdcard = path;
                        }
                    }
                }
            }
        }

        return sdcard;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getExtSdCard() {
        String extSdcard = null;

        // The variable is used as one path and wins over getExternalFilesDirs whenever it names a
        // readable directory.
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage != null) {
            File file = new File(secondaryStorage);
            if (file != null) {
                if (file.exists() && file.isDirectory() && file.canRead()) {
                    extSdcard = secondaryStorage;
                    return extSdcard;
                }
            }
        }

        File[] filedir = context.getExternalFilesDirs(null);
        if (filedir != null && filedir.length > 0) {
            for (int i = 0; i < filedir.length; i++) {
                File getDir = filedir[i];
                if (getDir != null) {
                    String path = getDir.toString().replace("/Android/data/" + context.getApplicationContext().getPackageName() + "/files", "");
                    File file = new File(path);
                    if (file.exists() && file.isDirectory() && file.canRead()) {
                        // Index 1 is the first secondary volume; with a single volume the result
                        // stays null.
                        if (i == 1) {
                            extSdcard = path;
                        }
                    }
                }
            }
        }

        return extSdcard;
    }

    /**
     * True only when a file can be created and written at the root of the external path; any
     * IOException yields false. The test file is not removed, and a later call overwrites it
     * because FileWriter truncates.
     */
    public boolean extSdCardWritable() {
        boolean result = false;

        String extdcard = getExtSdCard();
        if (extdcard != null) {
            try {
                String sFileName = "2131230771.txt";
                String body = context.getResources().getString(R.string.generate_file, context.getResources().getString(R.string.app_name));

                File root = new File(extdcard);
                File testFile = new File(root, sFileName);
                // The writer is closed on success and on failure.
                FileWriter writer = new FileWriter(testFile);
                try {
                    writer.append(body);
                    writer.flush();
                } finally {
                    writer.close();
                }
                result = true;
            } catch (IOException e) {
            }
        }

        return result;
    }

}
