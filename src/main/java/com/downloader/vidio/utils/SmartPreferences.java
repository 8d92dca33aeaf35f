/*
 * Wraps the private "configure" SharedPreferences file with typed getters and update methods for
 * the app's settings. These cover an ad timestamp, a copy-file flag, a tree URI, the save folder,
 * a rating timestamp and flag, and a SAF tutorial flag. The constructor seeds a default for every
 * key that is absent, so later reads mostly return stored values rather than getter fallbacks. One
 * shared Editor collects put calls, and nothing is written until apply runs. Each update method
 * applies right after its put.
 */
package com.downloader.vidio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class SmartPreferences {

    private final Context context;
    private final SharedPreferences.Editor editor;
    private final SharedPreferences prefs;

    public SmartPreferences(Context context) {

        this.context = context;
        prefs = context.getSharedPreferences("configure", Context.MODE_PRIVATE);
        // A second lookup of the same "configure" file; its editor is kept and shared by every put
        // call, so staged values from different calls are committed together by the next apply.
        editor = context.getSharedPreferences("configure", Context.MODE_PRIVATE).edit();

        if (!prefs.contains("admobtime")) {
            Long timenow = System.currentTimeMillis();
            putLong("admobtime", timenow);
            apply();
        }

        if (!prefs.contains("copyFile")) {
            putBoolean("copyFile", false);
            apply();
        }

        // An empty string is stored as the seed, so getTreeUri normally returns "" rather than
        // null when no tree has been chosen.
        if (!prefs.contains("treeUri")) {
            putString("treeUri", "");
            apply();
        }

        // The default save folder is the public Downloads directory. It is created here if
        // missing, and its absolute path is stored.
        if (!prefs.contains("savePath")) {
            File savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!savePath.exists()) {
                savePath.mkdir();
            }
            putString("savePath", savePath.getAbsolutePath());
            apply();
        }

        // rateshow is seeded only together with ratetime, so both keys appear on the same first
        // run.
        if (!prefs.contains("ratetime")) {
            Long timenow = System.currentTimeMillis();
            putLong("ratetime", timenow);
            putBoolean("rateshow", true);
            apply();
        }

        if (!prefs.contains("SAFtutorial")) {
            putBoolean("SAFtutorial", true);
            apply();
        }

    }

    /**
     * The put methods only stage a value in the shared editor; apply must follow for it to be
     * stored.
     */
    public void putString(String name, String value) {
        editor.putString(name, value);
    }

    public void putBoolean(String name, Boolean value) {
        editor.putBoolean(name, value);
    }

    public void putLong(String name, Long value) {
        editor.putLong(name, value);
    }

    public void apply() {
        editor.apply();
    }

    public Long getAdmobTime() {
        Long timenow = System.currentTimeMillis();
        // If the key were missing, the current time would be returned, i.e. "just now".
        return prefs.getLong("admobtime", timenow);
    }

    public void updateAdmobTime() {
        Long timenow = System.currentTimeMillis();
        putLong("admobtime", timenow);
        apply();
    }

    public boolean getCopyFile() {
        return prefs.getBoolean("copyFile", false);
    }

    public void updateCopyFile(Boolean copyFile) {
        putBoolean("copyFile", copyFile);
        apply();
    }

    public String getTreeUri() {
        // Null comes back only when the key is absent; after the constructor has run this is
        // normally "".
        return prefs.getString("treeUri", null);
    }

    public void updateTreeUri(String treeUri) {
        putString("treeUri", treeUri);
        apply();
    }

    public String getSavePath() {
        // The Downloads path is recomputed on each call but is only used when no savePath is
        // stored.
        String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        return prefs.getString("savePath", savePath);
    }

    public void updateSavePath(String savePath) {
        putString("savePath", savePath);
        apply();
    }

    public Long getRateTime() {
        Long timenow = System.currentTimeMillis();
        if (prefs != null) {
            timenow = prefs.getLong("ratetime", timenow);
        }
        return timenow;
    }

    public void updateRateTime() {
        if (prefs != null) {
            Long timenow = System.currentTimeMillis();
            putLong("ratetime", timenow);
            apply();
        }
    }

    public Boolean getRateShow() {
        return prefs != null ? prefs.getBoolean("rateshow", true) : true;
    }

    public void updateRateShow(Boolean rateShow) {
        if (prefs != null) {
            putBoolean("rateshow", rateShow);
            apply();
        }
    }

    public boolean getSAFtutorial() {
        return prefs.getBoolean("SAFtutorial", true);
    }

    public void updateSAFtutorial(Boolean saf) {
        putBoolean("SAFtutorial", saf);
        apply();
    }

}
